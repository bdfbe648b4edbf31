package apex.jorje.services.exception;

/**
 * A problem of the compiler itself, not of the user's source. It is recorded rather than thrown.
 */
public class InternalException extends RuntimeException {
    private InternalException(String title, String message) {
        // The message reads "title: message"; for example, title Parser and message bad state give
        // "Parser: bad state".
        super(title + ": " + message);
    }

    public static InternalException create(String title, String message) {
        return new InternalException(title, message);
    }
}
