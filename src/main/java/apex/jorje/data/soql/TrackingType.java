package apex.jorje.data.soql;

/**
 * A {@code FOR VIEW} or {@code FOR REFERENCE} clause of a query. {@link #toString()} gives the
 * clause as written.
 */
public enum TrackingType {
    FOR_VIEW("FOR VIEW"),
    FOR_REFERENCE("FOR REFERENCE");

    private final String text;

    TrackingType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Has a space, unlike name(), so this text cannot be passed to valueOf.
        return text;
    }
}
