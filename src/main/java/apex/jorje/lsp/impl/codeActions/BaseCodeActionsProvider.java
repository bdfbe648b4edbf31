/*
 * Shared base for code-action providers. The final provideCodeActions looks up the request's
 * document, asks the subclass for actions over the requested range and logs how long the whole
 * call took. If no document is stored for the URI, the result is an empty list. A
 * BadLocationException from the subclass is logged and sent as telemetry, and the result is also
 * empty. compileAndTraverse gives subclasses one call that compiles a document and walks its AST.
 */
package apex.jorje.lsp.impl.codeActions;

import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;

import com.google.common.base.Stopwatch;
import com.google.inject.Inject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCodeActionsProvider implements CodeActionsProvider {
	protected final VisitorFactory visitorFactory;
	protected final ApexDocumentService docService;
	protected final ApexCompilerService compilerService;
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final TelemetryHandler telemetryHandler;

	@Inject
	public BaseCodeActionsProvider(
		final ApexCompilerService compilerService,
		final ApexDocumentService docService,
		final VisitorFactory visitorFactory
	) {
		this.compilerService = compilerService;
		this.docService = docService;
		this.visitorFactory = visitorFactory;
		// The telemetry handler comes from TelemetryFactory rather than from injection, so
		// subclasses do not pass it to the constructor.
		this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
	}

	@Override
	public final List<Either<Command, CodeAction>> provideCodeActions(
			final CodeActionParams codeActionParams,
			TelemetryData telemetryData) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		List<Either<Command, CodeAction>> codeActions = new ArrayList<>();
		// URI.create throws IllegalArgumentException for a malformed string. It is not caught
		// here, so it goes to the caller.
		URI docUri = URI.create(codeActionParams.getTextDocument().getUri());

		Optional<Document> optDoc = docService.retrieve(docUri);
		optDoc.ifPresent(doc -> {
			try {
				codeActions.addAll(getCodeActions(doc, codeActionParams.getRange(), telemetryData));
			} catch (BadLocationException ble) {
				final String ERROR_TITLE = "Encountered a bad location while getting code actions";
				logger.error(ERROR_TITLE, ble);
				// The error is added to the caller's telemetryData, so that object carries it
				// after this call returns.
				telemetryData.addError(ERROR_TITLE, ble);
				telemetryHandler.send(telemetryData);
			}
		});
		// The time is logged on every path, including a missing document and a caught exception.
		printTime(codeActionParams, stopwatch);
		return codeActions;
	}

	/**
	 * Compiles the document and walks the root of its compilation with the given visitor and
	 * scope. Subclasses read whatever the visitor gathered after this returns.
	 */
	protected final void compileAndTraverse(Document doc, AstVisitor visitor, Scope scope) {
		Compilation codeUnitNode = compilerService.compile(doc).getNode();
		codeUnitNode.traverse(visitor, scope);
	}

	/**
	 * Subclasses return the actions for the given range and may throw BadLocationException, which
	 * the final caller above catches.
	 */
	protected abstract List<Either<Command, CodeAction>> getCodeActions(
			final Document doc, final Range range, TelemetryData telemetryData) throws BadLocationException;

	/**
	 * Stops the stopwatch before reading it, so the time logged covers the work up to this call.
	 */
	private void printTime(@NonNull final CodeActionParams params, @NonNull final Stopwatch stopwatch) {
		stopwatch.stop();
		logger.info("CodeActions for {} took {} ms.", params.getTextDocument().getUri(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
	}
}
