/*
 * Wraps the inner expression built from the parenthesised source and passes everything through to
 * it: traversal visits it as the only child, validation copies its type, and emit produces exactly
 * its code, so the parentheses leave no trace in the bytecode.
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
 * A parenthesised expression; type and value are those of the inner expression.
 */
public class NestedExpression extends Expression {

    private final Location loc;
    private final Expression expression;

    public NestedExpression(AstNode definingNode, Expr.NestedExpr expr) {
        super(definingNode);
        // The location covers the whole parenthesised expression, not only the inner one.
        this.loc = Locations.from(expr);
        this.expression = AstNodes.get().create(this, expr.expr);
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
            // An invalid inner expression makes this node invalid too and leaves its type unset;
            // otherwise the inner type is taken over as is.
            if (scope.getErrors().isInvalid(expression)) {
                scope.getErrors().markInvalid(this);
            } else {
                setType(expression.getType());
            }
        } finally {
            scope.pop(this);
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
