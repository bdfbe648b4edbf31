package apex.jorje.lsp.api.codeLenses;

import java.util.List;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;

/**
 * Answers the code lenses of a document.
 */
public interface CodeLensProvider {
    /**
     * The wildcard lets implementations return lists of a CodeLens subclass unchanged.
     */
    List<? extends CodeLens> provideCodeLenses(CodeLensParams params);
}
