package apex.jorje.lsp.api.references;

import java.util.List;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;

/**
 * Finds the places that refer to the symbol at a position.
 */
public interface ReferenceStrategy {

    /**
     * Returned locations use the protocol's 0-based lines and characters.
     */
    List<? extends Location> provideReferences(TextDocumentPositionParams params);
}
