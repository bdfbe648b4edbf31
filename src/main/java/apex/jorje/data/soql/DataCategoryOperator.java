package apex.jorje.data.soql;

/**
 * How a {@code WITH DATA CATEGORY} filter selects categories. {@link #toString()} gives the
 * keyword as written.
 */
public enum DataCategoryOperator {
    AT("AT"),
    ABOVE("ABOVE"),
    BELOW("BELOW"),
    ABOVE_OR_BELOW("ABOVE_OR_BELOW");

    /**
     * Each text equals the constant's name, so toString and name() agree. valueOf still goes by
     * name.
     */
    private final String text;

    DataCategoryOperator(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
