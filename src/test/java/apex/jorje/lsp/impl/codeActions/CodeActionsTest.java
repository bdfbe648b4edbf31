/*
 * Tests the extract-local, extract-constant and declare-missing-method code actions against one
 * in-memory Apex class. setUp builds a Guice injector that wires the standard document and
 * compiler services over the compiler's test symbol tables. It stores SOURCE under URI_TEXT and
 * creates both providers once, and all tests share them. Each test sends a zero-based range,
 * unwraps the Either results to CodeActions, and compares their edits as strings of the form
 * startLine:startChar-endLine:endChar [newText].
 */
package apex.jorje.lsp.impl.codeActions;

import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.codeActions.quickFix.DeclareMissingMethodProvider;
import apex.jorje.lsp.impl.services.StandardCompilerService;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;
import apex.jorje.semantic.common.TestSymbolProvider;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;

/**
 * The code actions offered on a selection: extract local and extract constant of an expression,
 * and the declaration of a method that a call misses.
 */
public class CodeActionsTest {
    private static final String URI_TEXT = "file:///workspace/force-app/main/default/classes/A.cls";
    private static final String SOURCE = "public class A {\n"
        + "    void m() {\n"
        + "        Integer i = 1 + 2;\n"
        + "        Integer j = i * 4;\n"
        + "        missing(i, 'it\\'s');\n"
        + "    }\n"
        + "}\n";

    /**
     * Lets the compiler's test symbol tables fill the CachingSymbolProvider binding. Both
     * invalidation methods do nothing, so nothing is ever dropped from the tables.
     */
    static class TableSymbolProvider extends TestSymbolProvider implements CachingSymbolProvider {
        @Override
        public void invalidate(String lowerCaseApexName) {
        }

        @Override
        public void invalidateAll() {
        }
    }

    private ApexCodeActionsProvider extract;
    private DeclareMissingMethodProvider declare;

    @BeforeClass
    public void setUp() {
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ServerSetup.class).toInstance(new ServerSetup());
                // Singleton scope means the document service that receives SOURCE is the same
                // instance every class built by this injector gets.
                bind(ApexDocumentService.class).to(StandardApexDocumentService.class).in(Singleton.class);
                bind(ApexCompilerService.class).to(StandardCompilerService.class).in(Singleton.class);
                bind(CachingSymbolProvider.class).to(TableSymbolProvider.class).in(Singleton.class);
            }
        });
        ApexDocumentService documents = injector.getInstance(ApexDocumentService.class);
        documents.store(URI.create(URI_TEXT), SOURCE);
        extract = new ApexCodeActionsProvider(injector.getInstance(ApexCompilerService.class), documents, null);
        declare = injector.getInstance(DeclareMissingMethodProvider.class);
    }

    @Test
    public void aSelectedConstantExpressionCanBeExtractedToALocalOrAConstant() {
        List<CodeAction> actions = actions(extract, range(2, 20, 2, 25));
        assertThat(actions.stream().map(CodeAction::getTitle).collect(Collectors.toList()),
            contains("Extract local variable", "Extract constant"));
        // The local's declaration is inserted at column 0 of the statement's own line with the
        // statement's indentation. The selected span is then replaced by the generated name v1.
        assertThat(edits(actions.get(0)), contains(
            "2:0-2:0 [        Integer v1 = 1 + 2;\n]",
            "2:20-2:25 [v1]"));
        List<String> constant = edits(actions.get(1));
        assertThat(constant.get(1), is("2:20-2:25 [v1]"));
        assertThat(constant.get(0), startsWith("1:0-1:0 [\tprivate static final Integer v1 = 1 + 2;"));
    }

    @Test
    public void anExtractedStringConstantKeepsItsEscapes() {
        List<CodeAction> actions = actions(extract, range(4, 19, 4, 26));
        // The range 4:19-4:26 covers the whole literal, and the constant's initializer keeps the
        // backslash before the inner quote.
        assertThat(edits(actions.get(1)).get(0), startsWith("1:0-1:0 [\tprivate static final String v1 = 'it\\'s';"));
    }

    @Test
    public void anExpressionReadingALocalIsNoConstantAndAnEmptySelectionExtractsNothing() {
        // i * 4 reads the local i, so only the local extraction is offered and the constant one is
        // not.
        List<CodeAction> actions = actions(extract, range(3, 20, 3, 25));
        assertThat(actions.stream().map(CodeAction::getTitle).collect(Collectors.toList()),
            contains("Extract local variable"));
        assertThat(edits(actions.get(0)), contains(
            "3:0-3:0 [        Integer v1 = i * 4;\n]",
            "3:20-3:25 [v1]"));
        // A zero-width range selects no expression and yields no actions at all.
        assertThat(actions(extract, range(3, 20, 3, 20)), empty());
    }

    @Test
    public void aCallToAMissingMethodDeclaresItAtTheEndOfTheClass() {
        List<CodeAction> actions = actions(declare, range(4, 10, 4, 10));
        assertThat(actions.stream().map(CodeAction::getTitle).collect(Collectors.toList()),
            contains("Declare method missing"));
        assertThat(edits(actions.get(0)), contains(
            "6:0-6:0 [\n    private void missing(Integer arg1, String arg2) {\n    }\n]"));
        // The expression i * 4 is no call to a missing method, so the declare provider offers
        // nothing.
        assertThat(actions(declare, range(3, 20, 3, 25)), empty());
    }

    /**
     * Overloaded per provider type. Each overload passes a fresh TelemetryData tagged test and
     * unwraps the results the same way.
     */
    private static List<CodeAction> actions(BaseCodeActionsProvider provider, Range range) {
        return unwrap(provider.provideCodeActions(params(range), new TelemetryData("test")));
    }

    private static List<CodeAction> actions(DeclareMissingMethodProvider provider, Range range) {
        return unwrap(provider.provideCodeActions(params(range), new TelemetryData("test")));
    }

    private static List<CodeAction> unwrap(List<Either<Command, CodeAction>> actions) {
        // getRight yields null for any result that is a Command, so the tests expect every result
        // to be a CodeAction.
        return actions.stream().map(Either::getRight).collect(Collectors.toList());
    }

    private static CodeActionParams params(Range range) {
        // The context lists no diagnostics, so the range alone determines which actions come back.
        return new CodeActionParams(new TextDocumentIdentifier(URI_TEXT), range, new CodeActionContext(List.of()));
    }

    private static Range range(int startLine, int startCharacter, int endLine, int endCharacter) {
        return new Range(new Position(startLine, startCharacter), new Position(endLine, endCharacter));
    }

    private static List<String> edits(CodeAction action) {
        // Reads only the edits recorded for URI_TEXT from the action's changes map. A missing
        // entry makes get return null and stream throw a NullPointerException.
        return action.getEdit().getChanges().get(URI_TEXT).stream()
            .map(CodeActionsTest::describe)
            .collect(Collectors.toList());
    }

    private static String describe(TextEdit edit) {
        Range r = edit.getRange();
        return r.getStart().getLine() + ":" + r.getStart().getCharacter() + "-" + r.getEnd().getLine() + ":"
            + r.getEnd().getCharacter() + " [" + edit.getNewText() + "]";
    }
}
