/*
 * Builds the inner expression as its only child and validates it before judging the node. Inner
 * errors take priority: the node is then marked invalid silently, so the user sees the inner error
 * alone. Emission is delegated to the inner expression.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

/**
 * An assignment target that cannot be stored to, such as a method call or {@code -x}. The
 * expression is still built and validated as a value, and the node always ends up invalid.
 */
public class IllegalStoreExpression extends Expression {

    private final Location loc;
    private final Expression expression;

    public IllegalStoreExpression(AstNode definingNode, Expr expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        // The inner node is created with this node as its parent.
        this.expression = AstNodes.get().create(this, expr);
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        expression.validate(symbols, scope);
        // If the inner expression already failed, a second error about the assignment target would
        // only repeat the problem, so none is added.
        if (scope.getErrors().isInvalid(expression)) {
            scope.getErrors().markInvalid(this);
        } else {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.assignment.target"));
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Emits the inner expression exactly as a value.
        expression.emit(emitter);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
