/*
 * Carries seven boolean caller permissions for one built-in method: a Builder collects them
 * through chained setters, and build copies them into the final fields of a new instance, which
 * then only answers getters. Flags can only be switched on, so each distinct combination needs its
 * own builder chain.
 */
package apex.jorje.semantic.bcl.validators;

/**
 * Restricts who may call a built-in method. Each flag opens the method to one kind of caller, or,
 * for the two "only" flags, limits it to test runs; VisibilityUtil.isMemberSfdcOnlyVisible reads
 * them. Immutable.
 */
public final class JavaSfdcOnlyAnnotation {
    /** Open to code running tests and nothing else. */
    public static final JavaSfdcOnlyAnnotation DEFAULT_ALLOW_TESTING = builder().setAllowTesting().build();

    private final boolean allowOnlyInTesting;
    private final boolean allowOnlyInRealTesting;
    private final boolean allowTesting;
    private final boolean allowInternalSfdc;
    private final boolean allowTrustedApplications;
    private final boolean allowInApexFiles;
    private final boolean allowPrivate;

    /**
     * Copies each flag by value, so setter calls made on the same builder after build leave an
     * instance already built unchanged.
     */
    private JavaSfdcOnlyAnnotation(Builder builder) {
        this.allowOnlyInTesting = builder.allowOnlyInTesting;
        this.allowOnlyInRealTesting = builder.allowOnlyInRealTesting;
        this.allowTesting = builder.allowTesting;
        this.allowInternalSfdc = builder.allowInternalSfdc;
        this.allowTrustedApplications = builder.allowTrustedApplications;
        this.allowInApexFiles = builder.allowInApexFiles;
        this.allowPrivate = builder.allowPrivate;
    }

    /**
     * Each call starts from a fresh builder with every flag false, so shared constants such as
     * DEFAULT_ALLOW_TESTING never pick up flags set for another annotation.
     */
    public static Builder builder() {
        return new Builder();
    }

    public boolean isAllowOnlyInTesting() {
        return allowOnlyInTesting;
    }

    public boolean isAllowOnlyInRealTesting() {
        return allowOnlyInRealTesting;
    }

    public boolean isAllowTesting() {
        return allowTesting;
    }

    public boolean isAllowInternalSfdc() {
        return allowInternalSfdc;
    }

    public boolean isAllowTrustedApplications() {
        return allowTrustedApplications;
    }

    public boolean isAllowInApexFiles() {
        return allowInApexFiles;
    }

    public boolean isAllowPrivate() {
        return allowPrivate;
    }

    /** Every flag starts false. */
    public static final class Builder {
        private boolean allowOnlyInTesting;
        private boolean allowOnlyInRealTesting;
        private boolean allowTesting;
        private boolean allowInternalSfdc;
        private boolean allowTrustedApplications;
        private boolean allowInApexFiles;
        private boolean allowPrivate;

        private Builder() {
        }

        /**
         * Each setter sets one flag to true and returns the same builder for chaining; calling one
         * twice has no further effect.
         */
        public Builder setAllowTesting() {
            allowTesting = true;
            return this;
        }

        public Builder setAllowInternalSfdc() {
            allowInternalSfdc = true;
            return this;
        }

        public Builder setAllowTrustedApplications() {
            allowTrustedApplications = true;
            return this;
        }

        public Builder setAllowInApexFiles() {
            allowInApexFiles = true;
            return this;
        }

        public Builder setAllowPrivate() {
            allowPrivate = true;
            return this;
        }

        /**
         * Can be called more than once; each call returns a separate instance holding the flags
         * set up to that point.
         */
        public JavaSfdcOnlyAnnotation build() {
            return new JavaSfdcOnlyAnnotation(this);
        }
    }
}
