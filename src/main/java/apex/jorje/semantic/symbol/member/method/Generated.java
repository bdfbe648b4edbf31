package apex.jorje.semantic.symbol.member.method;

/**
 * Where a method comes from. Only methods written by the user count as user defined.
 */
public enum Generated {
    /** Declared in source; the default of StandardMethodInfoBuilder. */
    USER(true),
    /** Part of the built-in library tables. */
    BUILT_IN(false),
    /** Added by the compiler, such as implicit constructors and property accessors. */
    COMPILER_GENERATED(false);

    /**
     * Only USER is true; the method tables split constructors into user and system ones on this
     * flag.
     */
    private final boolean userDefined;

    Generated(boolean userDefined) {
        this.userDefined = userDefined;
    }

    public boolean isUserDefined() {
        return userDefined;
    }
}
