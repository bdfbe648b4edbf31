/*
 * Runs the real index services over a temporary copy of a sample workspace and checks what the
 * index then answers. start() builds a ServerSetup with synchronized init jobs and a proxy client
 * that counts doneIndexing. It then starts Guava's ServiceManager, and the test relies on indexing
 * having finished by the time that returns. Index reads are made under the database read lock. The
 * test then edits and deletes files, reports the changes to the indexer, and runs one indexer
 * pass. Finally it stops the services and starts a second injector on the same root, to check that
 * the index saved on disk is reopened and updated.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.references.DBBackedReferenceProvider;
import apex.jorje.lsp.impl.services.ServiceManagerProvider;
import apex.jorje.lsp.impl.services.StandardCompilerService;
import apex.jorje.lsp.impl.symbols.ApexSymbolProvider;
import apex.jorje.lsp.impl.telemetry.StandardTelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.typings.TypeDefinitionLifecycleHandler;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;
import apex.jorje.lsp.impl.workspace.StandardDependentCompilationTracker;
import apex.jorje.semantic.symbol.member.method.MethodInfo;

import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;

/**
 * The index job on the sample workspace: the prelude opens the index and compiles the standard
 * library, the indexer indexes the workspace and its custom object and reports it is done; the
 * index then answers lookups, test methods and references, follows file changes and deletions,
 * and the typings are on disk and follow a save.
 */
public class IndexJobTest {

    @Test
    public void sampleWorkspaceIsIndexedAndFollowsChanges() throws Exception {
        // The test works on a copy because it rewrites and deletes workspace files and writes the
        // index and typings inside the root.
        final Path root = copySampleWorkspace();
        final Path classes = root.resolve("force-app/main/default/classes");
        final AtomicInteger doneIndexing = new AtomicInteger();
        Injector injector = start(root, doneIndexing);
        assertThat(doneIndexing.get(), is(1));
        // The index is kept as a file inside the workspace copy, which is what lets the second
        // start reopen it.
        assertThat(Files.exists(root.resolve(".sfdx/tools/252/apex.db")), is(true));

        IApexIndex index = injector.getInstance(IApexIndex.class);
        // Captured under the first start's lock but asserted only at the end, so the check applies
        // to the first indexing run.
        final List<String> filesWithErrors;
        // The try block exists only to release the read lock. The reader variable itself is never
        // used.
        try (IReader ignored = index.getDb().acquireReadLock()) {
            filesWithErrors = index.getFilesWithErrors();
            assertThat(apexNames(index.fuzzyFindTypeIds("Invoice")),
                    hasItems("InvoiceNamer", "InvoiceService", "InvoiceServiceTest"));
            // A dotted prefix still finds a nested library type.
            assertThat(apexNames(index.fuzzyFindTypeIds("Database.Save")), hasItem("Database.SaveResult"));
            // The library's own methods and those the prelude patches in.
            assertThat(methodNames(index.findExactTypeId("System.Database")), hasItems("query", "insert", "upsert"));

            IApexTypeId service = index.findExactTypeId("InvoiceService");
            assertThat(methodNames(service), hasItems("labels", "create"));
            IApexTypeId invoiceException = index.findExactTypeId("InvoiceService.InvoiceException");
            assertThat(invoiceException.getParent().getApexName(), is("Exception"));
            assertThat(invoiceException.getEnclosingType().getApexName(), is("InvoiceService"));
            assertThat(index.findExactTypeId("Invoice__c").getType().isSObject(), is(true));
            assertThat(index.findExactTypeId("Invoice__c").getType().getFields().stream()
                    .map(field -> field.getFieldName()).collect(Collectors.toList()), hasItems("Id", "Name", "Amount__c"));

            List<? extends IApexMethod> tests = index.getTestMethods();
            assertThat(tests.stream().map(m -> m.getMethodName() + "@" + m.getLocation().getLine()).collect(Collectors.toList()),
                    containsInAnyOrder("labelsAreNumbered@4", "createReturnsTheNewId@11"));
            // Both test methods belong to InvoiceServiceTest, so the check holds whichever order
            // the index returns them in.
            assertThat(tests.get(0).getDefiningType().getTypeId().getApexName(), is("InvoiceServiceTest"));
        }

        // The test service sends the same methods to the client, with 0-based locations.
        String testMethods = new com.google.gson.Gson().toJson(
                injector.getInstance(apex.jorje.lsp.impl.tests.StandardTestService.class).getTestMethods().get());
        // stringContainsInOrder depends on Gson writing methodName, definingType and the location
        // fields in that order.
        assertThat(testMethods, org.hamcrest.Matchers.stringContainsInOrder(
                "\"methodName\":\"labelsAreNumbered\"", "\"definingType\":\"InvoiceServiceTest\"", "\"line\":3"));

        // References of InvoiceNamer.label, used twice from InvoiceService.
        URI namerUri = classes.resolve("InvoiceNamer.cls").toUri();
        // The compiler compiles the stored InvoiceNamer document, and the test keeps the first
        // static method named label. This MethodInfo is the symbol whose references are looked up.
        MethodInfo label = injector.getInstance(ApexCompilerService.class)
                .compile(injector.getInstance(ApexDocumentService.class).retrieve(namerUri).get())
                .getType().methods().getStatics().stream()
                .filter(method -> method.getName().equals("label")).findFirst().get();
        List<Location> references = injector.getInstance(ReferenceLocationProvider.class).getReferenceLocations(index, label);
        // Locations use 0-based lines, and only those in InvoiceService.cls are kept, so other
        // files that call label don't affect the result.
        assertThat(references.stream()
                        .filter(location -> location.getUri().endsWith("InvoiceService.cls"))
                        .map(location -> location.getRange().getStart().getLine())
                        .collect(Collectors.toList()),
                hasItems(7, 14));

        // The typings of the exposed class and of the custom object are written.
        Path typings = root.resolve(".sfdx/typings/lwc");
        assertThat(Files.readString(typings.resolve("apex/InvoiceService.d.ts")), containsString("InvoiceService.labels"));
        assertThat(Files.readString(typings.resolve("sobjects/Invoice__c.d.ts")), containsString("Invoice__c.Amount__c"));

        // A saved class gets its typings rewritten.
        Path service = classes.resolve("InvoiceService.cls");
        // The pattern matches the final closing brace plus any trailing whitespace up to the end
        // of the file. It is replaced with a new @AuraEnabled method and a fresh closing brace,
        // which adds the method inside the class.
        Files.writeString(service, Files.readString(service).replaceFirst("\\}\\s*$",
                "    @AuraEnabled\n    public static Integer total() { return 0; }\n}\n"), StandardCharsets.UTF_8);
        // The typings handler is called directly, so this step needs no dispatcher or document
        // store update.
        injector.getInstance(TypeDefinitionLifecycleHandler.class).handleDidSave(
                new DidSaveTextDocumentParams(new TextDocumentIdentifier(service.toUri().toString())));
        assertThat(Files.readString(typings.resolve("apex/InvoiceService.d.ts")), containsString("InvoiceService.total"));

        // A method added to a file and a deleted file, as the client reports them.
        ApexIndexer indexer = injector.getInstance(ApexIndexer.class);
        Path namer = classes.resolve("InvoiceNamer.cls");
        Files.writeString(namer, Files.readString(namer).replaceFirst("\\}\\s*$",
                "    public static String shortLabel(String name) { return name.left(10); }\n}\n"), StandardCharsets.UTF_8);
        Path test = classes.resolve("InvoiceServiceTest.cls");
        Files.delete(test);
        // The file is changed and the other deleted on disk before the client-style events are
        // queued. The pass on the next line then reads the files in their new state.
        indexer.didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of(
                new FileEvent(namer.toUri().toString(), FileChangeType.Changed),
                new FileEvent(test.toUri().toString(), FileChangeType.Deleted))));
        // Runs a single pass on the calling thread, so the reads below see its result.
        indexer.runOneIteration();
        try (IReader ignored = index.getDb().acquireReadLock()) {
            assertThat(methodNames(index.findExactTypeId("InvoiceNamer")), hasItems("label", "shortLabel"));
            IApexTypeId deleted = index.findExactTypeId("InvoiceServiceTest");
            // After the deletion the lookup may return null or a type id with no type. Both are
            // accepted.
            assertThat(deleted == null ? null : deleted.getType(), is(nullValue()));
            assertThat(index.getTestMethods(), is(empty()));
        }
        // The first stack is stopped before the second start reopens the same index file.
        injector.getInstance(ServiceManager.class).stopAsync().awaitStopped(5, TimeUnit.SECONDS);

        // The next start opens the existing index and indexes only what changed.
        Injector again = start(root, doneIndexing);
        // The counter is shared with the first start, so a value of 2 means the second start
        // reported done exactly once.
        assertThat(doneIndexing.get(), is(2));
        IApexIndex reopened = again.getInstance(IApexIndex.class);
        try (IReader ignored = reopened.getDb().acquireReadLock()) {
            assertThat(methodNames(reopened.findExactTypeId("InvoiceNamer")), hasItem("shortLabel"));
            assertThat(reopened.findExactTypeId("System.Database"), is(not(nullValue())));
        }
        again.getInstance(ServiceManager.class).stopAsync().awaitStopped(5, TimeUnit.SECONDS);

        // The library compiled without errors on the first start. (The workspace's users of the
        // custom object are compiled in the same batch as its faux class, so they are marked until
        // they are compiled again; see the README.)
        assertThat(filesWithErrors.stream().filter(file -> file.contains("StandardApexLibrary"))
                .collect(java.util.stream.Collectors.toList()), is(empty()));
    }

    private static Injector start(Path root, AtomicInteger doneIndexing) throws Exception {
        ServerSetup setup = new ServerSetup();
        setup.setRootPath(root.toString());
        // Makes the init jobs run synchronously. The checks right after start() assume indexing
        // has already finished.
        setup.setEnableSynchronizedInitJobs(true);
        setup.setLanguageClient(recordingClient(doneIndexing));
        Injector injector = Guice.createInjector(new IndexModule(setup));
        // awaitHealthy throws if the services haven't become healthy within 120 seconds, or if one
        // of them fails.
        injector.getInstance(ServiceManager.class).startAsync().awaitHealthy(120, TimeUnit.SECONDS);
        return injector;
    }

    private static List<String> apexNames(List<IApexTypeId> typeIds) {
        return typeIds.stream().map(IApexTypeId::getApexName).collect(Collectors.toList());
    }

    private static List<String> methodNames(IApexTypeId typeId) {
        return typeId.getType().getMethods().stream().map(IApexMethod::getMethodName).collect(Collectors.toList());
    }

    private static Path copySampleWorkspace() throws Exception {
        // Paths.get on the resource URI needs the sample workspace to be a directory on the
        // default file system.
        Path source = Paths.get(IndexJobTest.class.getClassLoader().getResource("sample-workspace").toURI());
        Path target = Files.createTempDirectory("sample-workspace");
        // Files.walk lists each directory before its contents, so every directory exists before
        // any file is copied into it. The root relativizes to an empty path, so createDirectories
        // meets the existing temp directory, where it does nothing.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.collect(Collectors.toList())) {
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

    /** A client that counts doneIndexing and ignores every other call. */
    private static ExtendedLanguageClient recordingClient(AtomicInteger doneIndexing) {
        return (ExtendedLanguageClient) Proxy.newProxyInstance(IndexJobTest.class.getClassLoader(),
                new Class<?>[] {ExtendedLanguageClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("doneIndexing")) {
                        doneIndexing.incrementAndGet();
                    }
                    // Methods that return a CompletableFuture get one that is already completed
                    // with null. Every other method gets null back.
                    return method.getReturnType() == CompletableFuture.class ? CompletableFuture.completedFuture(null) : null;
                });
    }

    /** The server module's bindings for the index services. */
    private static final class IndexModule extends AbstractModule {
        private final ServerSetup setup;

        IndexModule(ServerSetup setup) {
            this.setup = setup;
        }

        @Override
        protected void configure() {
            // Guice builds ConverterFactory through assisted injection, and its create calls
            // produce TypeInfoConverter instances.
            install(new FactoryModuleBuilder()
                    .implement(TypeInfoConverter.class, TypeInfoConverter.class)
                    .build(ConverterFactory.class));
            // One index for the whole injector, so the indexer, the test services and the lookups
            // above all read the same database.
            bind(IApexIndex.class).toProvider(ApexIndexProvider.class).in(Singleton.class);
            bind(ApexCompilerService.class).to(StandardCompilerService.class).in(Singleton.class);
            bind(ServerSetup.class).toInstance(setup);
            bind(ServiceManager.class).toProvider(ServiceManagerProvider.class).in(Singleton.class);
            bind(CachingSymbolProvider.class).to(ApexSymbolProvider.class).in(Singleton.class);
            bind(ReferenceLocationProvider.class).to(DBBackedReferenceProvider.class);
            bind(ApexDocumentService.class).to(StandardApexDocumentService.class);
            bind(DependentCompilationTracker.class).to(StandardDependentCompilationTracker.class).in(Singleton.class);
            bind(TelemetryHandler.class).to(StandardTelemetryHandler.class).in(Singleton.class);
            // An eager singleton is created as soon as the injector is built, without anything
            // asking for it.
            bind(TelemetryFactory.class).asEagerSingleton();
        }
    }
}
