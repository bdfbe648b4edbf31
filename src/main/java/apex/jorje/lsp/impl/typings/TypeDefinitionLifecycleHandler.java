/*
 * Connects document and file-watch events to type-definition generation. A save, or a file created
 * or changed on disk, sends the affected URIs through generate, which keeps only .cls files and
 * hands them to Typings in one batch. Open, change, close and configuration events do nothing.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Set;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;

/**
 * Regenerates the type definitions of a class when it is saved, or created or changed on disk.
 */
@Singleton
public class TypeDefinitionLifecycleHandler implements DocumentLifecycleHandler, WorkspaceChangeListener {
    private final Typings typings;

    @Inject
    public TypeDefinitionLifecycleHandler(Typings typings) {
        this.typings = typings;
    }

    @Override
    public void handleDidOpen(DidOpenTextDocumentParams params) {
    }

    @Override
    public void handleDidChange(DidChangeTextDocumentParams params) {
    }

    @Override
    public void handleDidClose(DidCloseTextDocumentParams params) {
    }

    @Override
    public void handleDidSave(DidSaveTextDocumentParams params) {
        // Only the saved document's URI is passed on.
        generate(ImmutableSet.of(params.getTextDocument().getUri()));
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        // Deleted files are skipped. The remaining URIs are gathered into a set, so duplicate
        // events for one file produce a single entry.
        generate(params.getChanges().stream()
                .filter(event -> event.getType() != FileChangeType.Deleted)
                .map(FileEvent::getUri)
                .collect(ImmutableSet.toImmutableSet()));
    }

    private void generate(Set<String> uris) {
        // The extension check ignores case, matching the check in TypeDefinitionGenerator.
        final Set<URI> classUris = uris.stream()
                .filter(uri -> uri.toLowerCase().endsWith(".cls"))
                .map(URI::create)
                .collect(ImmutableSet.toImmutableSet());
        // Typings is not called when no class URI remains.
        if (!classUris.isEmpty()) {
            typings.generateTypeDefinitions(classUris);
        }
    }
}
