/*
 * Represents a conditional expression built from a condition and two branch expressions. validate
 * checks all three parts and then takes the node's type from a common type of the two branch
 * types. emit evaluates the condition, runs one branch, and converts that branch's value to the
 * common type, so both paths leave a value of the same type. emit reads the type that validate
 * set.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.condition.Condition;
import apex.jorje.semantic.ast.condition.StandardCondition;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

public class TernaryExpression extends Expression {

    private final Location loc;
    private final Condition condition;
    private final Expression trueExpression;
    private final Expression falseExpression;

    /**
     * Children are created with this node as their defining node, and the condition is wrapped in
     * a StandardCondition.
     */
    public TernaryExpression(AstNode definingNode, Expr.TernaryExpr expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        this.condition = new StandardCondition(this, expr.condition);
        this.trueExpression = AstNodes.get().create(this, expr.trueExpr);
        this.falseExpression = AstNodes.get().create(this, expr.falseExpr);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Children are visited only when visit returns true, in the order condition, true branch,
        // false branch; visitEnd runs either way.
        if (visitor.visit(this, scope)) {
            condition.traverse(visitor, scope);
            trueExpression.traverse(visitor, scope);
            falseExpression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // All three parts are validated before any error check, so errors in each part are
        // recorded.
        condition.validate(symbols, scope);
        trueExpression.validate(symbols, scope);
        falseExpression.validate(symbols, scope);

        // If any part is invalid, this node is marked invalid without a message of its own and is
        // given no type.
        if (scope.getErrors().isInvalid(condition, trueExpression, falseExpression)) {
            scope.getErrors().markInvalid(this);
        } else {
            TypeInfo commonType = getTernaryType(trueExpression.getType(), falseExpression.getType());
            // A null common type means the two branch types do not fit together; the message lists
            // the false branch type before the true one.
            if (commonType == null) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("incompatible.ternary.expression.types",
                        falseExpression.getType(), trueExpression.getType()));
            } else {
                setType(commonType);
            }
        }
    }

    @Override
    public void emit(Emitter emitter) {
        Label exit = new Label();

        // The condition's code is emitted here and branches to the returned label when the
        // condition is false; the true branch follows directly after it.
        Label falseLabel = condition.getFalseLabel(emitter);

        trueExpression.emit(emitter);
        TypeConversion.emit(loc, emitter, trueExpression.getType(), getType());
        // Jumps past the false branch, so only one branch's value is left.
        emitter.emitJump(loc, Opcodes.GOTO, exit);

        emitter.emit(falseLabel);
        falseExpression.emit(emitter);
        TypeConversion.emit(loc, emitter, falseExpression.getType(), getType());
        // Both paths meet here, each carrying a value of the node's type.
        emitter.emit(exit);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public Expression getFalseExpression() {return falseExpression;}
}
