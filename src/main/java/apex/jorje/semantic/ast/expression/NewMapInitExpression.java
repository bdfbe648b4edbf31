/*
 * Creates a map, optionally from one initial expression, in the same way as the list form but with
 * the written type resolved as a map. checkInitialValue accepts a map assignable to the map type,
 * or, for Id or String keys, an SObject list whose element type fits the value type; emit passes
 * the value to the constructor whose parameter is the value's type.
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
 * {@code new Map<K, V>()} or {@code new Map<K, V>(values)}: an empty map, a copy of a map that fits,
 * or, for Id or String keys, the records of an SObject list keyed by their Id.
 */
public class NewMapInitExpression extends NewCollectionExpression {

    private final Optional<Expression> expression;

    public NewMapInitExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewMapInit creator) {
        super(definingNode, expr, creator.type);
        // Created with this node as parent when written; empty otherwise.
        this.expression = creator.expr.map(initial -> AstNodes.get().create(this, initial));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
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
            TypeInfo type = resolveCollectionType(symbols, scope, BasicType.MAP);
            // A failed type or initial expression marks this node invalid and skips the
            // initializer check.
            if (type == null || expression.isPresent() && scope.getErrors().isInvalid(expression.get())) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // For Map<Id, Account> a List<Account> passes on the record path; the same list is
            // rejected for Map<Integer, Account>, whose key is neither Id nor String.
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

    /** The value the map starts from, if any. */
    public Optional<Expression> getExpression() {
        return expression;
    }
}
