package apex.jorje.lsp.api.client;

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * The client as seen by the server: the standard client calls plus the notifications only this
 * server sends.
 */
public interface ExtendedLanguageClient extends LanguageClient {

    /**
     * Sent once the indexer has finished scanning the workspace.
     */
    @JsonNotification("apex/doneIndexing")
    void doneIndexing();
}
