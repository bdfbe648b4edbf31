/*
 * Represents a try statement with its catches and an optional finally. Validation checks the parts
 * in source order and marks the statement invalid if any part is invalid. Emission brackets the
 * try body with start and stop labels and registers one handler per catch over that range. When a
 * finally exists, its emit callback is pushed on the emitter's try-catch-finally stack before the
 * try body is emitted, and endBlock and pop must follow the last catch to close that entry.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Optional;

/**
 * A try block with its catch blocks and an optional finally block.
 */
public class TryCatchFinallyBlockStatement extends Statement {
    private final BlockStatement tryBlock;
    private final List<CatchBlockStatement> catchBlocks;
    private final Optional<BlockStatement> finallyBlock;
    private final Location loc;

    public TryCatchFinallyBlockStatement(AstNode definingNode, Stmnt.TryCatchFinallyBlock stmnt) {
        super(definingNode);
        // A null parsed try body becomes an empty Optional, so the builder never receives a null.
        this.tryBlock = BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(stmnt.tryBlock)).build();
        this.catchBlocks = stmnt.catchBlocks.stream()
                .map(catchBlock -> new CatchBlockStatement(this, catchBlock))
                .collect(ImmutableList.toImmutableList());
        this.finallyBlock = stmnt.finallyBlock.map(x ->
                BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(x.stmnt)).build());
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                tryBlock.traverse(visitor, scope);
                catchBlocks.forEach(catchBlock -> catchBlock.traverse(visitor, scope));
                finallyBlock.ifPresent(block -> block.traverse(visitor, scope));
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
            tryBlock.validate(symbols, scope);
            catchBlocks.forEach(catchBlock -> catchBlock.validate(symbols, scope));
            finallyBlock.ifPresent(block -> block.validate(symbols, scope));
            // Every part is validated before this check, so each part reports its own errors.
            // Because && binds tighter than ||, the finally is tested only when it is present.
            if (scope.getErrors().isInvalid(tryBlock) || scope.getErrors().isInvalid(catchBlocks)
                    || finallyBlock.isPresent() && scope.getErrors().isInvalid(finallyBlock.get())) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        Emitter.TryCatchFinallyStack tries = emitter.getTryCatchFinallyStack();
        // The finally covers the try and the catches, and runs on every way out of them.
        finallyBlock.ifPresent(block -> {
            tries.push(block::emit);
            tries.startTryBlock();
        });
        // Only the try body lies between start and stop, so an exception thrown inside a catch
        // body is not handled by a sibling catch.
        Label start = new Label();
        Label stop = new Label();
        emitter.emit(start);
        tryBlock.emitNonEmpty(emitter);
        emitter.emit(stop);
        if (!catchBlocks.isEmpty()) {
            Label end = new Label();
            // A try body that ends normally jumps past all the handlers.
            emitter.emitJump(loc, Opcodes.GOTO, end);
            for (CatchBlockStatement catchBlock : catchBlocks) {
                Label handler = new Label();
                emitter.emit(handler);
                // Every handler shares the same range and names the erased type of its catch
                // variable. The JVM picks the first matching entry in registration order, which is
                // source order, so with a catch for a subtype followed by one for its supertype,
                // the subtype catch wins.
                emitter.getMethodStack().peek().getMethodVisitor().visitTryCatchBlock(start, stop, handler,
                        TypeEraser.eraseBytecodeName(catchBlock.getVariable().getType()));
                catchBlock.emit(emitter);
                // Without this jump, a catch that ends normally would fall into the next handler's
                // code.
                emitter.emitJump(catchBlock.getLoc(), Opcodes.GOTO, end);
            }
            emitter.emit(end);
        }
        if (finallyBlock.isPresent()) {
            tries.endBlock();
            tries.pop(Emit.NOOP);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * As in Java: the try or one of the catches must complete, and so must the finally block.
     */
    @Override
    public boolean canCompleteNormally() {
        // For example, a try that ends in return plus a catch that falls through gives
        // bodyCompletes true; if the finally always throws, the result is still false.
        boolean bodyCompletes = tryBlock.canCompleteNormally()
                || catchBlocks.stream().anyMatch(Statement::canCompleteNormally);
        return bodyCompletes && (!finallyBlock.isPresent() || finallyBlock.get().canCompleteNormally());
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        // A jump in any part counts, which lets an enclosing while(true) loop find a break nested
        // inside this statement.
        return tryBlock.hasJump(jumpType)
                || catchBlocks.stream().anyMatch(catchBlock -> catchBlock.hasJump(jumpType))
                || finallyBlock.isPresent() && finallyBlock.get().hasJump(jumpType);
    }
}
