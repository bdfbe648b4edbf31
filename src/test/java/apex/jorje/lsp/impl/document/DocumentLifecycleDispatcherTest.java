/*
 * Checks that the dispatcher updates the shared document store before it passes open, change and
 * close events to the handlers in the multibound handler set. A Guice injector binds the store,
 * binds the dispatcher as the single DocumentLifecycleHandler, and adds a RecordingHandler to the
 * handler set. During each callback the recorder reads the store and appends what it finds to a
 * static list. The test asserts the store's final state and the exact sequence of snapshots. If
 * handlers ran before the store was updated, the change snapshot would still show the old text and
 * version, and the close snapshot would show a document instead of none.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;

public class DocumentLifecycleDispatcherTest {

    private static final String URI_A = "file:///nowhere/classes/A.cls";

    /** Records the text each handler sees in the store when it is called. */
    static class RecordingHandler implements DocumentLifecycleHandler {
        /**
         * Static, so the test can read what the Guice-created instance recorded without looking
         * that instance up. Because a static list outlives any single test, the test clears it
         * before dispatching.
         */
        static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        /**
         * The store that the handler reads. Its state depends on how far the dispatcher has gone
         * when the handler is called.
         */
        private final ApexDocumentService documentService;

        @com.google.inject.Inject
        RecordingHandler(ApexDocumentService documentService) {
            this.documentService = documentService;
        }

        private void record(String event) {
            // Always looks up URI_A, whatever the params carry. An entry reads
            // "event:source@version", for example "open:class A {}@1". It reads "event:none" once
            // the store has no document for that URI.
            seen.add(event + ":" + documentService.retrieve(URI.create(URI_A))
                .map(d -> d.getSource() + "@" + d.getVersion()).orElse("none"));
        }

        @Override public void handleDidOpen(DidOpenTextDocumentParams params) { record("open"); }
        @Override public void handleDidChange(DidChangeTextDocumentParams params) { record("change"); }
        @Override public void handleDidClose(DidCloseTextDocumentParams params) { record("close"); }
        @Override public void handleDidSave(DidSaveTextDocumentParams params) { record("save"); }
    }

    @Test
    public void fullTextChangeReplacesStoredTextAndVersionBeforeHandlersRun() {
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ServerSetup.class).toInstance(new ServerSetup());
                bind(ApexDocumentService.class).to(StandardApexDocumentService.class);
                // Injecting DocumentLifecycleHandler gives the dispatcher, while the recorder is
                // reachable only through the multibound set. So each event reaches the recorder
                // only by way of the dispatcher.
                bind(DocumentLifecycleHandler.class).to(DocumentLifecycleDispatcher.class);
                Multibinder.newSetBinder(binder(), DocumentLifecycleHandler.class).addBinding().to(RecordingHandler.class);
            }
        });
        // Clears entries left by any earlier run in the same JVM, so that contains() sees only
        // this test's three calls.
        RecordingHandler.seen.clear();
        DocumentLifecycleHandler dispatcher = injector.getInstance(DocumentLifecycleHandler.class);
        ApexDocumentService store = injector.getInstance(ApexDocumentService.class);

        dispatcher.handleDidOpen(new DidOpenTextDocumentParams(new TextDocumentItem(URI_A, "apex", 1, "class A {}")));
        // A content change with only text and no range replaces the whole document. It also
        // carries the new version, 2.
        dispatcher.handleDidChange(new DidChangeTextDocumentParams(
            new VersionedTextDocumentIdentifier(URI_A, 2),
            Collections.singletonList(new TextDocumentContentChangeEvent("class A {\n  void m() {}\n}"))));

        Document doc = store.retrieve(URI.create(URI_A)).get();
        assertThat(doc.getSource(), is("class A {\n  void m() {}\n}"));
        assertThat(doc.getVersion(), is(2));

        dispatcher.handleDidClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(URI_A)));
        assertThat(store.retrieve(URI.create(URI_A)).isPresent(), is(false));
        // contains() checks both the count and the order. The change entry proves the recorder saw
        // the replaced text at version 2, and "close:none" proves the document was removed before
        // the handlers ran.
        assertThat(RecordingHandler.seen, contains(
            "open:class A {}@1",
            "change:class A {\n  void m() {}\n}@2",
            "close:none"));
    }
}
