package apex.jorje.lsp.impl.utils;

/**
 * Carries the stack of a deadlocked thread into a telemetry record.
 */
public class DeadlockDetectionException extends RuntimeException {

    public DeadlockDetectionException() {
        // The message is fixed; the stack trace is what the record carries.
        super("Deadlocked thread detected");
    }
}
