package apex.jorje.semantic.ast.statement;

import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.common.util.VersionUtil;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.Version;

/**
 * Classifies the collection of a for-each loop for {@link ListCreator}. A {@code Database.query}
 * call is a database query; made from trusted code, it is a system database query, which loads
 * every row at once instead of iterating a query locator.
 */
final class ListCreatorVisitors {
    /**
     * Stateless; the one shared instance serves every caller.
     */
    static final ListCreatorVisitors INSTANCE = new ListCreatorVisitors();

    private ListCreatorVisitors() {
    }

    /**
     * Exclusive with isSystemDatabaseQuery: a query call is exactly one of the two, decided by the
     * calling code's trust.
     */
    boolean isDatabaseQuery(Expression expression) {
        return isQueryCall(expression) && !isTrusted(expression);
    }

    boolean isSystemDatabaseQuery(Expression expression) {
        return isQueryCall(expression) && isTrusted(expression);
    }

    Version getExpressionVersion(Expression expression) {
        return VersionUtil.get(expression);
    }

    /**
     * A {@code getSObjects} call on a record, keyed by a relationship name or field.
     */
    boolean isGetSObjects(Expression expression) {
        MethodInfo method = getMethod(expression);
        // Apex names are case-insensitive, so "GETSOBJECTS" matches too.
        return method != null
                && "getSObjects".equalsIgnoreCase(method.getName())
                && method.getParameters().size() == 1
                && method.getDefiningType().getBasicType() == BasicType.SOBJECT;
    }

    /**
     * A reference to an aggregate (child relationship) field of a query result.
     */
    boolean isAggregateField(Expression expression) {
        return expression instanceof VariableExpression
                && ((VariableExpression) expression).getVariable() instanceof SObjectFieldInfo
                && ((SObjectFieldInfo) ((VariableExpression) expression).getVariable()).getCategory()
                        == SObjectFieldInfo.Category.AGGREGATE;
    }

    private static boolean isQueryCall(Expression expression) {
        MethodInfo method = getMethod(expression);
        // Only the single String-parameter Database.query counts; any other overload is neither
        // kind of query.
        return method != null
                && "query".equalsIgnoreCase(method.getName())
                && TypeInfoEquivalence.isEquivalent(method.getDefiningType(), InternalTypeInfos.DATABASE)
                && method.getParameters().size() == 1
                && TypeInfoEquivalence.isEquivalent(method.getParameters().get(0).getType(), TypeInfos.STRING);
    }

    private static boolean isTrusted(Expression expression) {
        // Trust comes from the code unit that contains the call, not from the called method.
        return expression.getDefiningType().getCodeUnitDetails().isTrusted();
    }

    private static MethodInfo getMethod(Expression expression) {
        // A non-call, or a call whose method is unset, gives null, so every check above answers
        // false.
        return expression instanceof MethodCallExpression
                ? ((MethodCallExpression) expression).getMethod().orElse(null)
                : null;
    }
}
