package apex.jorje.semantic.ast;

import apex.jorje.semantic.ast.context.Emitter;

/**
 * A deferred piece of bytecode, such as a finally body that is replayed on every exit of its try
 * block.
 */
@FunctionalInterface
public interface Emit {

    /** Emits nothing. */
    Emit NOOP = emitter -> {
    };

    /**
     * May run more than once for one piece of code, so each run has to emit the same instructions.
     */
    void emit(Emitter emitter);
}
