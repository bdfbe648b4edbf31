package apex.jorje.data;


import java.util.Objects;

/**
 * A name as written in the source, with its location. The value may hold dots until the parser
 * splits it, and may be null.
 */
public final class Identifier {
    private final Location loc;
    private final String value;

    /**
     * Package-private: made through Identifiers.
     */
    Identifier(Location loc, String value) {
        this.loc = loc;
        this.value = value;
    }

    public Location getLoc() {
        return loc;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Identifier)) {
            return false;
        }
        Identifier that = (Identifier) o;
        // The same text at two places gives unequal names; compare getValue() to match by text
        // alone.
        return Objects.equals(loc, that.loc) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(loc, value);
    }

    @Override
    public String toString() {
        // Gives the bare value, so a null value prints as null.
        return value;
    }
}
