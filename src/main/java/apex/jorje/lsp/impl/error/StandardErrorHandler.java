/*
 * Reports an error message by logging it as a warning and, when a client is given, sending it as
 * an error-type window message.
 */
package apex.jorje.lsp.impl.error;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.error.ErrorHandler;

import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the error and shows it on the client with window/showMessage.
 */
public class StandardErrorHandler implements ErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(StandardErrorHandler.class);

    @Override
    public void showError(ExtendedLanguageClient client, String message) {
        logger.warn(message);
        // With a null client the message is only logged.
        if (client != null) {
            client.showMessage(new MessageParams(MessageType.Error, message));
        }
    }
}
