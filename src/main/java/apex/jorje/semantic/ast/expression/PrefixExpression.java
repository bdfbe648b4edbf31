package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.PrefixOp;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * {@code ++x}, {@code --x}, which store to their operand, and the value operators {@code +x},
 * {@code -x}, {@code !x}, {@code ~x}.
 */
public class PrefixExpression extends Expression {

    private final Location loc;
    private final PrefixOp op;
    private final Expression expression;

    public PrefixExpression(AstNode definingNode, Expr.PrefixExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.op = expr.op;
        this.expression = op == PrefixOp.INC || op == PrefixOp.DEC
                ? AstNodes.get().createStore(this, expr.expr)
                : AstNodes.get().create(this, expr.expr);
    }

    public PrefixOp getOp() {
        return op;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                expression.traverse(visitor, scope);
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
            expression.validate(symbols, scope);
            if (scope.getErrors().isInvalid(expression)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo type = expression.getType();
            BasicType basicType = type.getBasicType();
            boolean valid;
            switch (op) {
                case NOT:
                    valid = basicType == BasicType.BOOLEAN;
                    break;
                case BITWISE_COMPLEMENT:
                    valid = BinaryExpression.isIntegral(basicType);
                    break;
                default:
                    valid = BinaryExpression.isNumeric(basicType);
            }
            if (valid) {
                setType(type);
            } else {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.unary.operand", op, type));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        throw new UnsupportedOperationException("PrefixExpression.emit");
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
