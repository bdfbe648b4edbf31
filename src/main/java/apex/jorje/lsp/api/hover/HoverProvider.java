package apex.jorje.lsp.api.hover;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.TextDocumentPositionParams;

/**
 * Describes the symbol at a position.
 */
public interface HoverProvider {

    /**
     * The position's line and character are 0-based, as in the protocol.
     */
    Hover provideHover(TextDocumentPositionParams params);
}
