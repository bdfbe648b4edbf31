package apex.jorje.lsp.api.client;

/**
 * Implemented by a server that needs the remote client once the connection is made.
 */
public interface ExtendedLanguageClientAware {

    /**
     * Receives the client proxy through which the server sends notifications such as doneIndexing.
     */
    void connect(ExtendedLanguageClient client);
}
