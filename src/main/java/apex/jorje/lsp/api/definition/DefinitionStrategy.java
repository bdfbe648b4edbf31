package apex.jorje.lsp.api.definition;

import java.util.List;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;

/**
 * Finds where the symbol at a position is declared.
 */
public interface DefinitionStrategy {

    /**
     * The result is a list, so one position can resolve to several declarations, or to none.
     */
    List<? extends Location> provideDefinition(TextDocumentPositionParams params);
}
