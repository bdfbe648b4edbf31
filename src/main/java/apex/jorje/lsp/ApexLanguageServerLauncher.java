/*
 * Starts the Apex language server. main builds a Guice injector from ApexLanguageServerModule,
 * takes the telemetry handler, server, connection streams and executor provider from it, and
 * passes them to launch. launch connects the server to a JSON-RPC launcher, stores the remote
 * client proxy in a static field and then starts listening. The class is also a Guice Provider of
 * LanguageClient that returns that static client, so get returns null until launch has set it. An
 * IOException during startup is logged and sent as telemetry.
 */
package apex.jorje.lsp;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.connection.ConnectionStreamProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.debug.DebugOptions;
import apex.jorje.lsp.impl.injection.ApexLanguageServerModule;
import apex.jorje.lsp.impl.services.ApexLanguageServer;
import apex.jorje.lsp.impl.telemetry.TelemetryData;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApexLanguageServerLauncher implements Provider<LanguageClient> {
	private static final Logger logger = LoggerFactory.getLogger(ApexLanguageServerLauncher.class);
	/**
	 * When protocol tracing is enabled, each consumer is wrapped so that every message is logged
	 * at info level before it is passed on. Otherwise the consumer is returned unchanged. The flag
	 * is read each time the function is applied.
	 */
	private static final Function<MessageConsumer, MessageConsumer> CONSUMER_WRAPPER = consumer -> {
		MessageConsumer result = consumer;
		//add logging
		if (DebugOptions.shouldTraceProtocol()) {
			result = message -> {
				logger.info(String.valueOf(message));
				consumer.consume(message);
			};
		}
		return result;
	};

	public static void main(String[] args) {
		final String TELEMETRY_TITLE = "ApexLanguageServerLauncher";
		TelemetryData telemetryData = new TelemetryData(TELEMETRY_TITLE);
		TelemetryHandler telemetryHandler = null;

		try {
			final Injector injector = Guice.createInjector(new ApexLanguageServerModule());
			telemetryHandler = injector.getInstance(TelemetryHandler.class);
			final LanguageServer languageServer = injector.getInstance(LanguageServer.class);
			final ConnectionStreamProvider streamProvider = injector.getInstance(ConnectionStreamProvider.class);
			final Provider<ExecutorService> executorServiceProvider = injector.getProvider(ExecutorService.class);
			launch(languageServer, streamProvider, executorServiceProvider);
		} catch (IOException ioe) {
			final String ERROR_TITLE = "Failed to connect to language server protocol";
			logger.error(ERROR_TITLE, ioe);
			telemetryData.addError(ERROR_TITLE, ioe);
			if (telemetryHandler != null) {
				telemetryHandler.send(telemetryData);
			}
		}
	}

	/**
	 * Written by launch and read by get, so any component that asks the injector for a
	 * LanguageClient before launch runs receives null.
	 */
	private static ExtendedLanguageClient client;

	private static void launch(LanguageServer languageServer,
							   ConnectionStreamProvider streamProvider,
							   Provider<ExecutorService> executorServiceProvider) throws IOException {
		// The stream provider must be initialized before its input and output streams are read on
		// the next line.
		streamProvider.initialize();
		Launcher<ExtendedLanguageClient> launcher = Launcher.createLauncher(
				languageServer,
				ExtendedLanguageClient.class,
				streamProvider.getInputStream(),
				streamProvider.getOutputStream(),
				executorServiceProvider.get(),
				CONSUMER_WRAPPER
		);
		// The proxy forwards calls to the connected editor through the launcher's output stream.
		client = launcher.getRemoteProxy();
		// Only an ApexLanguageServer is given the client. Any other LanguageServer implementation
		// is launched without connect being called.
		if (languageServer instanceof ApexLanguageServer) {
			((ApexLanguageServer)languageServer).connect(ApexLanguageServerLauncher.client);
		}

		logger.info("Starting Apex Language Server Protocol");
		// Listening starts only after the client is connected, so incoming requests reach a server
		// that already holds its client. The returned Future is not awaited.
		launcher.startListening();
	}

	@Override
	public LanguageClient get() {
		return ApexLanguageServerLauncher.client;
	}
}
