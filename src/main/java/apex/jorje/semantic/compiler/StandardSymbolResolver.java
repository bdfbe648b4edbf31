/*
 * Resolves type names and method calls for one compile against the units it has registered and the
 * host's providers. Units enter through add, which records each type under its bytecode and Apex
 * names in case-insensitive maps; get and the name lookups read those maps. Type references go
 * through lookupTypeInfo, which splits qualified names in lookupNames, walks scopes in
 * lookupSimpleName and falls back to lookupFullName. Method lookups read only tables already
 * resolved, so their results depend on how far the compile has progressed. Resolved generics are
 * swapped for the compile-wide canonical instance held by the compiler service.
 */
package apex.jorje.semantic.compiler;

import apex.common.base.Result;
import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.SymbolProvider;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodLookupMode;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.InternalTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoTables;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.parent.ParentTable;

import com.google.common.base.Equivalence;
import com.google.common.collect.MoreMaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The resolver one compile uses. A type name is looked up, ignoring case, in this order: the type
 * arguments and inner types of the referencing type, of its enclosing types and of their super
 * types; the units being compiled; the built-in types; the input's symbol provider (types, then
 * sObjects); and last the internal descriptions of the standard types. Generic types are shared
 * through the compile's canonical instances.
 */
public class StandardSymbolResolver implements SymbolResolver {
    /**
     * Built once per class load from the type constants of each holder class, keyed by Apex name
     * without regard to case.
     */
    private static final Map<String, TypeInfo> BUILT_IN_TYPES = byApexName(TypeInfos.class);
    private static final Map<String, TypeInfo> INTERNAL_TYPES = byApexName(InternalTypeInfos.class);
    /**
     * Prepended in the last provider and internal-table tries of lookupFullName, so a bare "Foo"
     * can still match "System.Foo".
     */
    private static final String SYSTEM_PREFIX = "System.";
    /**
     * A qualifier equal to this, in any case, accepts every sObject type in isInNamespace,
     * whatever that type's own namespace.
     */
    private static final String SCHEMA = "Schema";
    /** Guards the walks up super types against cyclic declarations. */
    private static final int MAX_DEPTH = 64;

    private final CompilationInput input;
    private final CompilerService compilerService;
    /**
     * Both maps are filled only by add; get reads only the bytecode map, the name lookups only the
     * Apex map.
     */
    private final Map<String, TypeInfo> typesByBytecodeName;
    private final Map<String, TypeInfo> typesByApexName;
    /**
     * Not final: setStaticContext replaces it, and the supplier handed out by staticContext reads
     * whichever one is current.
     */
    private Supplier<Boolean> staticContext;

    public StandardSymbolResolver(CompilationInput input, CompilerService compilerService) {
        this.input = input;
        this.compilerService = compilerService;
        // Case-insensitive, so "MyClass" and "myclass" hit the same entry; adding a second type
        // whose name differs only in case replaces the first.
        this.typesByBytecodeName = MoreMaps.newCaseInsensitiveMap();
        this.typesByApexName = MoreMaps.newCaseInsensitiveMap();
        // Reports a non-static context until a caller installs its own supplier.
        this.staticContext = () -> false;
    }

    private static Map<String, TypeInfo> byApexName(Class<?> holder) {
        Map<String, TypeInfo> map = MoreMaps.newCaseInsensitiveMap();
        // Types without an Apex name are skipped; when two constants share one, putIfAbsent keeps
        // whichever bytecodeNameMap yields first.
        for (TypeInfo type : TypeInfoTables.bytecodeNameMap(holder, TypeInfo.class).values()) {
            if (type.getApexName() != null) {
                map.putIfAbsent(type.getApexName(), type);
            }
        }
        return map;
    }

    @Override
    public AccessEvaluator getAccessEvaluator() {
        return input.getAccessEvaluator();
    }

    @Override
    public Supplier<Boolean> staticContext() {
        // Wraps the field rather than returning it, so a supplier taken before a later
        // setStaticContext call follows the new value.
        return () -> staticContext.get();
    }

    @Override
    public void setStaticContext(Supplier<Boolean> staticContext) {
        this.staticContext = staticContext;
    }

    @Override
    public void add(TypeInfo type) {
        // A later add under an equal name, ignoring case, overwrites the earlier entry in both
        // maps.
        typesByBytecodeName.put(type.getBytecodeName(), type);
        typesByApexName.put(type.getApexName(), type);
    }

    @Override
    public TypeInfo get(String fullNameLower) {
        // Looks the argument up among bytecode names only; the map ignores case, so a lowercased
        // name still matches.
        return typesByBytecodeName.get(fullNameLower);
    }

    @Override
    public Result<MethodInfo> lookupMethodInfo(TypeInfo definingType, IdentifierContext context, TypeInfo referenceType,
                                               String name, List<TypeInfo> parameterTypes) {
        // The qualifier's type, when there is one, is searched instead of the calling type; with
        // neither there is nothing to search.
        TypeInfo target = referenceType != null ? referenceType : definingType;
        if (target == null) {
            return Result.none();
        }
        if (SignatureUtil.isConstructor(name)) {
            // Constructors are not inherited: only the type's own table is asked.
            return lookupInTable(definingType, target.methods(), name, parameterTypes, MethodLookupMode.CONSTRUCTORS);
        }
        // A method of the other category still binds, so that the caller reports the call as made
        // from the wrong context rather than as a missing method.
        switch (context) {
        // For a qualified static call such as Foo.bar(), statics are tried first and instance
        // methods only when none match; OBJECT reverses the order.
        case STATIC:
            return lookupEither(definingType, target, name, parameterTypes, MethodLookupMode.STATICS,
                    MethodLookupMode.INSTANCE);
        case OBJECT:
            return lookupEither(definingType, target, name, parameterTypes, MethodLookupMode.INSTANCE,
                    MethodLookupMode.STATICS);
        case NONE:
        default:
            // An unqualified call binds to the type's own methods first, then to the statics of
            // the types it is nested in.
            int depth = 0;
            // Walks outward from the target through its enclosing types, stopping after MAX_DEPTH
            // levels. For a call to helper() inside Outer.Inner, this tries Inner's instance
            // methods and its super types, then Inner's statics, then Outer's statics.
            for (TypeInfo type = target; type != null && depth < MAX_DEPTH; type = type.getEnclosingType(), depth++) {
                // Instance methods are tried only on the target itself, never on an enclosing
                // type.
                Result<MethodInfo> result = type == target
                        ? lookupInHierarchy(definingType, type, name, parameterTypes, MethodLookupMode.INSTANCE)
                        : Result.none();
                if (!result.hasResult()) {
                    result = lookupInHierarchy(definingType, type, name, parameterTypes, MethodLookupMode.STATICS);
                }
                if (result.hasResult()) {
                    return result;
                }
            }
            return Result.none();
        }
    }

    private Result<MethodInfo> lookupEither(TypeInfo referencingType, TypeInfo type, String name,
                                            List<TypeInfo> parameterTypes, MethodLookupMode first,
                                            MethodLookupMode second) {
        Result<MethodInfo> result = lookupInHierarchy(referencingType, type, name, parameterTypes, first);
        // The second mode is tried only when the first found nothing, so a match of the first mode
        // always wins.
        return result.hasResult() ? result : lookupInHierarchy(referencingType, type, name, parameterTypes, second);
    }

    /**
     * Searches the type, then its super types; interfaces are searched for instance methods, as an
     * interface or abstract class declares them without a body.
     */
    private Result<MethodInfo> lookupInHierarchy(TypeInfo referencingType, TypeInfo type, String name,
                                                 List<TypeInfo> parameterTypes, MethodLookupMode mode) {
        int depth = 0;
        // Each level uses tableFor; superTypeOf returns null once a parent table is unresolved,
        // which ends the walk early as well as at the top of the chain.
        for (TypeInfo current = type; current != null && depth < MAX_DEPTH; current = superTypeOf(current), depth++) {
            Result<MethodInfo> result = lookupInTable(referencingType, tableFor(current, mode), name, parameterTypes,
                    mode);
            if (result.hasResult()) {
                return result;
            }
        }
        // Interfaces are consulted only for instance lookups, only after the whole class chain has
        // failed, and only when the starting type's parents are resolved.
        if (mode == MethodLookupMode.INSTANCE && resolvedParents(type) != null) {
            for (TypeInfo anInterface : type.parents().allInterfaces()) {
                Result<MethodInfo> result = lookupInTable(referencingType, anInterface.methods(), name,
                        parameterTypes, mode);
                if (result.hasResult()) {
                    return result;
                }
            }
        }
        return Result.none();
    }

    private static MethodTable tableFor(TypeInfo type, MethodLookupMode mode) {
        // For instance lookups a resolved virtual-method table is preferred; otherwise, and for
        // statics and constructors, the declared methods() table is used.
        MethodTable virtualMethods = type.virtualMethods();
        return mode == MethodLookupMode.INSTANCE && virtualMethods != null && virtualMethods.isResolved()
                ? virtualMethods
                : type.methods();
    }

    private static Result<MethodInfo> lookupInTable(TypeInfo referencingType, MethodTable table, String name,
                                                    List<TypeInfo> parameterTypes, MethodLookupMode mode) {
        // A missing or unresolved table counts as no match rather than an error, so a lookup made
        // before members resolve falls through to the next candidate.
        if (table == null || !table.isResolved()) {
            return Result.none();
        }
        // Matching by name and argument types is left to the table's getApproximate.
        return table.getApproximate(referencingType, name, parameterTypes, mode);
    }

    private static ParentTable resolvedParents(TypeInfo type) {
        ParentTable parents = type.parents();
        // An unresolved parent table is treated as absent, so hierarchy walks stop at this type.
        return parents != null && parents.isResolved() ? parents : null;
    }

    private static TypeInfo superTypeOf(TypeInfo type) {
        ParentTable parents = resolvedParents(type);
        return parents == null ? null : parents.superType();
    }

    @Override
    public TypeInfo lookupTypeInfo(TypeInfo referencingType, TypeInfo type) {
        // An internal description is exchanged for the provider's full type when the provider
        // knows the name; for sObjects the provider's sObject lookup is the second try, and the
        // description itself is returned when both fail.
        if (type instanceof InternalTypeInfo) {
            // The internal description stands for the standard type the host serves in full.
            TypeInfo real = findInProvider(referencingType, type.getApexName());
            if (real == null && input.getSymbolProvider() != null && type.getBasicType() == BasicType.SOBJECT) {
                real = input.getSymbolProvider().getSObjectType(referencingType, type.getApexName());
            }
            return real != null ? real : type;
        }
        // Only resolved generics are canonicalised; the first instance stored for an equivalence
        // is returned for every later equal one, so callers comparing with == see a single object.
        if (type instanceof GenericTypeInfo && type.isResolved()) {
            GenericTypeInfo generic = (GenericTypeInfo) type;
            // Query-result lists live in their own map, so one is never handed back in place of an
            // ordinary generic of the same shape, or the reverse.
            Map<Equivalence.Wrapper<TypeInfo>, GenericTypeInfo> canonical =
                    generic.isQueryResultList()
                            ? compilerService.getCanonicalGenericsForQueryResultList()
                            : compilerService.getCanonicalGenerics();
            return canonical.computeIfAbsent(generic.getEquivalenceWrapper(), key -> generic);
        }
        return type;
    }

    @Override
    public TypeInfo lookupTypeInfo(TypeInfo referencingType, TypeRef typeRef) {
        return typeRef.accept(new TypeRef.Visitor<TypeInfo>() {
            @Override
            public TypeInfo visit(TypeRefs.JavaTypeRef ref) {
                // The names are joined with dots into a Java class name; see lookupJavaType.
                return lookupJavaType(ref.getNames());
            }

            @Override
            public TypeInfo visit(TypeRefs.ClassTypeRef ref) {
                // The base type is resolved first; a plain name without type arguments is returned
                // as is.
                TypeInfo base = lookupTypeInfoIdentifiers(referencingType, ref.getNames(), ReferenceType.NONE);
                if (base == null || ref.getTypeArguments().isEmpty()) {
                    return base;
                }
                List<TypeInfo> arguments = new ArrayList<>();
                for (TypeRef argument : ref.getTypeArguments()) {
                    TypeInfo resolved = lookupTypeInfo(referencingType, argument);
                    // One unresolved argument makes the whole reference unresolved: Map<String,
                    // Unknown> gives null, not a partly built Map.
                    if (resolved == null) {
                        return null;
                    }
                    arguments.add(resolved);
                }
                return canonicalGeneric(base, arguments);
            }

            @Override
            public TypeInfo visit(TypeRefs.ArrayTypeRef ref) {
                // An array reference T[] is resolved as the canonical List<T>; a missing or
                // unresolved element type gives null.
                TypeInfo element = ref.heldType == null ? null : lookupTypeInfo(referencingType, ref.heldType);
                return element == null ? null : canonicalGeneric(TypeInfos.LIST, Collections.singletonList(element));
            }
        });
    }

    private TypeInfo canonicalGeneric(TypeInfo unreified, List<TypeInfo> arguments) {
        GenericTypeInfo created = GenericTypeInfoFactory.create(unreified, arguments.toArray(new TypeInfo[0]));
        // Unresolved generics are returned without being stored, so the canonical map holds only
        // complete types.
        if (!created.isResolved()) {
            return created;
        }
        return compilerService.getCanonicalGenerics().computeIfAbsent(created.getEquivalenceWrapper(), key -> created);
    }

    private static TypeInfo lookupJavaType(List<Identifier> names) {
        String className = names.stream().map(Identifier::getValue).collect(Collectors.joining("."));
        try {
            // Loaded without running static initialisers; a class that is absent or fails to link
            // gives null instead of an exception.
            return JavaTypeInfo.create(Class.forName(className, false, StandardSymbolResolver.class.getClassLoader()));
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    @Override
    public TypeInfo lookupTypeInfoIdentifiers(TypeInfo referencingType, List<Identifier> names,
                                              ReferenceType referenceType) {
        // lookupNames reads the first part unconditionally, so an empty list must stop here.
        if (names.isEmpty()) {
            return null;
        }
        List<String> parts = names.stream().map(Identifier::getValue).collect(Collectors.toList());
        return lookupNames(referencingType, parts);
    }

    private TypeInfo lookupNames(TypeInfo referencingType, List<String> parts) {
        // Outer.Inner: the first name as a type, then inner types down the rest.
        TypeInfo type = lookupSimpleName(referencingType, parts.get(0));
        // The chain stops at the first part that is not an inner type of the one before it.
        for (int i = 1; type != null && i < parts.size(); i++) {
            type = findInnerType(type, parts.get(i));
        }
        if (type != null) {
            return type;
        }
        // A single name that failed here was already tried as a whole name by lookupSimpleName, so
        // nothing is left to try.
        if (parts.size() == 1) {
            return null;
        }
        // A full name such as Database.SaveResult or ns.Name.
        String fullName = String.join(".", parts);
        type = lookupFullName(referencingType, fullName);
        if (type != null) {
            return type;
        }
        // ns.Name: the rest must resolve to a type of that namespace.
        String namespace = parts.get(0);
        // For "ns.Outer.Inner", once the whole name fails, "Outer.Inner" is resolved recursively
        // and accepted only if its namespace's text equals "ns", ignoring case.
        type = lookupNames(referencingType, parts.subList(1, parts.size()));
        return type != null && isInNamespace(type, namespace) ? type : null;
    }

    private static boolean isInNamespace(TypeInfo type, String namespace) {
        if (SCHEMA.equalsIgnoreCase(namespace) && type instanceof SObjectTypeInfo) {
            return true;
        }
        Namespace typeNamespace = type.getNamespace();
        // Compares with toString, so a namespace with a module must be written as global__module:
        // global "ns" with module "m" matches only "ns__m".
        return typeNamespace != null && namespace.equalsIgnoreCase(typeNamespace.toString());
    }

    private TypeInfo lookupSimpleName(TypeInfo referencingType, String name) {
        // Shared by every scope in this walk, so a super type reachable from several enclosing
        // scopes is searched for inner types once.
        Set<TypeInfo> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;
        // Per scope, in order: its type arguments, its own simple name, then its inner types and
        // those of its super types; scopes run from the referencing type outward.
        for (TypeInfo scope = referencingType; scope != null && depth < MAX_DEPTH; scope = scope.getEnclosingType(), depth++) {
            for (TypeInfo argument : scope.getTypeArguments()) {
                if (name.equalsIgnoreCase(argument.getApexName())) {
                    return argument;
                }
            }
            // Lets code name its own type or an enclosing type by simple name: "Outer.Inner"
            // matches "Inner".
            if (name.equalsIgnoreCase(simpleName(scope))) {
                return scope;
            }
            TypeInfo inner = findInnerType(scope, name, seen);
            if (inner != null) {
                return inner;
            }
        }
        // Also the only step when the referencing type is null, as the loop above then does not
        // run.
        return lookupFullName(referencingType, name);
    }

    private static String simpleName(TypeInfo type) {
        String apexName = type.getApexName();
        // The text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is
        // kept.
        return apexName == null ? null : apexName.substring(apexName.lastIndexOf('.') + 1);
    }

    private TypeInfo findInnerType(TypeInfo type, String name) {
        // A fresh visited set per call, so separate qualified-name steps do not block one another.
        return findInnerType(type, name, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /** An inner type of the type or of one of its super types. */
    private TypeInfo findInnerType(TypeInfo type, String name, Set<TypeInfo> seen) {
        int depth = 0;
        // seen.add returns false for a type already visited, ending the walk on a cycle before
        // MAX_DEPTH is reached.
        for (TypeInfo current = type; current != null && depth < MAX_DEPTH && seen.add(current);
             current = superTypeOf(current), depth++) {
            // Inner types are found by their dotted Apex name in the compiled units; a hit counts
            // only if it has an enclosing type.
            TypeInfo inner = typesByApexName.get(current.getApexName() + "." + name);
            if (inner != null && inner.getEnclosingType() != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * A name as a whole: compiled units (also under the referencing type's namespace), built-in
     * types, the provider, then the internal descriptions; System names may omit their namespace.
     */
    private TypeInfo lookupFullName(TypeInfo referencingType, String name) {
        // Tried as given, then under the referencing type's namespace: in namespace ns, "Foo" also
        // tries "ns.Foo".
        TypeInfo type = typesByApexName.get(name);
        Namespace namespace = referencingType == null ? null : referencingType.getNamespace();
        if (type == null && !Namespace.isEmptyOrNull(namespace)) {
            type = typesByApexName.get(namespace + "." + name);
        }
        if (type == null) {
            type = BUILT_IN_TYPES.get(name);
        }
        if (type == null) {
            type = findInProvider(referencingType, name);
        }
        // The provider's general types are asked before its sObjects, so a provider type with the
        // same name takes precedence.
        if (type == null && input.getSymbolProvider() != null) {
            type = input.getSymbolProvider().getSObjectType(referencingType, name);
        }
        if (type == null) {
            type = findInProvider(referencingType, SYSTEM_PREFIX + name);
        }
        if (type == null) {
            type = INTERNAL_TYPES.get(name);
        }
        if (type == null) {
            type = INTERNAL_TYPES.get(SYSTEM_PREFIX + name);
        }
        return type;
    }

    private TypeInfo findInProvider(TypeInfo referencingType, String name) {
        SymbolProvider provider = input.getSymbolProvider();
        // No provider or no name gives null; the resolver passes itself so the provider can
        // resolve further names through it.
        return provider == null || name == null ? null : provider.find(this, referencingType, name);
    }
}
