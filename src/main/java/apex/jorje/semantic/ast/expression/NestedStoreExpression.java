/*
 * Wraps a parenthesised assignment target whose inner node is built by the factory's store form,
 * and passes traversal, validation and emit straight to it, taking over its type once it
 * validates.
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

/**
 * A parenthesised assignment target, {@code (x) = value}; the inner expression is a store form.
 */
public class NestedStoreExpression extends Expression {

    private final Location loc;
    private final Expression expression;

    public NestedStoreExpression(AstNode definingNode, Expr.NestedExpr expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        // createStore, not create, so the inner node is built as a store target.
        this.expression = AstNodes.get().createStore(this, expr.expr);
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Neither traversal nor validation here pushes this node onto the scope or pops it.
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        expression.validate(symbols, scope);
        // An invalid target marks this node invalid and leaves its type unset.
        if (scope.getErrors().isInvalid(expression)) {
            scope.getErrors().markInvalid(this);
        } else {
            setType(expression.getType());
        }
    }

    @Override
    public void emit(Emitter emitter) {
        expression.emit(emitter);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
