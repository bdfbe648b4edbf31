package apex.jorje.data.ast;

/**
 * A plain or compound assignment operator. {@link #toString()} gives the Apex symbol.
 */
public enum AssignmentOp {
    EQUALS("="),
    ADDITION_EQUALS("+="),
    SUBTRACTION_EQUALS("-="),
    MULTIPLICATION_EQUALS("*="),
    DIVISION_EQUALS("/="),
    AND_EQUALS("&="),
    OR_EQUALS("|="),
    XOR_EQUALS("^="),
    LEFT_SHIFT_EQUALS("<<="),
    RIGHT_SHIFT_EQUALS(">>="),
    UNSIGNED_RIGHT_SHIFT_EQUALS(">>>=");

    private final String symbol;

    AssignmentOp(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Gives the symbol, not the constant name; use name() to get "ADDITION_EQUALS" back.
     */
    @Override
    public String toString() {
        return symbol;
    }
}
