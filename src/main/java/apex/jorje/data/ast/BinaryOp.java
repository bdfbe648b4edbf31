package apex.jorje.data.ast;

/**
 * An arithmetic, shift or bitwise operator. {@link #toString()} gives the Apex symbol.
 */
public enum BinaryOp {
    ADDITION("+"),
    SUBTRACTION("-"),
    MULTIPLICATION("*"),
    DIVISION("/"),
    LEFT_SHIFT("<<"),
    RIGHT_SHIFT(">>"),
    UNSIGNED_RIGHT_SHIFT(">>>"),
    XOR("^"),
    AND("&"),
    OR("|");

    private final String symbol;

    BinaryOp(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Gives the symbol, not the constant name; use name() for the constant.
     */
    @Override
    public String toString() {
        return symbol;
    }
}
