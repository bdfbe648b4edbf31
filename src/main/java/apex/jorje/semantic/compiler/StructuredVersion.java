/*
 * Holds a two-part version number and orders it numerically, major first and then minor. Equality
 * is defined through the same comparison, and the hash uses the same two fields, so equal versions
 * always hash alike.
 */
package apex.jorje.semantic.compiler;

import java.util.Comparator;
import java.util.Objects;

/**
 * A package version, major.minor, ordered by major and then minor.
 */
public final class StructuredVersion implements Comparable<StructuredVersion> {
    /**
     * Compares ints, not text. For example, 1.10 sorts after 1.9 because minor 10 > 9, and 2.0
     * sorts after 1.99 because the major part decides first.
     */
    private static final Comparator<StructuredVersion> ORDER =
        Comparator.<StructuredVersion>comparingInt(v -> v.major).thenComparingInt(v -> v.minor);

    private final int major;
    private final int minor;

    private StructuredVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static StructuredVersion create(int major, int minor) {
        return new StructuredVersion(major, minor);
    }

    @Override
    public int compareTo(StructuredVersion other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StructuredVersion && compareTo((StructuredVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
