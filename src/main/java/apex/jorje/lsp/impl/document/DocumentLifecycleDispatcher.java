/*
 * Sits in front of the injected lifecycle handlers and keeps the document store in step with the
 * editor: open stores the sent text and version, change rebuilds the text by applying each content
 * change to the stored text, close removes the entry and save leaves it alone. Only after the
 * store is updated does dispatch call the same method on every handler, so the handlers read the
 * new text. Ranged changes are placed through a StandardDocument built on the current text.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;

import com.google.inject.Inject;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the document store first, then passes each notification to every handler of the set in
 * its order. A failing handler is logged and reported; the others still run.
 */
public class DocumentLifecycleDispatcher implements DocumentLifecycleHandler {

    private static final Logger logger = LoggerFactory.getLogger(DocumentLifecycleDispatcher.class);

    private final ApexDocumentService documentService;
    private final Set<DocumentLifecycleHandler> handlers;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public DocumentLifecycleDispatcher(ApexDocumentService documentService, Set<DocumentLifecycleHandler> handlers) {
        this.documentService = documentService;
        this.handlers = handlers;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public void handleDidOpen(DidOpenTextDocumentParams params) {
        URI uri = URI.create(params.getTextDocument().getUri());
        // The client's text and version become the stored document for the URI.
        documentService.store(uri, params.getTextDocument().getText(), params.getTextDocument().getVersion());
        dispatch("handleDidOpen", handler -> handler.handleDidOpen(params));
    }

    @Override
    public void handleDidChange(DidChangeTextDocumentParams params) {
        URI uri = URI.create(params.getTextDocument().getUri());
        Optional<Document> current = documentService.retrieve(uri);
        // With nothing stored for the URI the changes are applied to an empty text.
        String text = current.map(Document::getSource).orElse("");
        // Changes are applied in the order sent, each to the text the previous one produced.
        for (TextDocumentContentChangeEvent change : params.getContentChanges()) {
            text = apply(uri, text, change);
        }
        // The new version is stored even when some changes were skipped as out of range.
        documentService.store(uri, text, params.getTextDocument().getVersion());
        dispatch("handleDidChange", handler -> handler.handleDidChange(params));
    }

    @Override
    public void handleDidClose(DidCloseTextDocumentParams params) {
        // Later retrieves read the file from disk again.
        documentService.remove(URI.create(params.getTextDocument().getUri()));
        dispatch("handleDidClose", handler -> handler.handleDidClose(params));
    }

    @Override
    public void handleDidSave(DidSaveTextDocumentParams params) {
        // Save leaves the store unchanged and only notifies the handlers.
        dispatch("handleDidSave", handler -> handler.handleDidSave(params));
    }

    /**
     * A change without a range replaces the whole text (the server asks for full sync); a ranged
     * change replaces that range.
     */
    private static String apply(URI uri, String text, TextDocumentContentChangeEvent change) {
        Range range = change.getRange();
        if (range == null) {
            return change.getText();
        }
        try {
            // A fresh document is built for each ranged change, so its line offsets reflect the
            // changes already applied.
            Document document = StandardDocument.create(uri, text);
            int start = document.getLineOffset(range.getStart().getLine()) + range.getStart().getCharacter();
            int end = document.getLineOffset(range.getEnd().getLine()) + range.getEnd().getCharacter();
            // The end is clamped to the text length; a start beyond the text throws
            // IndexOutOfBoundsException and the change is skipped.
            return text.substring(0, start) + change.getText() + text.substring(Math.min(end, text.length()));
        } catch (BadLocationException | IndexOutOfBoundsException e) {
            // A change that cannot be placed leaves the text as it was; later changes still apply
            // to it.
            logger.warn("Ignoring a change outside {}", uri, e);
            return text;
        }
    }

    private void dispatch(String event, Consumer<DocumentLifecycleHandler> call) {
        for (DocumentLifecycleHandler handler : handlers) {
            // Each handler has its own try, so one handler's failure does not stop the ones after
            // it.
            try {
                call.accept(handler);
            } catch (RuntimeException e) {
                // The message names the event and the failing handler's class.
                String errorTitle = String.format("%s failed in %s", event, handler.getClass().getSimpleName());
                logger.error(errorTitle, e);
                TelemetryData telemetryData = new TelemetryData(DocumentLifecycleDispatcher.class.getSimpleName());
                telemetryData.addError(errorTitle, e);
                telemetryHandler.send(telemetryData);
            }
        }
    }
}
