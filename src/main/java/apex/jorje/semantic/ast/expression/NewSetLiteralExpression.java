/*
 * Creates a set from elements written inline. Each element is a child node. Traversal and
 * validation walk the elements in source order inside a pushed scope, and emission creates an
 * empty set and then adds the elements one at a time in that same order. Validation first
 * validates every element, then resolves the set type, and compares elements against the element
 * type only after both steps succeed.
 */
package apex.jorje.semantic.ast.expression;

import java.util.Optional;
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
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;

import java.util.List;

/**
 * {@code new Set<T>{a, b}}: a set of the given elements, each of which must fit the element type.
 */
public class NewSetLiteralExpression extends NewCollectionExpression {

    private final List<Expression> values;

    public NewSetLiteralExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewSetLiteral creator) {
        super(definingNode, expr, creator.type);
        // There is one child per source element, kept in source order and parented to this node.
        this.values = AstNodes.get().createExpressions(this, creator.values);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                for (Expression value : values) {
                    value.traverse(visitor, scope);
                }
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
            for (Expression value : values) {
                value.validate(symbols, scope);
            }
            TypeInfo type = resolveCollectionType(symbols, scope, BasicType.SET);
            // When the type is null or `isInvalid` reports the element list as invalid, the node
            // is marked invalid without a message of its own, before any element-type comparison.
            if (type == null || scope.getErrors().isInvalid(values)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo elementType = CollectionTypeInfoUtil.getElementType(type);
            boolean valid = true;
            for (Expression value : values) {
                // The non-short-circuit `&=` still calls `checkElement` after a failure, so each
                // element is checked. For example, if the second of three elements fails, the
                // third is still checked and `valid` ends false.
                valid &= checkElement(value, elementType, this, scope);
            }
            if (valid) {
                setType(type);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // `emitNew` receives no initial value, so an empty set is created first and each element
        // is then added to it in source order.
        emitNew(emitter, Optional.empty());
        for (Expression value : values) {
            emitAdd(emitter, value);
        }
    }

    /** The elements, in source order. */
    public List<Expression> getValues() {
        return values;
    }
}
