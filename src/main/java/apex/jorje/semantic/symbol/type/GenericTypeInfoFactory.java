package apex.jorje.semantic.symbol.type;

/**
 * Builds reified generic types from their unreified roots, e.g. List&lt;String&gt; from List.
 */
public final class GenericTypeInfoFactory {
    private GenericTypeInfoFactory() {
    }

    /**
     * Shorthand that keeps List as the unreified root, with one element type.
     */
    public static GenericTypeInfo createList(TypeInfo elementType) {
        return create(TypeInfos.LIST, elementType);
    }

    public static GenericTypeInfo createMap(TypeInfo keyType, TypeInfo valueType) {
        return create(TypeInfos.MAP, keyType, valueType);
    }

    /**
     * The result is unresolved when the argument count does not match the unreified type or the
     * nesting is too deep.
     */
    public static GenericTypeInfo create(TypeInfo unreifiedType, TypeInfo... typeArguments) {
        // Type arguments keep the order given, so createMap(String, Id) is Map<String, Id> and not
        // Map<Id, String>.
        return GenericTypeInfo.builder()
            .setUnreifiedType(unreifiedType)
            .setTypeArguments(typeArguments)
            .build();
    }
}
