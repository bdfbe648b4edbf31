package apex.jorje.semantic.symbol.type;

/**
 * Reified generic types shared by the built-in method tables, each named after its arguments,
 * e.g. STRING_TO_ID_MAP is Map&lt;String, Id&gt;. The T_ constants keep the type parameter, so a
 * reified table replaces it by the actual argument.
 */
public final class ReifiedTypeInfos {
    public static final GenericTypeInfo ID_LIST = GenericTypeInfoFactory.createList(TypeInfos.ID);
    public static final GenericTypeInfo INTEGER_LIST = GenericTypeInfoFactory.createList(TypeInfos.INTEGER);
    public static final GenericTypeInfo OBJECT_LIST = GenericTypeInfoFactory.createList(TypeInfos.OBJECT);
    public static final GenericTypeInfo STRING_LIST = GenericTypeInfoFactory.createList(TypeInfos.STRING);
    /**
     * This is the plain List<SObject>. The query result list below has the same argument but
     * carries the query-result flag.
     */
    public static final GenericTypeInfo SOBJECT_LIST = GenericTypeInfoFactory.createList(TypeInfos.SOBJECT);
    public static final GenericTypeInfo SOBJECT_FIELD_LIST =
        GenericTypeInfoFactory.createList(InternalTypeInfos.SCHEMA_SOBJECT_FIELD);

    /**
     * The type of a query: a list of generic sObjects flagged as holding query rows.
     */
    public static final GenericTypeInfo SOBJECT_QUERY_RESULT_LIST = GenericTypeInfo.builder()
        .setUnreifiedType(TypeInfos.LIST)
        .setTypeArguments(TypeInfos.SOBJECT)
        .setQueryResultList()
        .build();

    public static final GenericTypeInfo STRING_SET = GenericTypeInfoFactory.create(TypeInfos.SET, TypeInfos.STRING);

    public static final GenericTypeInfo STRING_TO_ID_MAP = GenericTypeInfoFactory.createMap(TypeInfos.STRING, TypeInfos.ID);
    public static final GenericTypeInfo ID_TO_STRING_MAP = GenericTypeInfoFactory.createMap(TypeInfos.ID, TypeInfos.STRING);
    public static final GenericTypeInfo STRING_TO_OBJECT_MAP =
        GenericTypeInfoFactory.createMap(TypeInfos.STRING, TypeInfos.OBJECT);
    /**
     * Relies on STRING_SET above. Static fields initialise top to bottom, so STRING_SET must stay
     * declared first or this map would receive null.
     */
    public static final GenericTypeInfo STRING_TO_STRING_SET_MAP =
        GenericTypeInfoFactory.createMap(TypeInfos.STRING, STRING_SET);

    /**
     * T is the type parameter, not a concrete type. A reified table replaces it, so on
     * List<String> T_LIST becomes List<String>.
     */
    public static final GenericTypeInfo T_LIST = GenericTypeInfoFactory.createList(ArgumentTypeInfos.T);
    public static final GenericTypeInfo T_SET = GenericTypeInfoFactory.create(TypeInfos.SET, ArgumentTypeInfos.T);
    /**
     * Reifies the list iterator wrapper type, not List itself.
     */
    public static final GenericTypeInfo T_LIST_ITERATOR =
        GenericTypeInfoFactory.create(WrapperTypeInfos.SYSTEM_LIST_ITERATOR, ArgumentTypeInfos.T);

    private ReifiedTypeInfos() {
    }
}
