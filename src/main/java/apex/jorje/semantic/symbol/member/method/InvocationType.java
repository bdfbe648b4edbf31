package apex.jorje.semantic.symbol.member.method;

/**
 * How a method is invoked in bytecode. SPECIAL covers constructors and private instance methods,
 * which are never dispatched virtually.
 */
public enum InvocationType {
    /**
     * Static calls take no receiver; the other three need one.
     */
    STATIC,
    VIRTUAL,
    INTERFACE,
    SPECIAL
}
