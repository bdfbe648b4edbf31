package apex.jorje.lsp.impl.telemetry;

import apex.jorje.lsp.api.telemetry.TelemetryHandler;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static access to the telemetry handler for classes built outside the injector and for static
 * fields. The handler returned forwards to the one installed at the time of each send, so a
 * handler read before the injector exists still reaches the injected one; until then records are
 * only logged.
 */
@Singleton
public class TelemetryFactory {

    private static final Logger logger = LoggerFactory.getLogger(TelemetryFactory.class);

    private static final TelemetryHandler LOGGING_HANDLER =
        data -> logger.debug("Telemetry {} {}", data.getProperties(), data.getMeasures());

    /**
     * Volatile so the handler installed by the injector's thread is seen by sends on every other
     * thread.
     */
    private static volatile TelemetryHandler installed = LOGGING_HANDLER;

    /**
     * Reads installed at each send, not when the handler is handed out.
     */
    private static final TelemetryHandler DELEGATING_HANDLER = data -> installed.send(data);

    @Inject
    public TelemetryFactory(TelemetryHandler telemetryHandler) {
        // Each construction replaces the handler for every static user, including handlers handed
        // out earlier.
        installed = telemetryHandler;
    }

    public static TelemetryHandler getTelemetryHandler() {
        return DELEGATING_HANDLER;
    }
}
