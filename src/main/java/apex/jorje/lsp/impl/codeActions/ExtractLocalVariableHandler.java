/*
 * Builds an "extract local variable" code action for a selected expression. If ExtractUtil allows
 * the extraction, it makes two text edits: one inserts a declaration of a new local on the
 * statement's line, and one replaces the expression's own range with that local's name. Both edits
 * come from the shared CodeActionScope, which supplies the document, the offsets and the
 * declaration line. A BadLocationException from either edit is logged and sent to telemetry, and
 * no action is returned.
 */
package apex.jorje.lsp.impl.codeActions;

import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.CodeActionsUtil;
import apex.jorje.lsp.impl.utils.ExtractUtil;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.visitors.CodeActionScope;
import apex.jorje.semantic.ast.expression.Expression;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.TextEdit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the extract local variable action.
 * Given `[highlighted expression]`
 * Initial: [existing statement]
 * Modified: [new statement] [existing statement with highlighted String replaced with new variable]
 */
public class ExtractLocalVariableHandler implements ExtractHandler {

    private static final Logger logger = LoggerFactory.getLogger(ExtractLocalVariableHandler.class);
    /**
     * Passed to buildCodeAction as the first argument; the action kind string is given separately.
     */
    private static final String EXTRACT_VARIABLE_KEY = "extract.variable";
    /**
     * The declaration and the replacement both use this fixed name, which keeps the two edits
     * consistent with each other.
     */
    private static final String LOCAL_VARIABLE_NAME = "v1";

    private final Expression node;
    private final CodeActionScope scope;
    private final TelemetryHandler telemetryHandler;

    public ExtractLocalVariableHandler(Expression node, CodeActionScope scope) {
        this.node = node;
        this.scope = scope;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    @Override
    public Optional<CodeAction> getCodeAction() {
        // Created before the canExtract check, but sent only when a BadLocationException occurs.
        TelemetryData telemetryData = new TelemetryData(ExtractLocalVariableHandler.class.getSimpleName());

        if (!ExtractUtil.canExtract(node)) {
            return Optional.empty();
        }

        // Build our edits and include them in the code action
        try {
            // The declaration comes first in the list, before the replacement. Both edits are
            // built before the action, so one failed location means no action is offered.
            ImmutableList<TextEdit> edits = ImmutableList.of(
                    getNewStatementTextEdit(),
                    getModifiedExpressionTextEdit()
            );
            return CodeActionsUtil.buildCodeAction(EXTRACT_VARIABLE_KEY, "refactor.extract.variable", node, edits);
        } catch (BadLocationException ble) {
            String errorTitle = "Encountered a bad location while getting extract variable code action";
            logger.error(errorTitle, ble);
            telemetryData.addError(errorTitle, ble);
            telemetryHandler.send(telemetryData);
        }
        return Optional.empty();
    }

    /**
     * Subtracts one from the scope's declaration line because LSP positions are zero-based. The
     * two zeros give an empty span, so the statement text is inserted without replacing anything.
     */
    private TextEdit getNewStatementTextEdit() {
        return CodeActionsUtil.buildTextEdit(
                scope.getNodeDeclarationLine() - 1,
                0,
                0,
                CodeActionsUtil.getNewStatementText(node, scope, LOCAL_VARIABLE_NAME)
        );
    }

    /**
     * The range comes from the node's start and end offsets, its line and its column, so only the
     * highlighted expression is replaced by the variable name.
     */
    private TextEdit getModifiedExpressionTextEdit() throws BadLocationException {
        return new TextEdit(
                Locations.Ranges.from(
                        scope.getDocument(),
                        scope.getNodeStartOffset(),
                        scope.getNodeEndOffset(),
                        node.getLoc().getLine(),
                        scope.getNodeColumn()),
                LOCAL_VARIABLE_NAME);
    }
}
