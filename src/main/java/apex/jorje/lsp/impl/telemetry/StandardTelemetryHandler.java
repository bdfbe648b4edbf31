/*
 * Forwards telemetry records to the connected client as a map with a "properties" entry and a
 * "measures" entry, logging each record at debug level first.
 */
package apex.jorje.lsp.impl.telemetry;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each record and sends it as telemetry/event once a client is connected. Never throws.
 */
@Singleton
public class StandardTelemetryHandler implements TelemetryHandler {

    private static final Logger logger = LoggerFactory.getLogger(StandardTelemetryHandler.class);

    private final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public StandardTelemetryHandler(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    @Override
    public void send(TelemetryData data) {
        try {
            logger.debug("Telemetry {} {}", data.getProperties(), data.getMeasures());
            // The client is fetched from ServerSetup on every send, so records sent before a
            // client is set are only logged.
            ExtendedLanguageClient client = serverSetupProvider.get().getLanguageClient();
            if (client != null) {
                client.telemetryEvent(ImmutableMap.of(
                    "properties", ImmutableMap.copyOf(data.getProperties()),
                    "measures", ImmutableMap.copyOf(data.getMeasures())));
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including one thrown while copying properties or measures, is
            // logged here, so send never throws to its caller.
            logger.warn("Unable to send telemetry", e);
        }
    }
}
