/*
 * Creates a map from key => value entries. Each entry is a MapEntryNode that points back to this
 * expression; validation resolves the map type before the entries validate, and emit creates the
 * empty map and has each entry put its pair into it.
 */
package apex.jorje.semantic.ast.expression;

import java.util.Optional;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.MapLiteralKeyValue;
import apex.jorje.data.ast.NewObject;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * {@code new Map<K, V>{k1 => v1, k2 => v2}}: a map of the given entries, whose keys and values must
 * fit K and V.
 */
public class NewMapLiteralExpression extends NewCollectionExpression {

    private final List<MapEntryNode> pairs;

    public NewMapLiteralExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewMapLiteral creator) {
        super(definingNode, expr, creator.type);
        ImmutableList.Builder<MapEntryNode> builder = ImmutableList.builder();
        for (MapLiteralKeyValue pair : creator.pairs) {
            // Each entry gets this expression as its map, which it reads for the type, the
            // defining type and the element checks.
            builder.add(new MapEntryNode(this, pair));
        }
        this.pairs = builder.build();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                for (MapEntryNode pair : pairs) {
                    pair.traverse(visitor, scope);
                }
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * The map type is resolved first, so each entry checks its key and value against it.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // Must come before the entries: they read getTypeInfo, which stays unresolved when
            // this fails, and in that case skip their type checks.
            TypeInfo type = resolveCollectionType(symbols, scope, BasicType.MAP);
            for (MapEntryNode pair : pairs) {
                pair.validate(symbols, scope);
            }
            // Entries mark themselves invalid on any key or value error, so an entry list with
            // none invalid means every pair fits and the type can be set without further checks.
            if (type == null || scope.getErrors().isInvalid(pairs)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            setType(type);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        emitNew(emitter, Optional.empty());
        // Each entry starts and ends with the map alone on top of the stack.
        for (MapEntryNode pair : pairs) {
            pair.emit(emitter);
        }
    }

}
