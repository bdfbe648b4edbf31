package apex.jorje.semantic.symbol.resolver;

import apex.common.base.Result;
import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.function.Supplier;

/**
 * The compile-time symbol table: registers the types of the compiled units and resolves type
 * names and method calls as seen from a referencing type.
 */
public interface SymbolResolver {

    /**
     * Lookups take the referencing type first, because names and visibility are resolved as seen
     * from where the reference is written.
     */
    AccessEvaluator getAccessEvaluator();

    /** True while a static member is being validated. */
    Supplier<Boolean> staticContext();

    /** Installs the test behind staticContext(); the validation scope sets it to its own. */
    void setStaticContext(Supplier<Boolean> staticContext);

    /**
     * The method a call binds to: statics for a STATIC context, instance methods for an OBJECT
     * context, and both, walking out through the enclosing types, for an unqualified call. None or
     * an error when nothing binds. The name SignatureUtil.CONSTRUCTOR_NAME looks up the constructors
     * of the reference type (MethodLookupMode.CONSTRUCTORS), whatever the context.
     */
    Result<MethodInfo> lookupMethodInfo(TypeInfo definingType, IdentifierContext context, TypeInfo referenceType,
                                        String name, List<TypeInfo> parameterTypes);

    /** The given type as the referencing type sees it. */
    TypeInfo lookupTypeInfo(TypeInfo referencingType, TypeInfo type);

    /** The type a dotted name denotes from the referencing type. */
    TypeInfo lookupTypeInfoIdentifiers(TypeInfo referencingType, List<Identifier> names, ReferenceType referenceType);

    /**
     * The type a written type reference denotes from the referencing type: arrays as lists, type
     * arguments applied through the generic factory. Null or unresolved when any part does not resolve.
     */
    TypeInfo lookupTypeInfo(TypeInfo referencingType, TypeRef typeRef);

    /** Registers a compiled type under its lower-cased full name. */
    void add(TypeInfo type);

    /** The registered type with that lower-cased full name (inner types joined with '$'), or null. */
    TypeInfo get(String fullNameLower);
}
