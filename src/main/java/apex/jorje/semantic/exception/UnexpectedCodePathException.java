package apex.jorje.semantic.exception;

/**
 * Thrown from a branch that cannot be reached, such as a switch over every constant of an enum.
 */
public class UnexpectedCodePathException extends RuntimeException {
    /**
     * Carries no message; the stack trace alone locates the branch.
     */
    public UnexpectedCodePathException() {
    }

    public UnexpectedCodePathException(String message) {
        super(message);
    }
}
