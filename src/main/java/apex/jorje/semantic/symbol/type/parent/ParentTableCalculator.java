package apex.jorje.semantic.symbol.type.parent;

import apex.jorje.data.Identifier;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Fills the parent table of a source type from the super class and interfaces it declares. Each
 * reference that does not resolve, or names the wrong kind of type, is left out and reported
 * under the type.
 */
public class ParentTableCalculator {
    /**
     * Errors are collected per type instead of thrown, so one bad reference does not stop the
     * others from being resolved.
     */
    private final Multimap<TypeInfo, CompilationException> errors;
    private final SymbolResolver symbols;

    public ParentTableCalculator(Multimap<TypeInfo, CompilationException> errors, SymbolResolver symbols) {
        this.errors = errors;
        this.symbols = symbols;
    }

    /**
     * A class gets the class it extends, which must be virtual or abstract; an enum gets the
     * built-in enum base; anything else gets no super type (Object is implied).
     */
    public void resolveSuperTypes(TypeInfo type) {
        Optional<TypeRef> superTypeRef = type.getCodeUnitDetails().getSuperTypeRef();
        TypeInfo superType = null;
        if (superTypeRef.isPresent()) {
            TypeInfo candidate = resolve(type, superTypeRef.get());
            if (isValid(type, superTypeRef.get(), candidate)) {
                // An interface, an enum, or a class that is neither virtual nor abstract cannot be
                // extended. The error is reported and the type keeps no super type.
                if (candidate.getUnitType() != UnitType.CLASS
                        || candidate.getModifiers().none(ModifierTypeInfos.VIRTUAL, ModifierTypeInfos.ABSTRACT)) {
                    addError(type, superTypeRef.get(), "invalid.super.type");
                } else {
                    superType = candidate;
                }
            }
        } else if (type.getUnitType() == UnitType.ENUM) {
            // Only an enum gets the built-in base, and only when it declares no super type, which
            // SuperTypeRefMatcher never gives an enum.
            superType = InternalTypeInfos.ENUM;
        }
        // Runs even after an error, with null, so the table still becomes resolved.
        type.parents().resolveSuperTypes(superType);
    }

    /**
     * The interfaces a class implements, or the one an interface extends; each must be an
     * interface.
     */
    public void resolveInterfaces(TypeInfo type) {
        ImmutableList.Builder<TypeInfo> interfaces = ImmutableList.builder();
        for (TypeRef interfaceRef : type.getCodeUnitDetails().getInterfaceTypeRefs()) {
            TypeInfo candidate = resolve(type, interfaceRef);
            // A rejected reference is skipped, and the others are still kept in declaration order.
            if (isValid(type, interfaceRef, candidate)) {
                if (candidate.getUnitType() != UnitType.INTERFACE) {
                    addError(type, interfaceRef, "invalid.interface");
                } else {
                    interfaces.add(candidate);
                }
            }
        }
        // Always called, possibly with an empty list, so the table is marked resolved.
        type.parents().resolveInterfaces(interfaces.build());
    }

    /**
     * The reference must resolve, and must not name the type itself or one of its own super types.
     */
    private boolean isValid(TypeInfo type, TypeRef ref, TypeInfo candidate) {
        // A null candidate and one not yet resolved get the same error.
        if (candidate == null || !candidate.isResolved()) {
            addError(type, ref, "invalid.unresolved.type");
            return false;
        }
        // If A extends B, then B extending A is refused here, because B is already among A's
        // ancestors. A type extending one of its own inner types is refused too, since the inner
        // type's enclosing chain reaches it.
        if (TypeInfoEquivalence.isEquivalent(candidate, type) || TypeInfoUtil.isAncestor(candidate, type)) {
            addError(type, ref, "invalid.cyclic.parent");
            return false;
        }
        return true;
    }

    /**
     * Arrays become lists; type arguments are resolved one by one and applied to the root. Null or
     * unresolved when any part does not resolve.
     */
    private TypeInfo resolve(TypeInfo type, TypeRef ref) {
        // An array ref resolves to the list root, whatever names it carries.
        TypeInfo root = ref instanceof TypeRefs.ArrayTypeRef
            ? TypeInfos.LIST
            : symbols.lookupTypeInfoIdentifiers(type, ref.getNames(), ReferenceType.NONE);
        // With no arguments, or a root that failed, the root is returned as is. A null or
        // unresolved result is then reported by isValid.
        if (ref.getTypeArguments().isEmpty() || root == null || !root.isResolved()) {
            return root;
        }
        // Arguments resolve recursively, so a list of maps to Foo needs Foo to resolve as well.
        TypeInfo[] arguments = ref.getTypeArguments().stream()
            .map(argument -> resolve(type, argument))
            .toArray(TypeInfo[]::new);
        // One bad argument voids the whole type: null is returned rather than a partly applied
        // generic.
        return Arrays.stream(arguments).allMatch(argument -> argument != null && argument.isResolved())
            ? GenericTypeInfoFactory.create(root, arguments)
            : null;
    }

    private void addError(TypeInfo type, TypeRef ref, String label) {
        // The reference is named as written, joined with dots, such as "Outer.Inner". Type
        // arguments are not included.
        String name = ref.getNames().stream().map(Identifier::getValue).collect(Collectors.joining("."));
        errors.put(type, new SemanticException(Locations.from(ref), I18nSupport.getLabel(label, name)));
    }
}
