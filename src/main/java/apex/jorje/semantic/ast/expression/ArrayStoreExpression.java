/*
 * Compiles a list element used as an assignment target. validate shares
 * ArrayLoadExpression.validateElement, so the node's type is the list's element type. The
 * StoreTarget methods split a store into steps that a caller puts in order: emitTarget pushes the
 * list and index, emitLoadFromTarget may read the current element, and emitStore writes the value
 * on top of the stack. emit chains these steps for a value that was pushed before it runs.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.ListEmitMethods;
import apex.jorje.semantic.symbol.type.TypeInfos;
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
public class ArrayStoreExpression extends Expression implements StoreTarget {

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
        // The store form stores the value already on the stack: the list and index go under it.
        emitTarget(emitter);
        // Trace: the stack [value] becomes [value, list, index] after emitTarget. DUP2_X1 gives
        // [list, index, value, list, index], and POP2 leaves [list, index, value], the order the
        // set call takes.
        emitter.emit(loc, Opcodes.DUP2_X1);
        emitter.emit(loc, Opcodes.POP2);
        // Passing false means no copy of the value stays on the stack for the caller.
        emitStore(emitter, false);
    }

    @Override
    public void emitTarget(Emitter emitter) {
        expression.emit(emitter);
        index.emit(emitter);
        // The index is converted to Integer here, so every later step works on a list and an
        // Integer index.
        TypeConversion.emit(loc, emitter, index.getType(), TypeInfos.INTEGER);
    }

    @Override
    public void emitLoadFromTarget(Emitter emitter, boolean keepTarget) {
        // When keepTarget is set, the list and index are duplicated, so [list, index, element]
        // remains after the get call. A later emitStore can then use them, as compound assignment
        // needs.
        if (keepTarget) {
            emitter.emit(loc, Opcodes.DUP2);
        }
        emitter.emit(loc, ListEmitMethods.GET_BYTECODE);
        TypeConversion.emitOrCheckCast(loc, emitter, TypeInfos.OBJECT, getType());
    }

    @Override
    public void emitStore(Emitter emitter, boolean keepValue) {
        if (keepValue) {
            // When keepValue is set, the value is copied beneath the list and index, giving
            // [value, list, index, value]. A copy stays on the stack after the set call takes the
            // top three.
            emitter.emit(loc, Opcodes.DUP_X2);
        }
        emitter.emit(loc, ListEmitMethods.SET_BYTECODE);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
