package apex.jorje.semantic.compiler.sfdc;

/**
 * The org permissions the compiler asks an {@link AccessEvaluator} about.
 */
public enum PlaceholderOrgPerm {
    /**
     * Ordinals follow declaration order; appending a constant keeps earlier ordinals.
     */
    PRIVATE_API,
    FLOW_COMPLEX_LIT_TRANSLATION,
    ENHANCED_FUTURES,
    HEAP_LIMIT_501MB
}
