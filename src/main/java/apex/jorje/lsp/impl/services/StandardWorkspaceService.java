/*
 * Handles LSP workspace notifications for configuration and watched-file changes by logging each
 * one and forwarding its params unchanged to the injected WorkspaceChangeListenerDispatcher, while
 * workspace symbol search returns null.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.WorkspaceChangeListenerDispatcher;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StandardWorkspaceService implements WorkspaceService {

  private static final Logger logger = LoggerFactory.getLogger(StandardWorkspaceService.class);
  private final WorkspaceChangeListenerDispatcher dispatcher;

  /**
   * The ServerSetup provider is accepted but never stored or called; only the dispatcher is kept.
   */
  @Inject
  public StandardWorkspaceService(
      WorkspaceChangeListenerDispatcher dispatcher, Provider<ServerSetup> serverSetupProvider) {
    this.dispatcher = dispatcher;
  }

  @Override
  public CompletableFuture<
          Either<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>>>
      symbol(WorkspaceSymbolParams workspaceSymbolParams) {
    return null;
  }

  @Override
  public void didChangeConfiguration(DidChangeConfigurationParams params) {
    logger.info("Workspace configuration changed");
    // Forwarding is synchronous, so whatever the dispatcher does runs before this notification
    // handler returns.
    dispatcher.didChangeConfiguration(params);
  }

  @Override
  public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
    logger.info("Workspace watched files changed");
    dispatcher.didChangeWatchedFiles(params);
  }
}
