package apex.jorje.lsp.api.codeActions;

import apex.jorje.lsp.impl.telemetry.TelemetryData;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Answers the code actions offered for a range of a document.
 */
public interface CodeActionsProvider {
    /**
     * Each result is either a bare Command or a full CodeAction, as the LSP code action reply
     * allows.
     */
    List<Either<Command, CodeAction>> provideCodeActions(CodeActionParams params, TelemetryData telemetryData);
}
