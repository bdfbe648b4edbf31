/*
 * Decides how to find the start type of a dotted reference: either as it is, or peeled from a list
 * down to its element type. shouldPeelType picks a PeelType by inspecting the dotted expression,
 * and getStartType uses the resulting flag to choose among the defining type, the element type and
 * the expression's own type. The two visitors together detect a nested expression that holds a
 * list bound to an aggregate SObject field.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;

import java.util.List;

final class ReferenceExpressionUtil {
    private ReferenceExpressionUtil() {
    }

    /**
     * Answers true only for SObject fields whose category is AGGREGATE; every other variable kind
     * falls to the default and answers false.
     */
    private static final VariableVisitor<Boolean, Void> IS_AGGREGATE_FIELD = new VariableVisitor.Default<Boolean, Void>() {
        @Override
        protected Boolean _default(Variable info, Void context) {
            return false;
        }

        @Override
        public Boolean visit(SObjectFieldInfo info, Void context) {
            return info.getCategory() == SObjectFieldInfo.Category.AGGREGATE;
        }
    };

    private static final AstVisitor<BooleanScope> IS_PEELABLE = new AstVisitor<BooleanScope>() {
        @Override
        public void visitEnd(VariableExpression node, BooleanScope scope) {
            // Only variables typed as a concrete SObject list set the scope value; other variable
            // expressions leave the value as it was.
            if (SObjectTypeInfoUtil.isConcreteSObjectList(node.getType())) {
                scope.setValue(node.getVariable().accept(IS_AGGREGATE_FIELD, VariableVisitor.Context.NONE));
            }
        }
    };

    static TypeInfo getStartType(TypeInfo definingType, boolean shouldPeelType, Expression dottedExpression) {
        // NOOP means there is no dotted prefix, so the lookup starts from the defining type
        // whatever the peel flag says.
        if (dottedExpression == Expression.NOOP) {
            return definingType;
        } else if (shouldPeelType) {
            return CollectionTypeInfoUtil.getElementType(dottedExpression.getType());
        } else {
            return dottedExpression.getType();
        }
    }

    static PeelType shouldPeelType(ReferenceType reference, List<Identifier> names, Expression dottedExpression) {
        // A method reference with no names before it has no field path. For example, METHOD with
        // an empty list gives NONE, while METHOD with one name, or any other reference kind, goes
        // on to the field path check.
        boolean hasFieldPaths = reference != ReferenceType.METHOD || !names.isEmpty();
        if (hasFieldPaths) {
            return fieldPathPeelType(dottedExpression);
        }
        return PeelType.NONE;
    }

    public static PeelType fieldPathPeelType(Expression dottedExpression) {
        // The checks run in this order, so a SOQL expression is reported as SOQL even when its
        // type is also a query result list.
        if (ExpressionUtil.isSoqlExpression(dottedExpression)) {
            return PeelType.SOQL;
        } else if (isNestedAggregated(dottedExpression)) {
            return PeelType.NESTED_AGGREGATE;
        } else if (CollectionTypeInfoUtil.isQueryResultList(dottedExpression.getType())) {
            return PeelType.QUERY_RESULT_WITHOUT_SOQL;
        }
        return PeelType.NONE;
    }

    private static boolean isNestedAggregated(Expression dottedExpression) {
        if (dottedExpression instanceof NestedExpression) {
            // The inner expression is evaluated with false as the starting value, so the result
            // stays false unless a matching variable is visited.
            return BooleanScope.evaluate(((NestedExpression) dottedExpression).getExpression(), IS_PEELABLE, false);
        }
        return false;
    }

    /**
     * Every constant except NONE is peelable.
     */
    public enum PeelType {
        SOQL(true),
        QUERY_RESULT_WITHOUT_SOQL(true),
        NESTED_AGGREGATE(true),
        NONE(false);

        private final boolean isPeelable;

        PeelType(boolean isPeelable) {
            this.isPeelable = isPeelable;
        }

        public boolean isPeelable() {
            return isPeelable;
        }
    }
}
