/*
 * Declares the server's handlers for the two workspace notifications: configuration changes and
 * watched-file changes.
 */
package apex.jorje.lsp.api.workspace;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;

/**
 * Reacts to workspace notifications.
 */
public interface WorkspaceChangeListener {

    void didChangeConfiguration(DidChangeConfigurationParams params);

    void didChangeWatchedFiles(DidChangeWatchedFilesParams params);
}
