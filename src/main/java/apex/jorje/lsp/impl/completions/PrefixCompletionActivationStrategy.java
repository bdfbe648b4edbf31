package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.completions.StringCompletionActivationStrategy.LexicalState;
import apex.jorje.lsp.impl.document.BadLocationException;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Optional;

import org.eclipse.lsp4j.Position;

/**
 * Reads the dotted chain of names typed before the position: "sys", "Trigger.is", "System.Database.".
 */
public class PrefixCompletionActivationStrategy {

    private final Document document;
    private final Position position;

    @Inject
    public PrefixCompletionActivationStrategy(@Assisted Document document, @Assisted Position position) {
        this.document = document;
        this.position = position;
    }

    /**
     * True when the name being typed is not qualified by a dot, so unqualified names fit there.
     */
    public boolean shouldSuggestTopLevel() {
        try {
            // An empty prefix counts as top level. A missing prefix or a bad position gives false.
            return getCompletionPrefix().map(prefix -> prefix.indexOf('.') < 0).orElse(false);
        } catch (BadLocationException e) {
            return false;
        }
    }

    /**
     * The chain before the position, possibly empty; none inside a string or a comment, after a
     * number, or when the chain follows an expression such as a call ("foo().").
     */
    public Optional<String> getCompletionPrefix() throws BadLocationException {
        String source = document.getSource();
        int offset = StringCompletionActivationStrategy.offset(document, position);
        int start = offset;
        // Walks back over letters, digits, underscores and dots, stopping at the start of the
        // text. For example, "x = System.Da|" yields "System.Da".
        while (start > 0 && isChainPart(source.charAt(start - 1))) {
            start--;
        }
        String prefix = source.substring(start, offset);
        // A leading dot means the chain continues an expression such as "foo()." or "a[0].". A
        // leading digit means a number such as "1.5". The lexical state is taken at the chain's
        // start, so a chain inside a comment or string gives none.
        if (prefix.startsWith(".") || (!prefix.isEmpty() && Character.isDigit(prefix.charAt(0)))
            || StringCompletionActivationStrategy.lexicalState(source, start) != LexicalState.CODE) {
            return Optional.empty();
        }
        return Optional.of(prefix);
    }

    private static boolean isChainPart(char c) {
        // isLetterOrDigit also accepts non-ASCII letters and digits.
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }
}
