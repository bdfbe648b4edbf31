package apex.jorje.data.soql;

/**
 * The operator of a condition. {@link #toString()} gives the SOQL symbol or keyword.
 */
public enum QueryOp {
    EQUAL("="),
    NOT_EQUAL("!="),
    /**
     * Kept apart from NOT_EQUAL so the written spelling survives printing; the two constants are
     * unequal though they mean the same.
     */
    ALT_NOT_EQUAL("<>"),
    LESS_THAN("<"),
    LESS_THAN_EQUAL("<="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUAL(">="),
    LIKE("LIKE"),
    IN("IN"),
    NOT_IN("NOT IN"),
    INCLUDES("INCLUDES"),
    EXCLUDES("EXCLUDES");

    private final String symbol;

    QueryOp(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
