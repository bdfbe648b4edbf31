/*
 * Types and compiles a list index read. Construction builds the receiver and index child nodes.
 * validate checks both children, then validateElement sets the node's type, and emit relies on
 * that type for its final cast. ArrayStoreExpression also calls validateElement, so the read and
 * write forms accept the same receivers and indexes.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.ListEmitMethods;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.services.I18nSupport;

/**
 * {@code list[index]} read: the element of a list at an Integer index.
 */
public class ArrayLoadExpression extends Expression {

    private final Location loc;
    private final Expression expression;
    private final Expression index;

    public ArrayLoadExpression(AstNode definingNode, Expr.ArrayExpr expr) {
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
            // Children are visited only when visit returns true, but visitEnd runs either way, and
            // the scope is popped even if a visitor throws.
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
            // Runs after both children are validated, because it reads their types and their
            // invalid marks.
            validateElement(this, expression, index, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * Shared by the load and store forms: the receiver must be a list and the index an Integer;
     * the node's type becomes the element type.
     */
    static void validateElement(Expression node, Expression expression, Expression index, ValidationScope scope) {
        // A child that already failed makes this node invalid with no message of its own, and the
        // node gets no type.
        if (scope.getErrors().isInvalid(expression, index)) {
            scope.getErrors().markInvalid(node);
        } else if (!CollectionTypeInfoUtil.isList(expression.getType())) {
            scope.getErrors().markInvalid(node, I18nSupport.getLabel("invalid.list.type", expression.getType()));
        } else if (!Distance.get().canAssign(node.getDefiningType(), index.getType(), TypeInfos.INTEGER)) {
            scope.getErrors().markInvalid(node, I18nSupport.getLabel("invalid.list.index.type",
                    TypeInfos.INTEGER, index.getType()));
        } else {
            // A list with no type arguments yields Object elements; otherwise the element type is
            // used, for example String for a List of String.
            node.setType(expression.getType().getTypeArguments().isEmpty()
                    ? TypeInfos.OBJECT
                    : CollectionTypeInfoUtil.getElementType(expression.getType()));
        }
    }

    @Override
    public void emit(Emitter emitter) {
        expression.emit(emitter);
        index.emit(emitter);
        // The stack now holds the list, then the index as an Integer. The get call replaces both
        // with the element as an Object, and the last step casts it to the validated type.
        TypeConversion.emit(loc, emitter, index.getType(), TypeInfos.INTEGER);
        emitter.emit(loc, ListEmitMethods.GET_BYTECODE);
        TypeConversion.emitOrCheckCast(loc, emitter, TypeInfos.OBJECT, getType());
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
