package apex.jorje.semantic.symbol.member.variable;

/**
 * Double dispatch over the kinds of variable.
 *
 * @param <R> the result of a visit
 * @param <C> the context passed along
 */
public interface VariableVisitor<R, C> {

    R visit(StandardFieldInfo info, C context);

    R visit(SObjectFieldInfo info, C context);

    R visit(LocalInfo info, C context);

    /**
     * Sends every visit to _default; subclasses override only the kinds they treat differently.
     */
    abstract class Default<R, C> implements VariableVisitor<R, C> {

        /**
         * Receives every kind, so it can only use what Variable offers.
         */
        protected abstract R _default(Variable info, C context);

        @Override
        public R visit(StandardFieldInfo info, C context) {
            return _default(info, context);
        }

        @Override
        public R visit(SObjectFieldInfo info, C context) {
            return _default(info, context);
        }

        @Override
        public R visit(LocalInfo info, C context) {
            return _default(info, context);
        }
    }

    /**
     * Emit state of one reference. With emitLast false the value of the last variable of the
     * chain is not loaded: its owner and name stay on the stack for the call that follows.
     */
    final class Context {
        /** The context argument of visitors that need none. */
        public static final Void NONE = null;

        /**
         * The emit visitor ignores this for locals and always loads them.
         */
        public boolean emitLast = true;
    }
}
