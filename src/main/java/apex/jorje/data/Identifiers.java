package apex.jorje.data;

/**
 * Factories for {@link Identifier}.
 */
public final class Identifiers {
    private Identifiers() {}

    public static Identifier newIdentifier(Location loc, String value) {
        return new Identifier(loc, value);
    }

    /**
     * A synthetic name, with no source position.
     */
    public static Identifier newIdentifier(String value) {
        // All synthetic names share NONE, so equal text means equal identifiers.
        return new Identifier(Locations.NONE, value);
    }
}
