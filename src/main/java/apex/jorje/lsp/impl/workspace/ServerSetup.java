package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;

/**
 * The settings the client gives at initialize, and the client once the connection is made. Read
 * from request threads, the indexer and the service manager, so every field is volatile.
 */
public class ServerSetup {

    /**
     * Volatile makes each write visible, not the fields atomic together; a reader may see a new
     * root path with old flags.
     */
    private volatile String rootPath;
    private volatile boolean enableEmbeddedSoqlCompletion;
    private volatile boolean enableSynchronizedInitJobs;
    private volatile ExtendedLanguageClient languageClient;

    /**
     * Fields stay null or false until the client's settings are applied.
     */
    public ServerSetup() {
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public boolean isEnableEmbeddedSoqlCompletion() {
        return enableEmbeddedSoqlCompletion;
    }

    public void setEnableEmbeddedSoqlCompletion(boolean enableEmbeddedSoqlCompletion) {
        this.enableEmbeddedSoqlCompletion = enableEmbeddedSoqlCompletion;
    }

    public boolean isEnableSynchronizedInitJobs() {
        return enableSynchronizedInitJobs;
    }

    public void setEnableSynchronizedInitJobs(boolean enableSynchronizedInitJobs) {
        this.enableSynchronizedInitJobs = enableSynchronizedInitJobs;
    }

    /**
     * @return the client, or null before the connection is made
     */
    public ExtendedLanguageClient getLanguageClient() {
        return languageClient;
    }

    public void setLanguageClient(ExtendedLanguageClient languageClient) {
        this.languageClient = languageClient;
    }
}
