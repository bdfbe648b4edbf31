package apex.jorje.lsp.impl.document;

/**
 * Thrown when a line, column or offset lies outside a document's text.
 */
public class BadLocationException extends Exception {

    /**
     * Checked, so every caller of a position lookup has to handle it.
     */
    public BadLocationException() {
        super();
    }

    public BadLocationException(String message) {
        super(message);
    }
}
