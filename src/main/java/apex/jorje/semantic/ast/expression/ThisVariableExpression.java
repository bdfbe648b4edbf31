/*
 * Types and emits the `this` keyword. Validation rejects it in a static context with an error;
 * otherwise it gives the expression the defining type. Emission pushes local slot 0, which holds
 * the receiving object in a JVM instance method. The node has no children, so traversal is only
 * the visit and its end.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

/**
 * {@code this}: the current instance, typed as the defining type. It is an error in a static context.
 */
public class ThisVariableExpression extends Expression {

    private final Location loc;

    public ThisVariableExpression(AstNode definingNode, Expr.ThisVariableExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        if (scope.isStaticContext()) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.static.context.reference", "this"));
            // No type is set on this path; the error is the only result.
            return;
        }
        setType(getDefiningType());
    }

    @Override
    public void emit(Emitter emitter) {
        // Slot 0 holds the receiver only in instance code, the only context in which validation
        // gives this node a type.
        emitter.emitVar(loc, Opcodes.ALOAD, 0);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
