package apex.jorje.semantic.symbol.member.method;

/**
 * The category of methods an approximate lookup searches.
 */
public enum MethodLookupMode {
    /**
     * MultipleMethodTable sends every mode but STATICS to its table of non-static methods.
     */
    CONSTRUCTORS,
    STATICS,
    INSTANCE
}
