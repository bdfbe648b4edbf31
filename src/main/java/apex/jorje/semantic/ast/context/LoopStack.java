package apex.jorje.semantic.ast.context;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;

import com.google.common.base.Preconditions;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The loops being emitted, innermost on top, so break and continue find their labels.
 */
public class LoopStack {
    private final Deque<LoopContext> loops = new ArrayDeque<>();

    public void push(LoopContext loop) {
        loops.push(loop);
    }

    /** Pops the innermost loop and places its break label, where the loop's exit code begins. */
    public LoopContext pop() {
        LoopContext loop = loops.pop();
        // Placing the break label here means pop must follow the loop's back jump directly:
        // anything emitted before pop is still inside the loop, and break skips it.
        loop.emitter.emit(loop.breakLabel);
        return loop;
    }

    /** The innermost loop, which break and continue leave. */
    public LoopContext peek() {
        // A break or continue with no loop open fails here with IllegalStateException, not with a
        // bare null.
        Preconditions.checkState(!loops.isEmpty(), "no loop is being emitted");
        return loops.peek();
    }

    boolean isEmpty() {
        return loops.isEmpty();
    }

    void clear() {
        loops.clear();
    }

    /**
     * The emit state of one loop: its iteration counter local, its break and continue labels and
     * the try/finally depth at its start.
     */
    public static class LoopContext {
        private final Emitter emitter;
        private final Location bodyLoc;
        private final Location loopLoc;
        private final Label continueLabel = new Label();
        private final Label breakLabel = new Label();
        /**
         * -1 means no counter was allocated; increment and zero refuse to run until
         * emitIterationCounter has.
         */
        private int counterSlot = -1;
        private int tryStackSize;

        public LoopContext(Emitter emitter, Location bodyLoc, Location loopLoc) {
            this.emitter = emitter;
            this.bodyLoc = bodyLoc;
            this.loopLoc = loopLoc;
        }

        /** Allocates the iteration counter and sets it to zero. */
        public void emitIterationCounter() {
            // Takes a fresh local slot in the method currently on top of the method stack.
            counterSlot = emitter.getMethodStack().peek().getLocalVariables().add();
            emitZeroIterationCounter();
        }

        /** Counts one pass of the loop. */
        public void emitIterationCounterIncrement() {
            Preconditions.checkState(counterSlot >= 0, "no iteration counter");
            emitter.emitVar(bodyLoc, Opcodes.ILOAD, counterSlot);
            emitter.push(bodyLoc, 1);
            emitter.emit(bodyLoc, Opcodes.IADD);
            emitter.emitVar(bodyLoc, Opcodes.ISTORE, counterSlot);
        }

        public void emitZeroIterationCounter() {
            Preconditions.checkState(counterSlot >= 0, "no iteration counter");
            emitter.push(loopLoc, 0);
            // Only the push carries the loop's location; the store carries none.
            emitter.emitVar(Locations.NONE, Opcodes.ISTORE, counterSlot);
        }

        /** Places the label that continue jumps to. */
        public void emitContinueLabel() {
            emitter.emit(continueLabel);
        }

        /** Records the try/finally depth, so break and continue replay only the inner finally bodies. */
        public void setTryStackSize() {
            // Must run when the loop starts, before its body opens any try; left unset, the depth
            // stays 0.
            tryStackSize = emitter.getTryCatchFinallyStack().size();
        }

        /** Runs the finally bodies opened inside the loop, then jumps past the loop. */
        public void emitBreak(Location loc) {
            // The finally bodies go before the jump so they run on the way out; after the GOTO
            // they would be unreachable.
            emitter.getTryCatchFinallyStack().emitFinallyBlocks(tryStackSize);
            emitter.emitJump(loc, Opcodes.GOTO, breakLabel);
        }

        /** Runs the finally bodies opened inside the loop, then jumps to the next pass. */
        public void emitContinue(Location loc) {
            emitter.getTryCatchFinallyStack().emitFinallyBlocks(tryStackSize);
            emitter.emitJump(loc, Opcodes.GOTO, continueLabel);
        }
    }
}
