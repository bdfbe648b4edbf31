/*
 * Wraps a parsed expression that stands alone as a statement, such as a call or an assignment. The
 * constructor marks the expression top level, validation passes the expression's invalid state up
 * to the statement, and emission is left entirely to the expression.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * An expression used as a statement; its value, if any, is dropped.
 */
public class ExpressionStatement extends Statement {
    private final Expression expression;
    private final Location loc;

    public ExpressionStatement(AstNode definingNode, Stmnt.ExpressionStmnt stmnt) {
        super(definingNode);
        this.expression = AstNodes.get().create(this, stmnt.expr);
        // This is set at construction, so it is already in place before validate or emit reads the
        // expression.
        this.expression.setTopLevel();
        this.loc = stmnt.loc;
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
            // Only the expression's invalid state is copied, with no message added here, so each
            // fault is reported once, at the place where it arose.
            if (scope.getErrors().isInvalid(expression)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The expression is top level, so it drops its own value.
        expression.emit(emitter);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
