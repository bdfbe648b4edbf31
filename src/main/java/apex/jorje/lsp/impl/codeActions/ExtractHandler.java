package apex.jorje.lsp.impl.codeActions;

import java.util.Optional;

import org.eclipse.lsp4j.CodeAction;

/**
 * Builds one extract refactoring of a selected expression, if the expression allows it.
 */
public interface ExtractHandler {
    /**
     * Empty when the expression can't be extracted this way.
     */
    Optional<CodeAction> getCodeAction();
}
