/*
 * Declares one callback for each editor notification on a text document (open, change, close,
 * save). Each takes the matching LSP parameter object and returns nothing.
 */
package apex.jorje.lsp.api.document;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;

/**
 * Reacts to the editor opening, changing, closing and saving a document.
 */
public interface DocumentLifecycleHandler {

    void handleDidOpen(DidOpenTextDocumentParams params);

    void handleDidChange(DidChangeTextDocumentParams params);

    void handleDidClose(DidCloseTextDocumentParams params);

    void handleDidSave(DidSaveTextDocumentParams params);
}
