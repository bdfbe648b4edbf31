package apex.jorje.data.ast;

/**
 * A comparison or logical operator, whose result is a Boolean. {@link #toString()} gives the Apex
 * symbol.
 */
public enum BooleanOp {
    DOUBLE_EQUAL("=="),
    TRIPLE_EQUAL("==="),
    NOT_TRIPLE_EQUAL("!=="),
    NOT_EQUAL("!="),
    ALT_NOT_EQUAL("<>"),
    LESS_THAN("<"),
    GREATER_THAN(">"),
    LESS_THAN_EQUAL("<="),
    GREATER_THAN_EQUAL(">="),
    AND("&&"),
    OR("||");

    private final String symbol;

    BooleanOp(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Returns the symbol, not the constant name, while valueOf still takes the name, so
     * valueOf("==") throws.
     */
    @Override
    public String toString() {
        return symbol;
    }
}
