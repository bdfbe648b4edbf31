package apex.jorje.parser.impl;

import apex.jorje.data.errors.UserError;

import org.antlr.runtime.RecognitionException;

/**
 * A recognition error that already knows what to tell the user. Thrown from lexer and parser
 * actions, it is reported through {@code displayRecognitionError} with its error unchanged.
 */
public class CustomRecognitionException extends RecognitionException {
    private static final long serialVersionUID = 1L;

    private final UserError error;

    /**
     * No input stream is given, so index and line keep their defaults. displayRecognitionError
     * uses only the error's own location.
     */
    public CustomRecognitionException(UserError error) {
        this.error = error;
    }

    public UserError getError() {
        return error;
    }
}
