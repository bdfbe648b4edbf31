package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.exception.UnexpectedCodePathException;

/**
 * An assignable place: a variable or a list element. Its target (the owner, name or list and
 * index) is emitted first, then the value, then the store.
 */
interface StoreTarget {

    /**
     * Called before the value is emitted; emitLoadFromTarget and emitStore work on what it leaves
     * on the stack.
     */
    void emitTarget(Emitter emitter);

    /** Loads the current value from the target on the stack, keeping the target when asked to. */
    void emitLoadFromTarget(Emitter emitter, boolean keepTarget);

    /** Stores the value on top of the target, leaving a copy of the value when asked to. */
    void emitStore(Emitter emitter, boolean keepValue);

    /** The place an assignment-target expression names, looking through parentheses. */
    static StoreTarget of(Expression expression) {
        // Parentheses around a target, as in (x) = 1, are unwrapped to any depth.
        Expression current = expression;
        while (current instanceof NestedStoreExpression) {
            current = ((NestedStoreExpression) current).getExpression();
        }
        if (current instanceof StoreTarget) {
            return (StoreTarget) current;
        }
        // Reaching this is an internal error, not a reported compile error.
        throw new UnexpectedCodePathException();
    }
}
