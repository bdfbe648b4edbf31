package apex.jorje.data.ast;

/**
 * An operator written before its operand. {@link #toString()} gives the Apex symbol, because
 * printed expressions are inserted into user code.
 */
public enum PrefixOp {
    POSITIVE("+"),
    NEGATIVE("-"),
    NOT("!"),
    BITWISE_COMPLEMENT("~"),
    /**
     * Prints the same as PostfixOp.INC, yet the two constants are never equal; the enum type
     * records the operator's position.
     */
    INC("++"),
    DEC("--");

    private final String symbol;

    PrefixOp(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
