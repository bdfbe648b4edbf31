package apex.jorje.lsp.api.rename;

import apex.jorje.lsp.impl.telemetry.TelemetryData;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * Renames the symbol at a position in every file that uses it.
 */
public interface RenameProvider {

    /**
     * The returned edit is for the client to apply across the files that use the symbol.
     */
    WorkspaceEdit provideRename(RenameParams params, TelemetryData telemetryData);
}
