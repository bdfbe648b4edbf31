package apex.jorje.semantic.symbol.type;

/**
 * The built-in category of a type. Source classes, interfaces, enums and triggers are all
 * {@link #APEX_OBJECT}; the others name the value types, collections and special runtime types.
 */
public enum BasicType {
    APEX_OBJECT,
    OBJECT,
    VOID,
    NULL,
    JAVA,
    SOBJECT,
    FLOW_INTERVIEW,
    STRING,
    ID,
    BLOB,
    BOOLEAN,
    DECIMAL,
    CURRENCY,
    DOUBLE,
    INTEGER,
    LONG,
    DATE,
    DATE_TIME,
    TIME,
    LIST,
    SET,
    MAP;

    public boolean isApexObject() {
        // True only for source-defined types. Every other constant names a built-in category.
        return this == APEX_OBJECT;
    }
}
