package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.condition.StandardCondition;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.context.LoopStack;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import java.util.Optional;

/**
 * A do-while loop: the body runs once before the Boolean condition is first tested.
 */
public class DoLoopStatement extends Statement {
    private final BlockStatement body;
    private final StandardCondition condition;
    /**
     * Taken once from the parse tree; both emit and canCompleteNormally depend on it.
     */
    private final boolean isConstantTrue;
    private final Location loc;

    public DoLoopStatement(AstNode definingNode, Stmnt.DoLoop stmnt) {
        super(definingNode);
        // A missing body statement is passed on as an empty Optional.
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(stmnt.stmnt)).build();
        this.condition = new StandardCondition(this, stmnt.condition);
        this.isConstantTrue = isConstantTrue(stmnt.condition);
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                body.traverse(visitor, scope);
                condition.traverse(visitor, scope);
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
            body.validate(symbols, scope);
            condition.validate(symbols, scope);
            if (scope.getErrors().isInvalid(body, condition)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        LoopStack.LoopContext loop = new LoopStack.LoopContext(emitter, body.getLoc(), loc);
        loop.emitIterationCounter();
        loop.setTryStackSize();
        // Pushed before the body is emitted, so break and continue inside the body bind to this
        // loop.
        emitter.getLoopStack().push(loop);
        Label start = new Label();
        emitter.emit(start);
        // The increment follows the start label, so it runs on every pass, the first one included.
        loop.emitIterationCounterIncrement();
        body.emit(emitter);
        // The condition is tested after the body; continue jumps to the test.
        loop.emitContinueLabel();
        // A constant true is not tested, so only a break leaves the loop.
        if (isConstantTrue) {
            emitter.emitJump(loc, Opcodes.GOTO, start);
        } else {
            // On true, the test falls through to the jump back. On false, it jumps to exit, which
            // is placed after that jump.
            Label exit = condition.getFalseLabel(emitter);
            emitter.emitJump(loc, Opcodes.GOTO, start);
            emitter.emit(exit);
        }
        emitter.getLoopStack().pop();
        // Reached only when the loop is left, after this loop is popped from the loop stack.
        loop.emitZeroIterationCounter();
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * The condition is reached when the body completes or continues; the loop ends there unless
     * the condition is the constant true, and always ends on a break.
     */
    @Override
    public boolean canCompleteNormally() {
        // Example: do { return; } while (x) cannot complete, since neither the end of the body nor
        // the test is reached. do { if (x) break; } while (true) can complete, through the break.
        boolean reachesCondition = body.canCompleteNormally() || body.hasJump(ContinueStatement.class);
        return reachesCondition && !isConstantTrue || body.hasJump(BreakStatement.class);
    }
}
