package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.context.Emitter;

/**
 * Emits a whole method call in place of the ordinary call sequence, for the calls it matches.
 */
interface MethodCallInterceptor {

    /**
     * True when this interceptor emits the given call itself.
     */
    boolean shouldIntercept(MethodCallExpression methodCall);

    void intercept(MethodCallExpression methodCall, Emitter emitter);
}
