/*
 * Combines every bound CodeActionsProvider. Each provider is called in turn with the same params
 * and the caller's telemetry data, and its actions are added to one list in the set's iteration
 * order. A provider that throws any Exception is logged and reported, and the remaining providers
 * still run, so a failure loses only that provider's actions. The total time is logged for each
 * request.
 */
package apex.jorje.lsp.impl.codeActions;

import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeActionsProviderAggregator implements CodeActionsProvider {
	private static final Logger logger = LoggerFactory.getLogger(CodeActionsProviderAggregator.class);
	private final Set<CodeActionsProvider> codeActionsProviders;
	private final TelemetryHandler telemetryHandler;

	@Inject
	public CodeActionsProviderAggregator(final Set<CodeActionsProvider> codeActionsProviders) {
		this.codeActionsProviders = codeActionsProviders;
		// The handler comes from TelemetryFactory, not from injection.
		this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
	}

	@Override
	public List<Either<Command, CodeAction>> provideCodeActions(CodeActionParams params, TelemetryData telemetryData) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		final String TELEMETRY_TITLE = "CodeActionsProviderAggregator";
		// Kept apart from the caller's telemetryData. This same object receives every failure in
		// the call and is sent after each one.
		TelemetryData errorTelemetryData = new TelemetryData(TELEMETRY_TITLE);
		List<Either<Command, CodeAction>> cmds = Lists.newLinkedList();

		
		// The order of the actions follows the iteration order of the injected set.
		codeActionsProviders.forEach(codeActionsProvider -> {
			try {
				// Each provider gets the caller's telemetryData, so a BaseCodeActionsProvider can
				// record its own errors there.
				cmds.addAll(codeActionsProvider.provideCodeActions(params, telemetryData));
			} catch (Exception e) {
				final String ERROR_TITLE = String.format("Encountered an error with code action provider %s", codeActionsProvider);
				logger.error(ERROR_TITLE, e);
				errorTelemetryData.addError(ERROR_TITLE, e);
				telemetryHandler.send(errorTelemetryData);
			}
		});

		stopwatch.stop();
		logger.info("CodeActions for {} took {} ms.", params.getTextDocument().getUri(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		return cmds;
	}


}
