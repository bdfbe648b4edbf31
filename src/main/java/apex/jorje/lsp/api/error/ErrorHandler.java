package apex.jorje.lsp.api.error;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;

/**
 * Shows an error to the user.
 */
public interface ErrorHandler {

    /**
     * @param client the client to show the message on; may be null before the connection is made
     */
    void showError(ExtendedLanguageClient client, String message);
}
