/*
 * Represents a while loop. The body is emitted inside a loop context that is pushed on the
 * emitter's loop stack before the body and popped after the exit label, so code emitted inside the
 * body finds this loop on top. A condition that is the constant true is detected at construction;
 * it is neither tested in the emitted code nor treated as a way out of the loop.
 */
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

/**
 * A while loop: a Boolean condition tested before each pass of the body.
 */
public class WhileLoopStatement extends Statement {
    private final StandardCondition condition;
    private final BlockStatement body;
    /**
     * Computed from the parsed condition at construction, not during validation.
     */
    private final boolean isConstantTrue;
    private final Location loc;

    public WhileLoopStatement(AstNode definingNode, Stmnt.WhileLoop stmnt) {
        super(definingNode);
        this.condition = new StandardCondition(this, stmnt.condition);
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(stmnt.stmnt).build();
        this.isConstantTrue = isConstantTrue(stmnt.condition);
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                condition.traverse(visitor, scope);
                body.traverse(visitor, scope);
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
            condition.validate(symbols, scope);
            body.validate(symbols, scope);
            if (scope.getErrors().isInvalid(condition, body)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        LoopStack.LoopContext loop = new LoopStack.LoopContext(emitter, body.getLoc(), loc);
        // The counter setup and the recorded try stack size are emitted before the start label, so
        // they run once rather than on every pass.
        loop.emitIterationCounter();
        loop.setTryStackSize();
        emitter.getLoopStack().push(loop);
        Label start = new Label();
        emitter.emit(start);
        // The continue label is placed right after start, ahead of anything the condition emits.
        loop.emitContinueLabel();
        // A constant true is not tested, so only a break leaves the loop.
        Label exit = isConstantTrue ? null : condition.getFalseLabel(emitter);
        loop.emitIterationCounterIncrement();
        body.emit(emitter);
        emitter.emitJump(body.getLoc(), Opcodes.GOTO, start);
        if (exit != null) {
            emitter.emit(exit);
        }
        // Popped only after the exit label, so the loop stays on top of the stack for the whole
        // body.
        emitter.getLoopStack().pop();
        loop.emitZeroIterationCounter();
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        // A loop with a tested condition can always end when the test is false. A while(true) loop
        // ends normally only if its body holds a break; hasJump finds one nested inside try
        // blocks, type when blocks and other statements that pass the search down.
        return !isConstantTrue || body.hasJump(BreakStatement.class);
    }
}
