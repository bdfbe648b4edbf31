package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.sfdc.QueryValidator;

/**
 * The query validators tests compile with.
 */
public final class TestQueryValidators {
    /**
     * This is only a holder for the nested validators, and the private constructor blocks
     * instances.
     */
    private TestQueryValidators() {
    }

    /** Accepts every query. */
    public static class Noop implements QueryValidator {
    }

    /** Stands for a host that rejects every query. */
    public static class Error implements QueryValidator {
    }
}
