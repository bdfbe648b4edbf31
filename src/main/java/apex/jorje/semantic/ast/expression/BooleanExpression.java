package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.BooleanOp;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * A comparison ({@code ==}, {@code ===}, {@code !=}, {@code <}, ...) or a short-circuit
 * {@code &&}/{@code ||}; its type is Boolean.
 */
public class BooleanExpression extends Expression {

    private static final Set<BasicType> ORDERED = Sets.immutableEnumSet(BasicType.STRING, BasicType.ID,
            BasicType.INTEGER, BasicType.LONG, BasicType.DOUBLE, BasicType.DECIMAL, BasicType.CURRENCY,
            BasicType.DATE, BasicType.DATE_TIME, BasicType.TIME, BasicType.NULL);

    private final Location loc;
    private final BooleanOp op;
    private final Expression left;
    private final Expression right;

    public BooleanExpression(AstNode definingNode, Expr.BooleanExpr expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        this.op = expr.op;
        this.left = AstNodes.get().create(this, expr.left);
        this.right = AstNodes.get().create(this, expr.right);
    }

    public BooleanOp getOp() {
        return op;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                left.traverse(visitor, scope);
                right.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            left.validate(symbols, scope);
            right.validate(symbols, scope);
            if (scope.getErrors().isInvalid(left, right)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo leftType = left.getType();
            TypeInfo rightType = right.getType();
            switch (op) {
                case AND:
                case OR:
                    if (leftType.getBasicType() != BasicType.BOOLEAN
                            || rightType.getBasicType() != BasicType.BOOLEAN) {
                        scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.logical.operands",
                                op, leftType, rightType));
                        return;
                    }
                    break;
                case LESS_THAN:
                case GREATER_THAN:
                case LESS_THAN_EQUAL:
                case GREATER_THAN_EQUAL:
                    if (!ORDERED.contains(leftType.getBasicType()) || !ORDERED.contains(rightType.getBasicType())
                            || !isComparable(leftType, rightType)) {
                        scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.comparison.operands",
                                op, leftType, rightType));
                        return;
                    }
                    break;
                default:
                    if (!isComparable(leftType, rightType)) {
                        scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.comparison.operands",
                                op, leftType, rightType));
                        return;
                    }
            }
            setType(TypeInfos.BOOLEAN);
        } finally {
            scope.pop(this);
        }
    }

    /** Either side is null, both are numbers, or one side can be assigned to the other. */
    private boolean isComparable(TypeInfo leftType, TypeInfo rightType) {
        if (leftType.getBasicType() == BasicType.NULL || rightType.getBasicType() == BasicType.NULL) {
            return leftType.getBasicType() != BasicType.VOID && rightType.getBasicType() != BasicType.VOID;
        }
        return BinaryExpression.wider(leftType, rightType) != null
                || Distance.get().getCommonType(getDefiningType(), leftType, rightType) != null;
    }

    @Override
    public void emit(Emitter emitter) {
        throw new UnsupportedOperationException("BooleanExpression.emit");
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
