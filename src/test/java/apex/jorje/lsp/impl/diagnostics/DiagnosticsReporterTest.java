/*
 * Drives DiagnosticsReporter through DocumentLifecycleDispatcher the way an editor would: open a
 * broken class, replace it with a fixed one, break it again, then close it. The Guice module
 * registers DiagnosticsReporter as the only lifecycle handler in the multibound set. It also gives
 * ServerSetup a RecordingClient, so each publishDiagnostics call lands in client.published in
 * arrival order. The test reads that list by index and expects one publication per lifecycle
 * event, in the order the events were sent.
 */
package apex.jorje.lsp.impl.diagnostics;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.DocumentLifecycleDispatcher;
import apex.jorje.lsp.impl.services.StandardCompilerService;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;
import apex.jorje.semantic.common.TestSymbolProvider;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;

/**
 * The diagnostics a client receives for a document while it is edited: one located error per
 * mistake, none once it is fixed, none after it is closed.
 */
public class DiagnosticsReporterTest {
    private static final String URI = "file:///workspace/force-app/main/default/classes/A.cls";
    private static final String BROKEN = "public class A {\n"
        + "    void m() {\n"
        + "        Integer i = 'text';\n"
        + "        Foo f;\n"
        + "    }\n"
        + "}";
    private static final String FIXED = "public class A {\n"
        + "    void m() {\n"
        + "        Integer i = 1;\n"
        + "    }\n"
        + "}";

    /** The compiler's test tables stand in for the index. */
    static class TableSymbolProvider extends TestSymbolProvider implements CachingSymbolProvider {
        @Override
        public void invalidate(String lowerCaseApexName) {
        }

        @Override
        public void invalidateAll() {
        }
    }

    /**
     * Records only diagnostics. Every other client callback does nothing, and message requests
     * complete at once with no chosen action.
     */
    static class RecordingClient implements ExtendedLanguageClient {
        /**
         * Keeps every publication in arrival order, since the test tells them apart only by index.
         */
        final List<PublishDiagnosticsParams> published = Collections.synchronizedList(new ArrayList<>());

        @Override public void publishDiagnostics(PublishDiagnosticsParams diagnostics) { published.add(diagnostics); }
        @Override public void telemetryEvent(Object object) { }
        @Override public void showMessage(MessageParams messageParams) { }
        @Override public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
            return CompletableFuture.completedFuture(null);
        }
        @Override public void logMessage(MessageParams message) { }
        @Override public void doneIndexing() { }
    }

    @Test
    public void errorsArePublishedWithTheirRangesAndClearedOnceFixedAndClosed() {
        RecordingClient client = new RecordingClient();
        ServerSetup serverSetup = new ServerSetup();
        // The client must be set before the injector is built, because the ServerSetup instance
        // bound below is the one holding it.
        serverSetup.setLanguageClient(client);
        DocumentLifecycleHandler dispatcher = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ServerSetup.class).toInstance(serverSetup);
                bind(ApexDocumentService.class).to(StandardApexDocumentService.class);
                bind(ApexCompilerService.class).to(StandardCompilerService.class).in(Singleton.class);
                bind(CachingSymbolProvider.class).to(TableSymbolProvider.class).in(Singleton.class);
                // Adds DiagnosticsReporter to the multibound set of lifecycle handlers; it is that
                // set's only member in this injector.
                Multibinder.newSetBinder(binder(), DocumentLifecycleHandler.class).addBinding().to(DiagnosticsReporter.class);
            }
        }).getInstance(DocumentLifecycleDispatcher.class);

        dispatcher.handleDidOpen(new DidOpenTextDocumentParams(new TextDocumentItem(URI, "apex", 1, BROKEN)));
        // contains checks order as well as content, so the errors come in source order. 2:16-2:17
        // is the variable i that receives the string, and 3:8-3:11 is the name Foo.
        assertThat(describe(client.published.get(0)), contains(
            "2:16-2:17 Illegal assignment from String to Integer",
            "3:8-3:11 Invalid type: Foo"));

        // A change event with no range carries the whole new text, so version 2 replaces the
        // document with FIXED, and the second publication has no diagnostics.
        dispatcher.handleDidChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(URI, 2),
            List.of(new TextDocumentContentChangeEvent(FIXED))));
        assertThat(client.published.get(1).getDiagnostics(), empty());

        dispatcher.handleDidChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(URI, 3),
            List.of(new TextDocumentContentChangeEvent(BROKEN))));
        // The third publication, for version 3, brings back both errors. The fourth, sent on
        // close, clears them even though the text is still broken.
        dispatcher.handleDidClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(URI)));
        assertThat(client.published.get(2).getDiagnostics().size(), is(2));
        assertThat(client.published.get(3).getDiagnostics(), empty());
    }

    private static List<String> describe(PublishDiagnosticsParams params) {
        // Renders each diagnostic as startLine:startChar-endLine:endChar followed by its message,
        // with all positions zero-based.
        return params.getDiagnostics().stream()
            .map(d -> d.getRange().getStart().getLine() + ":" + d.getRange().getStart().getCharacter() + "-"
                + d.getRange().getEnd().getLine() + ":" + d.getRange().getEnd().getCharacter() + " "
                + d.getMessage())
            .collect(Collectors.toList());
    }
}
