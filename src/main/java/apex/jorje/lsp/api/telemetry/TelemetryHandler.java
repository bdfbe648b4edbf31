package apex.jorje.lsp.api.telemetry;

import apex.jorje.lsp.impl.telemetry.TelemetryData;

/**
 * Receives the telemetry records the server's jobs collect.
 */
public interface TelemetryHandler {

    /**
     * Takes one collected record per call.
     */
    void send(TelemetryData data);
}
