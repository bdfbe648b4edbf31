/*
 * Represents continue in the statement tree. Validation reports an error when the statement is not
 * inside a loop, and emitting hands the jump to the innermost loop on the emitter's loop stack. It
 * never completes normally and answers hasJump only for ContinueStatement, so enclosing statements
 * can tell a continue apart from a break in their bodies.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

/**
 * A continue of the innermost enclosing loop.
 */
public class ContinueStatement extends Statement {
    private final Location loc;

    public ContinueStatement(AstNode definingNode, Stmnt.ContinueStmnt stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            // A continue has no children, so whatever visit returns, nothing further is traversed.
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            if (!isInsideLoop()) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("continue.outside.loop"));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The loop on top of the stack is the innermost one being emitted, and it decides where
        // the continue jumps. The outside-a-loop case is caught during validation.
        emitter.getLoopStack().peek().emitContinue(loc);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        // Control always jumps away, so any block holding this statement cannot complete normally
        // either.
        return false;
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        // A query for BreakStatement returns false here, even though both statements jump.
        return jumpType == ContinueStatement.class;
    }
}
