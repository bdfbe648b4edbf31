/*
 * Creates a set that may start from an existing collection. The constructor wraps the optional
 * source value as a child node. `traverse` and `validate` push this node on the scope around that
 * child, and `emit` passes the optional child to the shared `emitNew` helper. Validation runs in a
 * fixed order: first the child, then the set type is resolved, and only when both succeed is the
 * child checked against that type.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Optional;

/**
 * {@code new Set<T>()} or {@code new Set<T>(values)}: an empty set, or one holding the elements of a
 * list or set whose elements fit.
 */
public class NewSetInitExpression extends NewCollectionExpression {

    private final Optional<Expression> expression;

    public NewSetInitExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewSetInit creator) {
        super(definingNode, expr, creator.type);
        // The child exists only when the source gave an initial value, and it is created with this
        // node as its parent.
        this.expression = creator.expr.map(initial -> AstNodes.get().create(this, initial));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            // If the visitor declines this node, the child is skipped but `visitEnd` still runs.
            // The finally block pops the scope even when a visitor throws.
            if (visitor.visit(this, scope)) {
                expression.ifPresent(initial -> initial.traverse(visitor, scope));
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
            expression.ifPresent(initial -> initial.validate(symbols, scope));
            TypeInfo type = resolveCollectionType(symbols, scope, BasicType.SET);
            // A null type or an already invalid child marks this node invalid without a message of
            // its own, and the initial-value check is skipped.
            if (type == null || expression.isPresent() && scope.getErrors().isInvalid(expression.get())) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // The node gets its type only when `checkInitialValue` returns true for the optional
            // value; otherwise it stays untyped.
            if (checkInitialValue(expression, type, scope)) {
                setType(type);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        emitNew(emitter, expression);
    }

    /** The value the set starts from, if any. */
    public Optional<Expression> getExpression() {
        return expression;
    }
}
