package apex.jorje.lsp.api.completions;

import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;

/**
 * Offers completion items for a position in a document; an unknown document yields no items.
 */
public interface CompletionStrategy {

    /**
     * The position is a zero-based line and character, as in the LSP.
     */
    List<CompletionItem> provideCompletions(TextDocumentPositionParams params);
}
