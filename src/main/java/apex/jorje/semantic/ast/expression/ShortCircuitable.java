package apex.jorje.semantic.ast.expression;

/**
 * An expression that ends a safe-navigation chain: its reference jumps to this label when the
 * receiver is null.
 */
public interface ShortCircuitable {

    /**
     * A label, not an offset: the jump is emitted before the place it lands on is known.
     */
    LazyLabel getShortCircuitLabel();
}
