package apex.jorje.data.soql;

/**
 * The direction of an {@code ORDER BY} item. {@link #toString()} gives the keyword.
 */
public enum OrderDirection {
    ASC("ASC"),
    DESC("DESC");

    /**
     * Same text as name() for both constants, but toString() is what returns it.
     */
    private final String symbol;

    OrderDirection(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
