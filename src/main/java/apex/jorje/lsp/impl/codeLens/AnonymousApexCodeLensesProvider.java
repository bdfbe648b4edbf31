package apex.jorje.lsp.impl.codeLens;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.impl.utils.SourceFiles;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;

/**
 * Adds execute and debug lenses at the top of a file of anonymous code; other files get none. Each
 * command carries the file's URI as its one argument.
 */
public class AnonymousApexCodeLensesProvider implements CodeLensProvider {
    private static final String EXECUTE_COMMAND_ID = "apex.anonymous.execute.delegate";
    private static final String EXECUTE_TITLE = "Execute Anonymous Apex";
    private static final String DEBUG_COMMAND_ID = "apex.anonymous.debug.delegate";
    private static final String DEBUG_TITLE = "Debug Anonymous Apex";

    @Override
    public List<? extends CodeLens> provideCodeLenses(CodeLensParams codeLensParams) {
        String uri = codeLensParams.getTextDocument().getUri();
        // Only anonymous Apex files get lenses. Every other file gets an empty list, so the client
        // shows none there.
        if (!SourceFiles.isAnonApex(uri)) {
            return ImmutableList.of();
        }
        // Execute is listed before debug. Both lenses get the same second argument, 1, and both
        // carry the URI so the client command knows which file to act on.
        return ImmutableList.of(
            ApexTestRunCodeLensesProvider.createCodeLens(new Command(EXECUTE_TITLE, EXECUTE_COMMAND_ID, ImmutableList.of(uri)), 1),
            ApexTestRunCodeLensesProvider.createCodeLens(new Command(DEBUG_TITLE, DEBUG_COMMAND_ID, ImmutableList.of(uri)), 1));
    }
}
