package apex.jorje.data.soql;

/**
 * Where an {@code ORDER BY} item puts nulls. {@link #toString()} gives the clause as written.
 */
public enum OrderNulls {
    FIRST("NULLS FIRST"),
    LAST("NULLS LAST");

    private final String text;

    OrderNulls(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
