/*
 * Increments or decrements a numeric operand after its value is used. The operand is built as a
 * store target. Validation accepts only an operand whose basic type is numeric and gives the
 * expression that same type. Emission reuses the static helpers of `PrefixExpression`:
 * `emitIncrement` writes the changed value, and `emitStep` with the opposite direction turns a
 * kept new value back into the earlier one.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.PostfixOp;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * {@code x++} or {@code x--} on a numeric target; its value is the one before the change.
 */
public class PostfixExpression extends Expression {

    private final Location loc;
    private final PostfixOp op;
    private final Expression expression;

    public PostfixExpression(AstNode definingNode, Expr.PostfixExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.op = expr.op;
        // `createStore` builds the operand as something that can be written to, which
        // `StoreTarget.of` needs in `emit`.
        this.expression = AstNodes.get().createStore(this, expr.expr);
    }

    public PostfixOp getOp() {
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
            // An operand that already failed marks this node invalid without a second message, and
            // the numeric check is skipped.
            if (scope.getErrors().isInvalid(expression)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo type = expression.getType();
            if (BinaryExpression.isNumeric(type.getBasicType())) {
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
        // The new value is stored; the old one, when used, is recovered by stepping back.
        boolean increment = op == PostfixOp.INC;
        PrefixExpression.emitIncrement(loc, emitter, StoreTarget.of(expression), getType(), increment, !isTopLevel());
        // Only a used result is stepped back. With x equal to 5, `x++` stores 6 and keeps 6 on the
        // stack, and this opposite step turns it into 5. At top level nothing was kept, so no step
        // is emitted.
        if (!isTopLevel()) {
            PrefixExpression.emitStep(loc, emitter, getType(), !increment);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
