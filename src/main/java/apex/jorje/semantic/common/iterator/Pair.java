package apex.jorje.semantic.common.iterator;

/**
 * Two values taken together, such as an argument and the parameter type it is passed as.
 */
public final class Pair<L, R> {
    private final L left;
    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Both values are kept as given, and the factory accepts null on either side.
     */
    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
