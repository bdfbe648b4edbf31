/*
 * Classifies text as code, string literal, line comment or block comment with one left-to-right
 * scan that the instance check and both static helpers share. analyze() must run before
 * isStringLiteral(); it turns the held position into an offset and asks the scan for the state at
 * that offset. codeOnly() runs the same scan over the whole text with a buffer to overwrite, so
 * callers can search code without matching literals or comments.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.document.BadLocationException;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.eclipse.lsp4j.Position;

/**
 * Tells whether the position is inside a single-quoted string literal, where no completion applies.
 */
public class StringCompletionActivationStrategy {

    /**
     * What the text at an offset belongs to.
     */
    public enum LexicalState {
        CODE, STRING, LINE_COMMENT, BLOCK_COMMENT
    }

    private final Document document;
    private final Position position;
    /**
     * Result of the last analyze(); false until analyze() has run.
     */
    private boolean stringLiteral;

    @Inject
    public StringCompletionActivationStrategy(@Assisted Document document, @Assisted Position position) {
        this.document = document;
        this.position = position;
    }

    public void analyze() throws BadLocationException {
        // A position outside the text throws before any scan and leaves the previous result
        // unchanged.
        stringLiteral = lexicalState(document.getSource(), offset(document, position)) == LexicalState.STRING;
    }

    public boolean isStringLiteral() {
        return stringLiteral;
    }

    /**
     * The offset of the position, checked against the text.
     */
    public static int offset(Document document, Position position) throws BadLocationException {
        // Line start plus column; e.g., a line starting at offset 30 with character 4 gives 34. An
        // offset equal to the text length is accepted and points just after the last character.
        int offset = document.getLineOffset(position.getLine()) + position.getCharacter();
        // A negative column is rejected, but a column past the end of its own line passes as long
        // as the sum stays within the text.
        if (position.getCharacter() < 0 || offset > document.getSource().length()) {
            throw new BadLocationException(String.format("Position %d:%d is outside %s",
                position.getLine(), position.getCharacter(), document.getUri()));
        }
        return offset;
    }

    /**
     * Scans the text up to the offset: strings with backslash escapes, line and block comments.
     */
    public static LexicalState lexicalState(String source, int offset) {
        return scan(source, offset, null);
    }

    /**
     * The text with its string literals and comments blanked, so that offsets stay the same.
     */
    public static String codeOnly(String source) {
        char[] code = source.toCharArray();
        // The state returned at the end is ignored here; only the blanking matters.
        scan(source, source.length(), code);
        return new String(code);
    }

    /**
     * Returns the state in force just before offset. When blanked is non-null, each character that
     * opens, lies inside or closes a string or comment becomes a space, except whitespace, which
     * is kept so line breaks and offsets survive.
     */
    private static LexicalState scan(String source, int offset, char[] blanked) {
        LexicalState state = LexicalState.CODE;
        for (int i = 0; i < offset; i++) {
            char c = source.charAt(i);
            // The lookahead stops at offset, so a "//" split by the offset is not seen as a
            // comment; 0 means there is no next character.
            char next = i + 1 < offset ? source.charAt(i + 1) : 0;
            // from marks where this step began, because i may skip one character ahead below and
            // both characters must be blanked.
            int from = i;
            // Computed before the switch, so closing quotes and comment endings are blanked along
            // with the body.
            boolean blank = state != LexicalState.CODE;
            switch (state) {
                case CODE:
                    if (c == '\'') {
                        state = LexicalState.STRING;
                        blank = true;
                    } else if (c == '/' && next == '/') {
                        state = LexicalState.LINE_COMMENT;
                        blank = true;
                        // Skips the second slash so it is not read again as code.
                        i++;
                    } else if (c == '/' && next == '*') {
                        state = LexicalState.BLOCK_COMMENT;
                        blank = true;
                        i++;
                    }
                    break;
                case STRING:
                    // A backslash skips the next character, so in 'it\'s' the escaped quote does
                    // not end the string.
                    if (c == '\\') {
                        i++;
                    } else if (c == '\'' || c == '\n' || c == '\r') {
                        state = LexicalState.CODE;
                    }
                    break;
                case LINE_COMMENT:
                    if (c == '\n' || c == '\r') {
                        state = LexicalState.CODE;
                    }
                    break;
                case BLOCK_COMMENT:
                    if (c == '*' && next == '/') {
                        state = LexicalState.CODE;
                        i++;
                    }
                    break;
                default:
                    break;
            }
            if (blanked != null && blank) {
                // The length guard matters when a string ends in a backslash at the very end of
                // the text: the skip then pushes i one past the last index.
                for (int j = from; j <= i && j < blanked.length; j++) {
                    blanked[j] = Character.isWhitespace(source.charAt(j)) ? source.charAt(j) : ' ';
                }
            }
        }
        return state;
    }
}
