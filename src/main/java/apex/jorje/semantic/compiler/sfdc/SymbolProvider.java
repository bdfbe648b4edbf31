package apex.jorje.semantic.compiler.sfdc;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * The host's source of types the compiled units don't define: standard and org types, sObjects,
 * page references, labels and quick actions. The resolver asks it after the compiled units and the
 * built-in types; a null answer means the host doesn't know the name.
 */
public interface SymbolProvider {
    /** The type with that full name (dotted, or with '/' and '$' as in bytecode names), or null. */
    TypeInfo find(SymbolResolver symbols, TypeInfo referencingType, String fullName);

    /**
     * Each lookup below follows the same rule as find: null means the host doesn't know the name.
     */
    TypeInfo getVfComponentType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name);

    TypeInfo getFlowInterviewType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name);

    /**
     * Unlike the lookups above, this one takes no resolver.
     */
    TypeInfo getSObjectType(TypeInfo referencingType, String name);

    TypeInfo getAggregateResultType(TypeInfo referencingType);

    String getPageReference(TypeInfo referencingType, String name);

    boolean hasLabelField(TypeInfo referencingType, Namespace namespace, String name);

    String getQuickAction(TypeInfo referencingType, String entity, String name);

    boolean isDynamicTypeNamespace(String namespace);

    /**
     * Overload that also takes a module along with the namespace.
     */
    boolean isDynamicTypeNamespace(String namespace, String module);
}
