/*
 * Drives the language server end to end. The start method builds a temporary workspace from two
 * resource folders, joins the server to a recording client over two NIO pipes using lsp4j
 * launchers, and initializes once for the whole class. The tests run in priority order against
 * that one server and share its index, its open documents and the client's queues. Requests go
 * through the EditorServer proxy and block on their futures. Notifications the server sends land
 * in RecordingClient queues that the tests poll. Helpers convert between string offsets and LSP
 * positions and reduce locations to "file:line".
 */
package apex.jorje.lsp;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.impl.injection.ApexLanguageServerModule;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageServer;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.*;

/**
 * The server's jobs through the real module, with lsp4j's launcher playing the editor over piped
 * streams, on the sample workspace plus InvoiceBook (a field, a local, a method, an inner class).
 */
public class ServerJobsTest {

    /**
     * The unit is seconds. Every blocking request and every queue poll waits at most this long,
     * and a poll that times out returns null.
     */
    private static final long WAIT = 120;
    private Path root;
    private Path classes;
    /**
     * Created along with the test instance, so start can register it as the client launcher's
     * local service.
     */
    private final RecordingClient client = new RecordingClient();
    private EditorServer server;
    private InitializeResult initialized;

    /** The server as the editor sees it: the standard requests and the two custom services. */
    public interface EditorServer extends LanguageServer {
        /**
         * The annotation gives the JSON-RPC method name. The reply is read as a raw JsonArray,
         * which the tests check as text.
         */
        @JsonRequest("debugger/lineBreakpoints")
        CompletableFuture<JsonArray> lineBreakpoints();

        @JsonRequest("debugger/exceptionBreakpoints")
        CompletableFuture<JsonArray> exceptionBreakpoints();

        @JsonRequest("test/getTestMethods")
        CompletableFuture<JsonArray> getTestMethods();
    }

    @BeforeClass
    public void start() throws Exception {
        // The sample workspace is copied first and this test's resources on top of it. Files.copy
        // without REPLACE_EXISTING throws if a file already exists, so the two sets must not share
        // a file path; shared directories are fine.
        root = copyResource("sample-workspace", Files.createTempDirectory("server-jobs"));
        copyResource("server-jobs", root);
        classes = root.resolve("force-app/main/default/classes");

        Injector injector = Guice.createInjector(new ApexLanguageServerModule());
        LanguageServer languageServer = injector.getInstance(LanguageServer.class);
        // NIO pipes: java.io's piped streams fail once a thread that wrote to them has ended.
        Pipe toServer = Pipe.open();
        Pipe toClient = Pipe.open();
        // Each pipe carries one direction: the server reads what the client writes into toServer,
        // and writes into toClient for the client to read.
        InputStream serverIn = Channels.newInputStream(toServer.source());
        OutputStream serverOut = Channels.newOutputStream(toClient.sink());
        InputStream clientIn = Channels.newInputStream(toClient.source());
        OutputStream clientOut = Channels.newOutputStream(toServer.sink());
        // As the launcher wires it, without System.exit: the client proxy is connected first.
        Launcher<ExtendedLanguageClient> serverLauncher = Launcher.createLauncher(languageServer,
                ExtendedLanguageClient.class, serverIn, serverOut, injector.getInstance(ExecutorService.class), null);
        ((ApexLanguageServer) languageServer).connect(serverLauncher.getRemoteProxy());
        // The server listens before the client launcher exists; anything the client sends waits in
        // the pipe until the server reads it.
        serverLauncher.startListening();
        // The client writes null values, as an editor's JSON does.
        Launcher<EditorServer> clientLauncher = new Launcher.Builder<EditorServer>().setLocalService(client)
                .setRemoteInterface(EditorServer.class).setInput(clientIn).setOutput(clientOut)
                .configureGson(GsonBuilder::serializeNulls).create();
        clientLauncher.startListening();
        // Calls on this proxy become JSON-RPC messages to the server, and each request returns a
        // future that completes when the reply arrives.
        server = clientLauncher.getRemoteProxy();

        InitializeParams params = new InitializeParams();
        params.setRootPath(root.toString());
        params.setRootUri(root.toUri().toString());
        params.setCapabilities(new ClientCapabilities());
        JsonObject options = new JsonObject();
        options.addProperty("enableSynchronizedInitJobs", true);
        options.addProperty("enableEmbeddedSoqlCompletion", true);
        // An option that the client sends as JSON null.
        options.add("workspaceFolderName", JsonNull.INSTANCE);
        params.setInitializationOptions(options);
        // Initialize must finish before initialized is sent and before any other request. Its
        // result is kept for the capability test.
        initialized = server.initialize(params).get(WAIT, TimeUnit.SECONDS);
        server.initialized(new InitializedParams());
    }

    @AfterClass(alwaysRun = true)
    public void stop() throws Exception {
        // Null if start failed before the proxy existed; alwaysRun still calls this method then.
        if (server != null) {
            server.shutdown().get(WAIT, TimeUnit.SECONDS);
        }
    }

    @Test(priority = 0)
    public void initializeAdvertisesTheCapabilitiesAndIndexes() throws Exception {
        ServerCapabilities capabilities = initialized.getCapabilities();
        // Full sync means the client sends the whole document on each change, which is why
        // didChange below carries the entire new text.
        assertThat(capabilities.getTextDocumentSync().getLeft(), is(TextDocumentSyncKind.Full));
        assertThat(capabilities.getCompletionProvider().getTriggerCharacters(), contains("."));
        assertThat(capabilities.getCodeActionProvider().getRight().getCodeActionKinds(),
                contains(CodeActionKind.QuickFix, CodeActionKind.RefactorExtract));
        assertThat(capabilities.getCodeLensProvider().getResolveProvider(), is(false));
        for (Either<Boolean, ?> provider : List.of(capabilities.getDocumentSymbolProvider(),
                capabilities.getDefinitionProvider(), capabilities.getReferencesProvider(),
                capabilities.getRenameProvider(), capabilities.getHoverProvider())) {
            assertThat(provider.getLeft(), is(true));
        }
        // Blocks until the server sends doneIndexing or WAIT passes; a timeout gives null and
        // fails here, so later tests query a finished index.
        assertThat(client.doneIndexing.poll(WAIT, TimeUnit.SECONDS), is(notNullValue()));
    }

    @Test(priority = 1)
    public void diagnosticsFollowTheEditorText() throws Exception {
        String uri = classes.resolve("Broken.cls").toUri().toString();
        String broken = "public class Broken {\n    public void run() {\n        Integer i = 'x';\n    }\n}\n";
        open(uri, broken);
        // diagnosticsOf skips diagnostics for other URIs, which the server may publish for other
        // files in the meantime.
        PublishDiagnosticsParams published = client.diagnosticsOf(uri);
        assertThat(published.getDiagnostics(), hasSize(1));
        Diagnostic error = published.getDiagnostics().get(0);
        assertThat(error.getMessage(), is("Illegal assignment from String to Integer"));
        // Eight spaces and "Integer " put the name i at column 16 of the third line, so the error
        // marks that one character.
        assertThat(error.getRange(), is(new Range(new Position(2, 16), new Position(2, 17))));

        // Version 2 follows the version 1 that open sends. The single change replaces the whole
        // text with 'x' swapped for 1.
        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(uri, 2),
                List.of(new TextDocumentContentChangeEvent(broken.replace("'x'", "1")))));
        // The server must publish again with an empty list to clear the earlier error.
        assertThat(client.diagnosticsOf(uri).getDiagnostics(), is(empty()));
    }

    @Test(priority = 2)
    public void completionOffersFieldsTypesLocalsTriggerVariablesAndQueries() throws Exception {
        // Each call opens its own document in memory, with the cursor where before ends and after
        // goes on; nothing is written to disk.
        assertThat(complete("Fields.cls", "public class Fields {\n    void run() {\n"
                + "        Invoice__c acct = new Invoice__c();\n        acct.", ""), hasItems("Amount__c", "Due__c"));
        assertThat(complete("Types.cls", "public class Types {\n    void run() {\n        Object o = new ",
                ""), hasItems("InvoiceService", "InvoiceNamer"));
        assertThat(complete("Locals.cls", "public class Locals {\n    void run() {\n"
                + "        Integer counter = 1;\n        Integer next = cou", ";\n    }\n}\n"), hasItem("counter"));
        // The path climbs out of classes and is normalized in complete, so the trigger document
        // sits in a triggers folder beside it.
        assertThat(complete("../triggers/Other.trigger", "trigger Other on Invoice__c (before insert) {\n"
                + "    if (Trigger.", ""), hasItems("new", "isInsert"));
        // The cursor sits right after SELECT in an inline query. Embedded query completion was
        // switched on in start, and an item labeled _SOQL_ is expected there.
        assertThat(complete("Query.cls", "public class Query {\n    void run() {\n"
                + "        List<Invoice__c> rows = [SELECT ", "Id FROM Invoice__c];\n    }\n}\n"), hasItem("_SOQL_"));
    }

    @Test(priority = 3)
    public void hoverDefinitionAndReferencesOfAMethodCall() throws Exception {
        String uri = uri("InvoiceService.cls");
        String text = Files.readString(classes.resolve("InvoiceService.cls"));
        // inside gives the second character of the method name label at the call, not its edge.
        Position call = inside(text, "label(prefix");

        Hover hover = server.getTextDocumentService().hover(new HoverParams(id(uri), call)).get(WAIT, TimeUnit.SECONDS);
        assertThat(hover.getContents().getRight().getValue(), containsString("label(String name, Decimal amount)"));

        List<? extends Location> definition = server.getTextDocumentService()
                .definition(new DefinitionParams(id(uri), call)).get(WAIT, TimeUnit.SECONDS).getLeft();
        assertThat(definition, hasSize(1));
        assertThat(definition.get(0).getUri(), endsWith("InvoiceNamer.cls"));
        assertThat(definition.get(0).getRange().getStart().getLine(), is(1));

        // False asks for references without the declaration. hasItems only requires these call
        // sites to be among the results, not that they are all of them.
        ReferenceParams params = new ReferenceParams(id(uri), call, new ReferenceContext(false));
        List<String> references = server.getTextDocumentService().references(params).get(WAIT, TimeUnit.SECONDS)
                .stream().map(ServerJobsTest::describe).collect(Collectors.toList());
        assertThat(references, hasItems("InvoiceService.cls:7", "InvoiceService.cls:14", "InvoiceTrigger.trigger:2",
                "InvoiceBook.cls:16"));
    }

    @Test(priority = 4)
    public void documentSymbolsListTheClassItsMembersAndInnerClass() throws Exception {
        List<Either<SymbolInformation, DocumentSymbol>> symbols = server.getTextDocumentService()
                .documentSymbol(new DocumentSymbolParams(id(uri("InvoiceBook.cls")))).get(WAIT, TimeUnit.SECONDS);
        // There is exactly one top-level symbol, so the fields, methods and inner class must be
        // nested as its children.
        assertThat(symbols, hasSize(1));
        DocumentSymbol book = symbols.get(0).getRight();
        assertThat(book.getName(), is("InvoiceBook"));
        assertThat(book.getKind(), is(SymbolKind.Class));
        // startsWith leaves room for text after the name, such as a signature or a type.
        assertThat(book.getChildren().stream().map(s -> s.getKind() + " " + s.getName()).collect(Collectors.toList()),
                hasItems(startsWith("Field total"), startsWith("Field title"), startsWith("Class Entry"),
                        startsWith("Method add"), startsWith("Method describe")));
    }

    @Test(priority = 5)
    public void renameEditsEveryFileAndRefusesANameInUse() throws Exception {
        String uri = uri("InvoiceBook.cls");
        String text = Files.readString(classes.resolve("InvoiceBook.cls"));
        assertThat(rename(uri, inside(text, "count = total"), "sum"), hasItems(
                "InvoiceBook.cls:9 sum", "InvoiceBook.cls:10 sum", "InvoiceBook.cls:11 sum"));
        assertThat(rename(uri, inside(text, "title;"), "heading"), hasItems(
                "InvoiceBook.cls:2 heading", "InvoiceBook.cls:16 heading"));

        String service = uri("InvoiceNamer.cls");
        // Renaming the method from its declaration must reach its callers in another class, in the
        // trigger and in InvoiceBook.
        assertThat(rename(service, inside(Files.readString(classes.resolve("InvoiceNamer.cls")), "label("), "caption"),
                hasItems("InvoiceNamer.cls:1 caption", "InvoiceService.cls:7 caption", "InvoiceService.cls:14 caption",
                        "InvoiceTrigger.trigger:2 caption", "InvoiceBook.cls:16 caption"));

        // Earlier messages are drained, so the poll below sees the one this rename produces.
        client.messages.clear();
        // total already names a member of InvoiceBook, so the rename must give no edits. The
        // reason arrives as a message, since showMessage and showMessageRequest both feed this
        // queue.
        assertThat(rename(uri, inside(text, "title;"), "total"), is(empty()));
        MessageParams refused = client.messages.poll(WAIT, TimeUnit.SECONDS);
        assertThat(refused.getType(), is(MessageType.Error));
        assertThat(refused.getMessage(), containsString("InvoiceBook"));
    }

    @Test(priority = 6)
    public void codeActionsExtractAnExpressionAndDeclareAMissingMethod() throws Exception {
        String uri = uri("Actions.cls");
        String text = "public class Actions {\n    public Integer run(Integer count) {\n        Integer x = count * 60;\n"
                + "        return x + missing(count);\n    }\n}\n";
        open(uri, text);
        // Each action's kind is the extract kind plus a suffix: ".variable" for the selected
        // expression and ".constant" for the selected literal.
        assertThat(codeActions(uri, range(text, "count * 60")), hasItem(CodeActionKind.RefactorExtract + ".variable"));
        assertThat(codeActions(uri, range(text, "60")), hasItem(CodeActionKind.RefactorExtract + ".constant"));
        // missing is called but not declared anywhere. The one quick fix at the call must declare
        // it with a parameter typed from the Integer argument.
        Position call = inside(text, "missing(");
        List<CodeAction> fixes = server.getTextDocumentService().codeAction(new CodeActionParams(id(uri),
                        new Range(call, call), new CodeActionContext(List.of()))).get(WAIT, TimeUnit.SECONDS)
                .stream().map(Either::getRight).filter(a -> CodeActionKind.QuickFix.equals(a.getKind()))
                .collect(Collectors.toList());
        assertThat(fixes, hasSize(1));
        // Reads the first edit of the first document in the fix's changes map.
        String inserted = fixes.get(0).getEdit().getChanges().values().iterator().next().get(0).getNewText();
        assertThat(inserted, containsString("missing(Integer"));
    }

    @Test(priority = 7)
    public void codeLensesRunTheTestClassAndItsMethods() throws Exception {
        List<? extends CodeLens> lenses = server.getTextDocumentService()
                .codeLens(new CodeLensParams(id(uri("InvoiceServiceTest.cls")))).get(WAIT, TimeUnit.SECONDS);
        // Each command is printed with its argument list, so each entry shows the class, or the
        // Class.method, that the lens runs.
        assertThat(lenses.stream().map(l -> l.getCommand().getCommand() + " " + l.getCommand().getArguments())
                .collect(Collectors.toList()), hasItems(
                "sf.apex.test.class.run.delegate [\"InvoiceServiceTest\"]",
                "sf.apex.test.method.run.delegate [\"InvoiceServiceTest.labelsAreNumbered\"]",
                "sf.apex.test.method.run.delegate [\"InvoiceServiceTest.createReturnsTheNewId\"]"));
        // A class without tests gets no lenses.
        assertThat(server.getTextDocumentService().codeLens(new CodeLensParams(id(uri("InvoiceNamer.cls"))))
                .get(WAIT, TimeUnit.SECONDS), is(empty()));
    }

    @Test(priority = 8)
    public void debuggerAndTestServiceAnswerFromTheWorkspace() throws Exception {
        String lines = server.lineBreakpoints().get(WAIT, TimeUnit.SECONDS).toString();
        // stringContainsInOrder checks order in the printed JSON: the type name and the line list
        // must follow the file name.
        assertThat(lines, stringContainsInOrder("InvoiceNamer.cls", "\"typeref\":\"InvoiceNamer\"", "\"lines\":[3,4]"));
        String exceptions = server.exceptionBreakpoints().get(WAIT, TimeUnit.SECONDS).toString();
        assertThat(exceptions, containsString("InvoiceException"));
        assertThat(exceptions, containsString("\"label\":\"System.NullPointerException\""));
        String tests = server.getTestMethods().get(WAIT, TimeUnit.SECONDS).toString();
        assertThat(tests, stringContainsInOrder("\"methodName\":\"labelsAreNumbered\"", "\"definingType\":\"InvoiceServiceTest\""));
        assertThat(tests, containsString("\"methodName\":\"createReturnsTheNewId\""));
    }

    @Test(priority = 9)
    public void workspaceChangesReachTheIndex() throws Exception {
        Path archive = classes.resolve("InvoiceArchive.cls");
        // The file is written to disk and then reported as Created, and the next loop waits for
        // the index to list it.
        Files.writeString(archive, "public class InvoiceArchive {\n}\n");
        server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(
                List.of(new FileEvent(archive.toUri().toString(), FileChangeType.Created))));
        server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(new JsonObject()));
        // The indexer takes file events in its next iteration (every 5 seconds).
        long until = System.currentTimeMillis() + 30_000;
        List<String> types;
        do {
            Thread.sleep(1000);
            // Each pass opens Later.cls again at version 1 with the same text and asks for
            // completion after "new Invoice".
            types = complete("Later.cls", "public class Later {\n    void run() {\n        Object o = new Invoice", "");
        } while (!types.contains("InvoiceArchive") && System.currentTimeMillis() < until);
        assertThat(types, hasItem("InvoiceArchive"));
        // Telemetry holds every event since start. It must contain Completion, Hover and Rename,
        // so this check relies on the earlier tests having run.
        assertThat(client.telemetry.stream().map(String::valueOf).collect(Collectors.joining()),
                allOf(containsString("Completion"), containsString("Hover"), containsString("Rename")));
    }

    @Test(priority = 10)
    public void requestsOnAnUnopenedDocumentAndABadRenameAnswerEmpty() throws Exception {
        // Missing.cls is never opened or written, so each request below must answer with an empty
        // value.
        String missing = uri("Missing.cls");
        Position origin = new Position(0, 0);
        assertThat(server.getTextDocumentService().completion(new CompletionParams(id(missing), origin))
                .get(WAIT, TimeUnit.SECONDS).getRight().getItems(), is(empty()));
        // Hover must answer with markup holding an empty string, not with no contents at all.
        assertThat(server.getTextDocumentService().hover(new HoverParams(id(missing), origin))
                .get(WAIT, TimeUnit.SECONDS).getContents().getRight().getValue(), is(emptyString()));
        assertThat(server.getTextDocumentService().documentSymbol(new DocumentSymbolParams(id(missing)))
                .get(WAIT, TimeUnit.SECONDS), is(empty()));
        assertThat(server.getTextDocumentService().references(new ReferenceParams(id(missing), origin,
                new ReferenceContext(false))).get(WAIT, TimeUnit.SECONDS), is(empty()));

        client.messages.clear();
        String book = uri("InvoiceBook.cls");
        // A name that starts with a digit is refused: no edits, and a message saying why.
        assertThat(rename(book, inside(Files.readString(classes.resolve("InvoiceBook.cls")), "count = total"),
                "1st-count"), is(empty()));
        assertThat(client.messages.poll(WAIT, TimeUnit.SECONDS).getMessage(), containsString("must begin with a letter"));
    }

    @Test(priority = 11)
    public void eachNameOfAQualifiedTypeNameIsAReferenceOfItsOwnType() throws Exception {
        String ledgerUri = uri("InvoiceLedger.cls");
        String ledger = Files.readString(classes.resolve("InvoiceLedger.cls"));
        // The position is the second character of the qualifier InvoiceBook in "InvoiceBook.Entry
        // entry".
        Position qualifier = inside(ledger, "InvoiceBook.Entry entry");
        List<String> references = server.getTextDocumentService().references(new ReferenceParams(id(ledgerUri),
                qualifier, new ReferenceContext(true))).get(WAIT, TimeUnit.SECONDS)
                .stream().map(ServerJobsTest::describe).collect(Collectors.toList());
        assertThat(references, hasItems("InvoiceBook.cls:0", "InvoiceLedger.cls:1"));
        assertThat(references.stream().filter("InvoiceLedger.cls:3"::equals).count(), is(2L));
        List<? extends Location> definition = server.getTextDocumentService()
                .definition(new DefinitionParams(id(ledgerUri), qualifier)).get(WAIT, TimeUnit.SECONDS).getLeft();
        assertThat(describe(definition.get(0)), is("InvoiceBook.cls:0"));

        // Renames the inner class from its declaration in InvoiceBook. In the ledger, only the
        // second name of each qualified reference may change.
        String inner = renamedTexts(uri("InvoiceBook.cls"), inside(Files.readString(classes.resolve("InvoiceBook.cls")),
                "Entry {"), "Item").get(ledgerUri);
        assertThat(inner, containsString("InvoiceBook.Item entry = new InvoiceBook.Item();"));
        // Renaming the outer class from the qualifier must rewrite both files and leave no
        // InvoiceBook in either text.
        Map<String, String> renamed = renamedTexts(ledgerUri, qualifier, "InvoiceJournal");
        assertThat(renamed.keySet(), hasItems(uri("InvoiceBook.cls"), ledgerUri));
        assertThat(String.join("", renamed.values()), not(containsString("InvoiceBook")));
        // A change of an open document indexes it, so the renamed class resolves in the ledger.
        String journal = uri("InvoiceJournal.cls");
        // The renamed class is opened under a new URI that matches its new name.
        open(journal, renamed.get(uri("InvoiceBook.cls")));
        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(
                journal, 2), List.of(new TextDocumentContentChangeEvent(renamed.get(uri("InvoiceBook.cls"))))));
        // Opening the rewritten ledger publishes its diagnostics; an empty list shows its
        // references to the renamed class resolve.
        open(ledgerUri, renamed.get(ledgerUri));
        assertThat(client.diagnosticsOf(ledgerUri).getDiagnostics(), is(empty()));
    }

    // --- the editor's side

    private void open(String uri, String text) {
        // Every document is opened at version 1; the tests' later changes use version 2.
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "apex", 1, text)));
    }

    /** Opens a document of the text before and after the cursor and asks for completion at the cursor. */
    private List<String> complete(String file, String before, String after) throws Exception {
        String uri = classes.resolve(file).normalize().toUri().toString();
        open(uri, before + after);
        // A limit of -1 keeps a trailing empty string, so text ending in "\n" puts the cursor at
        // column 0 of a new last line.
        String[] lines = before.split("\n", -1);
        CompletionList list = server.getTextDocumentService().completion(new CompletionParams(id(uri),
                new Position(lines.length - 1, lines[lines.length - 1].length()))).get(WAIT, TimeUnit.SECONDS).getRight();
        return list.getItems().stream().map(CompletionItem::getLabel).collect(Collectors.toList());
    }

    /** The edits of a rename as "file:line newText", or empty when there is none. */
    private List<String> rename(String uri, Position position, String newName) throws Exception {
        WorkspaceEdit edit = server.getTextDocumentService().rename(new RenameParams(id(uri), position, newName))
                .get(WAIT, TimeUnit.SECONDS);
        List<String> edits = new ArrayList<>();
        // A null edit or one without documentChanges gives an empty list, as a refused rename
        // does.
        if (edit != null && edit.getDocumentChanges() != null) {
            for (Either<TextDocumentEdit, ResourceOperation> change : edit.getDocumentChanges()) {
                // Only text edits are reported; resource operations are skipped.
                if (change.isLeft()) {
                    for (TextEdit textEdit : change.getLeft().getEdits()) {
                        edits.add(describe(new Location(change.getLeft().getTextDocument().getUri(), textEdit.getRange()))
                                + " " + textEdit.getNewText());
                    }
                }
            }
        }
        return edits;
    }

    /** The text of each document a rename edits, with its edits applied. */
    private Map<String, String> renamedTexts(String uri, Position position, String newName) throws Exception {
        WorkspaceEdit edit = server.getTextDocumentService().rename(new RenameParams(id(uri), position, newName))
                .get(WAIT, TimeUnit.SECONDS);
        Map<String, String> texts = new HashMap<>();
        for (Either<TextDocumentEdit, ResourceOperation> change : edit.getDocumentChanges()) {
            if (change.isLeft()) {
                String file = change.getLeft().getTextDocument().getUri();
                // The base text is read from disk, not from the editor's open copy, so edits made
                // through didOpen or didChange are not in it.
                StringBuilder text = new StringBuilder(Files.readString(Paths.get(java.net.URI.create(file))));
                List<TextEdit> edits = new ArrayList<>(change.getLeft().getEdits());
                // Edits are applied from the last start to the first, so a replacement never
                // shifts the offsets of the edits still waiting; each offset is computed again on
                // the current text.
                edits.sort(Comparator.comparing((TextEdit e) -> offset(text, e.getRange().getStart())).reversed());
                for (TextEdit textEdit : edits) {
                    text.replace(offset(text, textEdit.getRange().getStart()), offset(text, textEdit.getRange().getEnd()),
                            textEdit.getNewText());
                }
                texts.put(file, text.toString());
            }
        }
        return texts;
    }

    private static int offset(CharSequence text, Position position) {
        int offset = 0;
        for (int line = 0; line < position.getLine(); line++) {
            offset = text.toString().indexOf('\n', offset) + 1;
        }
        return offset + position.getCharacter();
    }

    private List<String> codeActions(String uri, Range range) throws Exception {
        return server.getTextDocumentService().codeAction(new CodeActionParams(id(uri), range,
                        new CodeActionContext(List.of()))).get(WAIT, TimeUnit.SECONDS)
                .stream().map(action -> action.getRight().getKind()).collect(Collectors.toList());
    }

    /** The range of the first occurrence of the text. */
    private static Range range(String text, String selected) {
        // inside lands one character into the text, so one is taken off to start the range at its
        // first character. The end is on the same line, so the selection must not cross a line.
        Position start = inside(text, selected);
        start.setCharacter(start.getCharacter() - 1);
        return new Range(start, new Position(start.getLine(), start.getCharacter() + selected.length()));
    }

    private String uri(String file) {
        return classes.resolve(file).toUri().toString();
    }

    private static TextDocumentIdentifier id(String uri) {
        return new TextDocumentIdentifier(uri);
    }

    /** The position one character into the first occurrence of the marker. */
    private static Position inside(String text, String marker) {
        // Adding one puts the position past the marker's first character, inside the token rather
        // than at its edge.
        int offset = text.indexOf(marker) + 1;
        String before = text.substring(0, offset);
        int line = before.length() - before.replace("\n", "").length();
        return new Position(line, offset - before.lastIndexOf('\n') - 1);
    }

    private static String describe(Location location) {
        // Keeps only the file name and the zero-based start line, so two locations on one line
        // give the same text.
        return Paths.get(java.net.URI.create(location.getUri())).getFileName() + ":" + location.getRange().getStart().getLine();
    }

    static Path copyResource(String resource, Path target) throws Exception {
        // Paths.get on the resource's URI needs the resource to be a plain folder on disk.
        Path source = Paths.get(ServerJobsTest.class.getClassLoader().getResource(resource).toURI());
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a folder before its contents, so each folder exists before files
            // are copied into it.
            for (Path file : files.collect(Collectors.toList())) {
                // The relative path goes through toString, so it resolves against target even on
                // another file system.
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        return target;
    }

    /** The editor: records what the server sends. */
    static final class RecordingClient implements ExtendedLanguageClient {
        /**
         * The client launcher's threads fill these queues and the tests drain them; blocking
         * queues let a test wait for a notification.
         */
        final BlockingQueue<Boolean> doneIndexing = new LinkedBlockingQueue<>();
        final BlockingQueue<PublishDiagnosticsParams> diagnostics = new LinkedBlockingQueue<>();
        final BlockingQueue<MessageParams> messages = new LinkedBlockingQueue<>();
        /**
         * Copy-on-write, so a test can stream the list while the server still adds to it.
         */
        final List<Object> telemetry = new CopyOnWriteArrayList<>();

        PublishDiagnosticsParams diagnosticsOf(String uri) throws InterruptedException {
            PublishDiagnosticsParams params;
            // Diagnostics for other URIs are thrown away while searching, so a later call cannot
            // see them. The result is null if no match comes within WAIT seconds.
            do {
                params = diagnostics.poll(WAIT, TimeUnit.SECONDS);
            } while (params != null && !params.getUri().equals(uri));
            return params;
        }

        @Override public void doneIndexing() { doneIndexing.add(true); }
        @Override public void telemetryEvent(Object object) { telemetry.add(object); }
        @Override public void publishDiagnostics(PublishDiagnosticsParams params) { diagnostics.add(params); }
        @Override public void showMessage(MessageParams params) { messages.add(params); }
        @Override public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
            // A request with buttons is recorded as a plain message and answered with no chosen
            // action.
            messages.add(new MessageParams(params.getType(), params.getMessage()));
            return CompletableFuture.completedFuture(null);
        }
        @Override public void logMessage(MessageParams message) { }
    }
}
