package apex.jorje.lsp.api.codeActions;

/**
 * A code actions provider whose actions are quick fixes of problems in the code.
 */
public interface QuickFixProvider extends CodeActionsProvider {
}
