package apex.jorje.semantic.compiler;

/**
 * The package versions, from min to max inclusive, in which a declaration is exported.
 */
public final class StructuredVersionRange {
    private final StructuredVersion min;
    private final StructuredVersion max;

    public StructuredVersionRange(StructuredVersion min, StructuredVersion max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Checks the upper end only, so a version below min still passes.
     */
    public boolean belowOrEqualToMax(StructuredVersion version) {
        return version.compareTo(max) <= 0;
    }

    public boolean within(StructuredVersion version) {
        // Both ends are inclusive: the range 1.0-2.3 holds 1.0 and 2.3 themselves.
        return version.compareTo(min) >= 0 && belowOrEqualToMax(version);
    }

    @Override
    public String toString() {
        return min + "-" + max;
    }
}
