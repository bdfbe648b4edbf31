package apex.jorje.semantic.ast.visitor;

/**
 * A scope that keeps nothing, for walks that need no state of their own.
 */
public final class NoopScope extends Scope {
    /**
     * One shared instance serves every walk, since it holds no state.
     */
    private static final NoopScope INSTANCE = new NoopScope();

    private NoopScope() {
    }

    public static NoopScope get() {
        return INSTANCE;
    }
}
