package apex.jorje.services.exception;

/**
 * Wraps a checked exception that the caller cannot handle.
 */
public class UnhandledException extends RuntimeException {
    /**
     * Keeps the checked exception as the cause, so its stack trace is not lost.
     */
    public UnhandledException(String message, Throwable cause) {
        super(message, cause);
    }
}
