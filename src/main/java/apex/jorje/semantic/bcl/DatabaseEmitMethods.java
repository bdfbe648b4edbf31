package apex.jorje.semantic.bcl;

import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * Static calls on the runtime Database class that loops and interceptors emit. A query is passed
 * as its text followed by its bind map (null when it has none): an inline query's bind expression
 * pushes both, Database.query pushes its String argument and a null. The query calls end with the
 * one String value that ProfilingType.SOQL or METHOD pushes. The relationship calls take the
 * owner record and the relationship field that the receiver chain leaves on the stack when its
 * last load is skipped.
 */
public final class DatabaseEmitMethods {
    /**
     * Must stay above the constants, because static fields initialize in order and a later
     * declaration would pass null here.
     */
    private static final TypeInfo PROFILING = TypeInfos.STRING;

    /** (query, binds, Boolean flag, Boolean chunked, profiling) to a query locator. */
    public static final AsmMethod GET_QUERY_LOCATOR = database("getQueryLocator", InternalTypeInfos.DATABASE_QUERY_LOCATOR,
            TypeInfos.STRING, TypeInfos.OBJECT, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, PROFILING);
    /**
     * Takes only the query text and the profiling value, and returns a list of sObjects.
     */
    public static final AsmMethod QUERY = database("query", ReifiedTypeInfos.SOBJECT_LIST,
            TypeInfos.STRING, PROFILING);
    /**
     * This constant and the next share a function name; the access-level parameter alone tells
     * their descriptors apart.
     */
    public static final AsmMethod GET_QUERY_LOCATOR_WITH_STRING_MAP = database("getQueryLocatorWithStringMap",
            InternalTypeInfos.DATABASE_QUERY_LOCATOR, TypeInfos.STRING, TypeInfos.OBJECT, PROFILING);
    public static final AsmMethod GET_QUERY_LOCATOR_WITH_STRING_MAP_ACCESSLEVEL = database("getQueryLocatorWithStringMap",
            InternalTypeInfos.DATABASE_QUERY_LOCATOR, TypeInfos.STRING, TypeInfos.OBJECT, InternalTypeInfos.SYSTEM_ACCESSLEVEL,
            PROFILING);

    /**
     * addToRelationship and markForDelete each have two overloads that differ only in the last
     * parameter: one sObject or a list.
     */
    public static final AsmMethod ADD_TO_RELATIONSHIP = database("addToRelationship", TypeInfos.VOID,
            TypeInfos.SOBJECT, TypeInfos.OBJECT, TypeInfos.SOBJECT);
    public static final AsmMethod ADD_TO_RELATIONSHIP_LIST = database("addToRelationship", TypeInfos.VOID,
            TypeInfos.SOBJECT, TypeInfos.OBJECT, ReifiedTypeInfos.SOBJECT_LIST);
    public static final AsmMethod MARK_FOR_DELETE = database("markForDelete", TypeInfos.VOID,
            TypeInfos.SOBJECT, TypeInfos.OBJECT, TypeInfos.SOBJECT);
    public static final AsmMethod MARK_FOR_DELETE_LIST = database("markForDelete", TypeInfos.VOID,
            TypeInfos.SOBJECT, TypeInfos.OBJECT, ReifiedTypeInfos.SOBJECT_LIST);
    /** Typed Object like the duck-typed list methods they implement. */
    public static final AsmMethod GET_ADDED_TO_RELATIONSHIP = database("getAddedToRelationship", TypeInfos.OBJECT,
            TypeInfos.SOBJECT, TypeInfos.OBJECT);
    public static final AsmMethod GET_MARKED_FOR_DELETION = database("getMarkedForDeletion", TypeInfos.OBJECT,
            TypeInfos.SOBJECT, TypeInfos.OBJECT);

    private DatabaseEmitMethods() {
    }

    /**
     * Every constant is a static call on DATABASE. Its unit type sets isInterface, while the
     * opcode stays INVOKESTATIC.
     */
    private static AsmMethod database(String function, TypeInfo returnType, TypeInfo... parameterTypes) {
        return AsmMethod.builder()
                .invokeStatic()
                .setDefiningTypeAsBytecodeName(InternalTypeInfos.DATABASE)
                .setFunction(function)
                .setSignature(returnType, parameterTypes)
                .build();
    }
}
