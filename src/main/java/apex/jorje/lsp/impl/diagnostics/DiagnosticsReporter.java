/*
 * Handles document lifecycle notifications by compiling the current text and publishing its errors
 * to the language client. Open, change and save all go through report, which fetches the client
 * from ServerSetup on each call, retrieves the document, compiles it with ApexCompilerService and
 * maps each CompilationException to an error Diagnostic, sending the document version along. Close
 * publishes an empty list for the URI. Unchecked failures during a report are logged and sent as
 * telemetry instead of reaching the caller.
 */
package apex.jorje.lsp.impl.diagnostics;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.services.exception.CompilationException;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles a document after it is opened, changed or saved and publishes one error diagnostic per
 * compile error; a closed document's diagnostics are cleared. Nothing is sent before a client is
 * connected.
 */
@Singleton
public class DiagnosticsReporter implements DocumentLifecycleHandler {
    private static final Logger logger = LoggerFactory.getLogger(DiagnosticsReporter.class);
    /**
     * Set as the source of every diagnostic this class sends.
     */
    static final String SOURCE = "apex";

    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final Provider<ServerSetup> serverSetupProvider;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public DiagnosticsReporter(ApexDocumentService documentService, ApexCompilerService compilerService,
                               Provider<ServerSetup> serverSetupProvider) {
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.serverSetupProvider = serverSetupProvider;
        // The telemetry handler comes from TelemetryFactory rather than from injection.
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public void handleDidOpen(DidOpenTextDocumentParams params) {
        report(params.getTextDocument().getUri());
    }

    @Override
    public void handleDidChange(DidChangeTextDocumentParams params) {
        report(params.getTextDocument().getUri());
    }

    @Override
    public void handleDidClose(DidCloseTextDocumentParams params) {
        // An empty list replaces the client's diagnostics for the URI; with no client nothing is
        // sent.
        client().ifPresent(client ->
            client.publishDiagnostics(new PublishDiagnosticsParams(params.getTextDocument().getUri(), List.of())));
    }

    @Override
    public void handleDidSave(DidSaveTextDocumentParams params) {
        report(params.getTextDocument().getUri());
    }

    private void report(String uri) {
        Optional<ExtendedLanguageClient> client = client();
        // Checked before compiling, so no compile work is done while no client is connected.
        if (!client.isPresent()) {
            return;
        }
        try {
            Optional<Document> document = documentService.retrieve(URI.create(uri));
            // An unknown document publishes nothing, so any diagnostics the client already shows
            // for it stay.
            if (document.isPresent()) {
                Document doc = document.get();
                CodeUnit codeUnit = compilerService.compile(doc);
                List<Diagnostic> diagnostics = codeUnit.getErrors().get().stream()
                    .map(error -> toDiagnostic(doc, error))
                    .collect(Collectors.toList());
                // The version lets the client match the diagnostics to the text they were computed
                // for; an empty error list clears earlier diagnostics.
                client.get().publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics, doc.getVersion()));
            }
        } catch (RuntimeException e) {
            String errorTitle = "Unable to report diagnostics for " + uri;
            logger.error(errorTitle, e);
            TelemetryData telemetryData = new TelemetryData(DiagnosticsReporter.class.getSimpleName());
            telemetryData.addError(errorTitle, e);
            telemetryHandler.send(telemetryData);
        }
    }

    private static Diagnostic toDiagnostic(Document doc, CompilationException error) {
        Range range;
        try {
            // Converts the error's location against the document text; if that location falls
            // outside the text, the range is computed from the URI and location alone instead.
            range = Locations.Ranges.from(doc, error.getLoc());
        } catch (BadLocationException e) {
            range = Locations.from(doc.getUri(), error.getLoc()).getRange();
        }
        return new Diagnostic(range, error.getError(), DiagnosticSeverity.Error, SOURCE);
    }

    /**
     * Asks the provider on each call, so a client set on ServerSetup after this singleton was
     * built is still found; a null client becomes an empty Optional.
     */
    private Optional<ExtendedLanguageClient> client() {
        return Optional.ofNullable(serverSetupProvider.get().getLanguageClient());
    }
}
