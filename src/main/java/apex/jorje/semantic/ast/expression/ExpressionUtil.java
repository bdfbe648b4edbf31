/*
 * Static helpers that either test an expression node's class or cast it to a SoqlExpression,
 * LiteralExpression or MethodCallExpression. A cast to the wrong class fails with an
 * IllegalArgumentException instead of a ClassCastException.
 */
package apex.jorje.semantic.ast.expression;

import com.google.common.base.Preconditions;

/**
 * Type tests and casts on expression nodes. Parentheses are not looked through: a nested
 * expression is never a query, literal or call itself.
 */
public final class ExpressionUtil {
    private ExpressionUtil() {
    }

    public static boolean isSuperVariableExpression(Expression expression) {
        return expression instanceof SuperVariableExpression;
    }

    public static boolean isSoqlExpression(Expression expression) {
        return expression instanceof SoqlExpression;
    }

    public static SoqlExpression getSoqlExpression(Expression expression) {
        return cast(expression, SoqlExpression.class);
    }

    public static boolean isLiteralExpression(Expression expression) {
        return expression instanceof LiteralExpression;
    }

    public static LiteralExpression getLiteralExpression(Expression expression) {
        return cast(expression, LiteralExpression.class);
    }

    public static MethodCallExpression getMethodCallExpression(Expression expression) {
        return cast(expression, MethodCallExpression.class);
    }

    private static <T extends Expression> T cast(Expression expression, Class<T> type) {
        // isInstance is false for null, so a null argument also fails, reported as "but was null".
        // For example, passing a LiteralExpression to getSoqlExpression fails with "expected
        // SoqlExpression but was LiteralExpression".
        Preconditions.checkArgument(type.isInstance(expression), "expected %s but was %s",
                type.getSimpleName(), expression == null ? null : expression.getClass().getSimpleName());
        return type.cast(expression);
    }
}
