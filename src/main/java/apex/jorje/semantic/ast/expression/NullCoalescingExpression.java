/*
 * Evaluates to the left operand unless it is null, in which case it evaluates to the right one.
 * Validation validates both sides and gives up without a new message when either is already
 * invalid. Otherwise it takes the common type from `getTernaryType` and reports an error when the
 * two types have none. Emission evaluates the left side once. It keeps that value when it is not
 * null, and otherwise drops it and evaluates the right side. Whichever value survives is converted
 * to the common type, so both paths leave the same type.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Label;
import apex.jorje.semantic.ast.TypeConversion;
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
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * {@code left ?? right}: the left value unless it is null. Its type joins both sides as a ternary
 * does.
 */
public class NullCoalescingExpression extends Expression {

    private final Location loc;
    private final Expression left;
    private final Expression right;

    public NullCoalescingExpression(AstNode definingNode, Expr.NullCoalescingExpr expr) {
        super(definingNode);
        // The location covers the whole source expression, and each instruction emitted below is
        // tagged with it.
        this.loc = Locations.from(expr);
        this.left = AstNodes.get().create(this, expr.left);
        this.right = AstNodes.get().create(this, expr.right);
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                left.traverse(visitor, scope);
                right.traverse(visitor, scope);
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
            left.validate(symbols, scope);
            right.validate(symbols, scope);
            if (scope.getErrors().isInvalid(left, right)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo commonType = getTernaryType(left.getType(), right.getType());
            if (commonType == null) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("incompatible.null.coalescing.types",
                        left.getType(), right.getType()));
            } else {
                setType(commonType);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        Label end = new Label();
        Label isNull = new Label();
        left.emit(emitter);
        // DUP keeps a second copy because IFNULL consumes one. This way the non-null path still
        // holds the value and the left side is evaluated only once.
        emitter.emit(loc, Opcodes.DUP);
        emitter.emitJump(loc, Opcodes.IFNULL, isNull);
        TypeConversion.emit(loc, emitter, left.getType(), getType());
        emitter.emitJump(loc, Opcodes.GOTO, end);
        emitter.emit(isNull);
        // On the null path the duplicate is still on the stack, so it is dropped before the right
        // side runs. Both paths then reach `end` with exactly one value.
        emitter.emit(loc, Opcodes.POP);
        right.emit(emitter);
        TypeConversion.emit(loc, emitter, right.getType(), getType());
        emitter.emit(end);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
