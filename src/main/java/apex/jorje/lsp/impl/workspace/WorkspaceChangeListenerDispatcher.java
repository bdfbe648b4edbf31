/*
 * Sends the two workspace notifications, configuration change and watched-file change, to the
 * injected listeners. Each public method wraps its listener call in a Consumer and hands it to
 * dispatch, with an event name used only in error titles. Only RuntimeExceptions are caught per
 * listener; an Error propagates and ends the loop, so the remaining listeners don't run.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;

import com.google.inject.Inject;

import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes each workspace notification to every listener of the set in its order. A failing listener
 * is logged and reported; the others still run.
 */
public class WorkspaceChangeListenerDispatcher implements WorkspaceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(WorkspaceChangeListenerDispatcher.class);

    /**
     * Iterated directly on every notification, so listeners run in whatever order this set
     * iterates.
     */
    private final Set<WorkspaceChangeListener> listeners;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public WorkspaceChangeListenerDispatcher(Set<WorkspaceChangeListener> listeners) {
        this.listeners = listeners;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        dispatch("didChangeConfiguration", listener -> listener.didChangeConfiguration(params));
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        dispatch("didChangeWatchedFiles", listener -> listener.didChangeWatchedFiles(params));
    }

    private void dispatch(String event, Consumer<WorkspaceChangeListener> call) {
        for (WorkspaceChangeListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                // For example, a listener class Foo that throws during a file change gives the
                // title "didChangeWatchedFiles failed in Foo", which serves as both the log
                // message and the telemetry error.
                String errorTitle = String.format("%s failed in %s", event, listener.getClass().getSimpleName());
                logger.error(errorTitle, e);
                // Each failure gets its own telemetry record, tagged with the dispatcher's name;
                // the listener is named only in the title.
                TelemetryData telemetryData = new TelemetryData(WorkspaceChangeListenerDispatcher.class.getSimpleName());
                telemetryData.addError(errorTitle, e);
                telemetryHandler.send(telemetryData);
            }
        }
    }
}
