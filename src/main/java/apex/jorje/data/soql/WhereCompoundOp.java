package apex.jorje.data.soql;

/**
 * The operator that joins the conditions of a compound condition. {@link #toString()} gives the
 * keyword.
 */
public enum WhereCompoundOp {
    AND("AND"),
    OR("OR");

    private final String symbol;

    WhereCompoundOp(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        // Here the keyword equals name(), unlike TrackingType, where the two differ.
        return symbol;
    }
}
