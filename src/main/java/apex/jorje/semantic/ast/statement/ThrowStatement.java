/*
 * Represents a throw statement: validation checks that the thrown value has an exception type in
 * the context of the defining type, and emission pushes the value and then ATHROW. The value
 * expression is created with this node as its parent, and it is walked, validated and emitted only
 * through this node.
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
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

/**
 * Throws an exception value.
 */
public class ThrowStatement extends Statement {
    private final Expression expression;
    private final Location loc;

    public ThrowStatement(AstNode definingNode, Stmnt.ThrowStmnt stmnt) {
        super(definingNode);
        this.expression = AstNodes.get().create(this, stmnt.expr);
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            // visitEnd runs even when the visitor declines to descend, and the pop in finally
            // keeps the scope balanced if a visitor throws.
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
            // A value that already failed validation only marks this node and adds no message; the
            // exception-type check needs a valid value whose type is known.
            if (scope.getErrors().isInvalid(expression)) {
                scope.getErrors().markInvalid(this);
            } else if (!ExceptionTypeInfoUtil.isException(getDefiningType(), expression.getType())) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("throw.requires.exception", expression.getType()));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // ATHROW pops the thrown reference from the operand stack, so the value must be emitted
        // before it.
        expression.emit(emitter);
        emitter.emit(loc, Opcodes.ATHROW);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        // False whatever the value is, because a throw always leaves the enclosing block abruptly.
        return false;
    }
}
