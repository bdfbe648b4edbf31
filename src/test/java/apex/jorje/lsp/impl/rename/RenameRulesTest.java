package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.error.StandardErrorHandler;
import apex.jorje.lsp.impl.services.StandardCompilerService;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;
import apex.jorje.lsp.impl.workspace.StandardDependentCompilationTracker;
import apex.jorje.semantic.common.TestSymbolProvider;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

/**
 * The rename rules: a name already used in the scope or the type is refused, an invalid
 * identifier is refused, each with a message on the client and no edit; a free, valid name
 * renames the local's declaration and uses.
 */
public class RenameRulesTest {
    private static final String URI_STRING = "file:///workspace/force-app/main/default/classes/A.cls";
    private static final String SOURCE = "public class A {\n"
        + "    Integer count;\n"
        + "    Integer total;\n"
        + "    void run(Integer a) {\n"
        + "        Integer b = a;\n"
        + "        count = b + 1;\n"
        + "    }\n"
        + "    void go(Integer x) {\n"
        + "    }\n"
        + "}";

    /** The compiler's test tables stand in for the index, which these rules don't reach. */
    static class TableSymbolProvider extends TestSymbolProvider implements CachingSymbolProvider {
        /**
         * The test tables never change, so there is nothing to invalidate.
         */
        @Override
        public void invalidate(String lowerCaseApexName) {
        }

        @Override
        public void invalidateAll() {
        }
    }

    /**
     * Shared by both tests on the same instance. Each refusal clears it, so a refusal's message
     * can't carry over into the next check or into the empty check of the other test.
     */
    private final List<String> shown = new ArrayList<>();

    @Test
    public void conflictingAndInvalidNamesAreRefused() {
        StandardRenameProvider provider = provider();

        // Renaming b to a clashes with the parameter a of run.
        assertRefused(provider.provideRename(rename(4, 16, "a"), telemetry()), "Variable a already exists in this scope");
        assertRefused(provider.provideRename(rename(4, 16, "1b"), telemetry()), "The variable name 1b must begin with a letter");
        // Renaming the field count to total clashes with the other field of A.
        assertRefused(provider.provideRename(rename(1, 13, "total"), telemetry()), "The new name conflicts with a member of A");
        assertRefused(provider.provideRename(rename(1, 13, "my__count"), telemetry()),
            "The variable name my__count cannot contain two underscores in a row");
        // Renaming run to go clashes with the other method of A. Renaming it to class is refused
        // as a keyword.
        assertRefused(provider.provideRename(rename(3, 10, "go"), telemetry()), "The new name conflicts with a member of A");
        assertRefused(provider.provideRename(rename(3, 10, "class"), telemetry()), "The method name class is a reserved keyword");
    }

    @Test
    public void aFreeNameRenamesTheLocalEverywhereInItsMethod() {
        WorkspaceEdit edit = provider().provideRename(rename(5, 17, "step"), telemetry());

        assertThat(shown, empty());
        assertThat(edit.getDocumentChanges().get(0).getLeft().getTextDocument().getUri(), is(URI_STRING));
        assertThat(edit.getDocumentChanges().get(0).getLeft().getEdits().stream()
            .map(e -> e.getRange().getStart().getLine() + ":" + e.getRange().getStart().getCharacter() + "-"
                + e.getRange().getEnd().getCharacter() + " " + e.getNewText())
            .collect(Collectors.toList()), contains("4:16-17 step", "5:16-17 step"));
    }

    private void assertRefused(WorkspaceEdit edit, String message) {
        // A refused rename still returns an edit, but one with no document changes.
        assertThat(edit.getDocumentChanges(), nullValue());
        assertThat(shown, contains(message));
        shown.clear();
    }

    private StandardRenameProvider provider() {
        ServerSetup serverSetup = new ServerSetup();
        serverSetup.setLanguageClient((ExtendedLanguageClient) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ExtendedLanguageClient.class}, (proxy, method, args) -> {
                // Only showMessage is recorded. Every client call returns null.
                if (method.getName().equals("showMessage")) {
                    shown.add(((MessageParams) args[0]).getMessage());
                }
                return null;
            }));
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ServerSetup.class).toInstance(serverSetup);
                // Singleton, so the store filled on the next lines is the same instance that is
                // handed to the provider.
                bind(ApexDocumentService.class).to(StandardApexDocumentService.class).in(Singleton.class);
                bind(ApexCompilerService.class).to(StandardCompilerService.class).in(Singleton.class);
                bind(CachingSymbolProvider.class).to(TableSymbolProvider.class).in(Singleton.class);
            }
        });
        ApexDocumentService documents = injector.getInstance(ApexDocumentService.class);
        documents.store(URI.create(URI_STRING), SOURCE, 1);
        // The index supplier throws, and the reference provider and visitor factory are proxies
        // that throw on any call. A test that passes therefore shows that these rename paths never
        // use them.
        return new StandardRenameProvider(injector.getInstance(ApexCompilerService.class), documents,
            () -> { throw new IllegalStateException("no index in this test"); }, () -> serverSetup,
            unused(ReferenceLocationProvider.class), unused(VisitorFactory.class), new StandardErrorHandler(),
            new StandardDependentCompilationTracker());
    }

    /**
     * Builds a proxy of the given interface that fails on any call, naming the method that was
     * reached.
     */
    private static <T> T unused(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(RenameRulesTest.class.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> { throw new IllegalStateException(method.getName() + " is not reached here"); }));
    }

    /**
     * Always targets the single stored document, at the given 0-based line and character.
     */
    private static RenameParams rename(int line, int character, String newName) {
        return new RenameParams(new TextDocumentIdentifier(URI_STRING), new Position(line, character), newName);
    }

    private static TelemetryData telemetry() {
        return new TelemetryData("Rename");
    }
}
