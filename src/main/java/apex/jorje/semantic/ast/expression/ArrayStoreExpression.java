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
 * {@code list[index]} as an assignment target: the element of a list at an Integer index.
 */
public class ArrayStoreExpression extends Expression {

    private final Location loc;
    private final Expression expression;
    private final Expression index;

    public ArrayStoreExpression(AstNode definingNode, Expr.ArrayExpr expr) {
        super(definingNode);
        this.loc = Locations.from(expr);
        this.expression = AstNodes.get().create(this, expr.expr);
        this.index = AstNodes.get().create(this, expr.index);
    }

    public Expression getExpression() {
        return expression;
    }

    public Expression getIndex() {
        return index;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                expression.traverse(visitor, scope);
                index.traverse(visitor, scope);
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
            index.validate(symbols, scope);
            ArrayLoadExpression.validateElement(this, expression, index, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        throw new UnsupportedOperationException("ArrayStoreExpression.emit");
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
