package apex.jorje.data.ast;

/**
 * An operator written after its operand. {@link #toString()} gives the Apex symbol.
 */
public enum PostfixOp {
    INC("++"),
    DEC("--");

    private final String symbol;

    PostfixOp(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
