/*
 * Keeps an Apex index database in step with the Apex classes and SObject faux classes of an SFDX
 * workspace. As a Guava scheduled service, startUp scans the workspace, compares each file's
 * modification time and size with what the index last recorded, and sorts the differences into
 * DELETE, UPDATE and CREATE operations. buildCache then compiles and inserts those operations and
 * regenerates typings from the namespace-to-URI maps. Afterwards, watched-file events are queued
 * and drained every few seconds by runOneIteration, while editor changes re-index a document and
 * its dependents at once. Most methods synchronize on the instance, so scans, queue draining and
 * edits never interleave.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.typings.Typings;
import apex.jorje.lsp.impl.utils.ApexIndexerOperationEnum;
import apex.jorje.lsp.impl.utils.ApexIndexerOperationForUri;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.utils.SourceGroupEnum;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FileEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guava starts the service by calling startUp once, then calls runOneIteration on the schedule
 * that scheduler returns; the editor lifecycle and workspace callbacks arrive on other threads.
 */
@Singleton
public class ApexIndexer extends AbstractScheduledService implements WorkspaceChangeListener, DocumentLifecycleHandler {
    /**
     * Matches any path whose last characters are ".cls", at any depth; runOneIteration only acts
     * on class files that pass this check.
     */
    public static final PathMatcher CLS_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.cls");
    public static final PathMatcher TRG_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.trigger");
    public static final String SOURCE_BASED_TYPES_SCHEME = "file:///";

    private static final Logger logger = LoggerFactory.getLogger(ApexIndexer.class);

    private final Provider<ServerSetup> serverSetupProvider;
    private final Provider<IApexIndex> apexIndexProvider;
    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final CachingSymbolProvider symbolProvider;
    private final ConverterFactory converterFactory;
    private final SfdxProjects sfdxProjectUtil;
    /**
     * Highest text-document version seen per document URI string, so handleDidChange can drop
     * edits older than one already processed.
     */
    private final Map<String, Integer> currentDocVersion = Maps.newHashMap();
    /**
     * Concurrent queue, so didChangeWatchedFiles can add events while runOneIteration removes them
     * until the queue is empty.
     */
    private final Queue<FileEvent> fileEvents = Queues.newConcurrentLinkedQueue();
    private final Typings typings;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final DependentCompilationTracker dependentCompilationTracker;
    private final TelemetryHandler telemetryHandler;

    /**
     * Namespace to URIs of the workspace's Apex classes; replaced on each scan and updated one URI
     * at a time by Created and Deleted file events.
     */
    private Map<String, Set<URI>> apexUris = Maps.newHashMap();
    private Map<String, Set<URI>> customObjectUris = Maps.newHashMap();
    private Map<String, Set<URI>> standardObjectUris = Maps.newHashMap();
    /**
     * Starts true so scheduled iterations do nothing until the first startUp has finished; startUp
     * sets it back to false in its finally block.
     */
    private boolean isInitializing = true;
    private Optional<SfdxProject> sfdxProject;
    /**
     * Counted down at the end of each startUp; startUp replaces it with a fresh latch when the old
     * one is already at zero, so a waiter sees each rerun.
     */
    private CountDownLatch startupLatch = new CountDownLatch(1);

    /**
     * Once set by a failed index insertion it stays set for this instance; nothing in this class
     * clears it.
     */
    private boolean exceptionThrownInInsertCodeUnit = false;

    @Inject
    public ApexIndexer(Provider<ServerSetup> serverSetupProvider, Provider<IApexIndex> apexIndexProvider, ApexDocumentService documentService, ApexCompilerService compilerService, CachingSymbolProvider symbolProvider, ConverterFactory converterFactory, SfdxProjects sfdxProjectUtil, Typings typings, ReferenceLocationProvider referenceLocationProvider, DependentCompilationTracker dependentCompilationTracker) {
        this.serverSetupProvider = serverSetupProvider;
        this.apexIndexProvider = apexIndexProvider;
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.symbolProvider = symbolProvider;
        this.converterFactory = converterFactory;
        this.sfdxProjectUtil = sfdxProjectUtil;
        this.typings = typings;
        this.referenceLocationProvider = referenceLocationProvider;
        this.dependentCompilationTracker = dependentCompilationTracker;
        sfdxProject = Optional.empty();
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * Reruns the full startup scan from within a scheduled iteration; the lock is reentrant, so
     * calling the synchronized startUp here does not block.
     */
    private synchronized void reinitialize() {
        startUp();
    }

    @VisibleForTesting
    public synchronized void clearOldCache() {
        // The finally block invalidates the symbol cache even if clearing the index throws, though
        // typings are then left in place because the exception skips the next step.
        try {
            apexIndexProvider.get().clearCache();
        } finally {
            symbolProvider.invalidateAll();
        }
        typings.removeTypeDefinitionFiles();
    }

    /**
     * Reads each file into a SourceFile, compiles the whole batch in one call, then stores and
     * inserts every resulting code unit.
     */
    private void buildCacheInternal(List<ApexIndexerOperationForUri> classesToProcess) {
        List<SourceFile> sourceFiles = Lists.newArrayList();
        TelemetryData telemetryData = new TelemetryData(ApexIndexer.class.getSimpleName());
        try {
            for (ApexIndexerOperationForUri sourceOperation : classesToProcess) {
                // The file's URI string becomes the known name, which insertCodeUnit later uses to
                // look up the index's resource file; the trusted flag also marks the source as
                // file based.
                SourceFile sourceFile = SourceFile.builder()
                        .setBody(new String(Files.readAllBytes(Paths.get(sourceOperation.sourceUri))))
                        .setNamespace(Namespaces.create(sourceOperation.namespace))
                        .setKnownName(sourceOperation.sourceUri.toString())
                        .setFileBased(sourceOperation.isTrustedSource)
                        .setTrusted(sourceOperation.isTrustedSource).build();
                sourceFiles.add(sourceFile);
                // Only trusted sources are registered with the document service as faux classes.
                if (sourceOperation.isTrustedSource) {
                    documentService.addFauxClass(sourceOperation.sourceUri);
                }
            }
        } catch (IOException ioe) {
            String errorTitle = "Unable to analyze user-defined types from filesystem";
            logger.error(errorTitle, ioe);
            telemetryData.addError(errorTitle, ioe);
            telemetryHandler.send(telemetryData);
        }
        // Compilation happens outside the try, so it runs even after a read failure, possibly on
        // an empty list.
        List<CodeUnit> codeUnits = compilerService.compile(sourceFiles);
        for (CodeUnit codeUnit : codeUnits) {
            cacheCodeUnit(codeUnit);
            insertCodeUnit(codeUnit);
        }
    }

    /**
     * Applies one startup scan's operations, then rebuilds typings and clears the compiler's
     * startup cache, which cacheCodeUnit fills during this pass.
     */
    private synchronized void buildCache(Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations) {
        logger.info("ApexIndexer: Applying found changes");
        for (Map.Entry<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> entry : sourceOperations.entrySet()) {
            ApexIndexerOperationEnum operation = entry.getKey();
            List<ApexIndexerOperationForUri> operations = entry.getValue();
            switch (operation) {
                case DELETE:
                    logger.info("ApexIndexer: Deleting {} orphaned Apex artifacts from Apex DB", operations.size());
                    for (ApexIndexerOperationForUri operationForUri : operations) {
                        logger.debug("ApexIndexer: Deleting {} from Apex DB", operationForUri.apexResourceFilePath);
                        deleteTypeInfo(operationForUri.apexResourceFilePath);
                    }
                    break;
                // Old index entries are deleted before recompiling so types that no longer exist
                // in the file do not stay in the index.
                case UPDATE:
                    logger.info("ApexIndexer: Updating {} Apex artifacts in Apex DB", operations.size());
                    for (ApexIndexerOperationForUri operationForUri : operations) {
                        deleteTypeInfo(operationForUri.apexResourceFilePath);
                    }
                    buildCacheInternal(operations);
                    break;
                case CREATE:
                    logger.info("ApexIndexer: Creating {} Apex artifacts in Apex DB", operations.size());
                    buildCacheInternal(operations);
                    break;
            }
        }
        // Typings are rebuilt from all three URI maps only here, so single-file events in
        // runOneIteration do not refresh them until the next rescan.
        generateTypings();
        compilerService.clearIndexerStartupCache();
    }

    private void generateTypings() {
        typings.removeTypeDefinitionFiles();
        typings.generateTypeDefinitions(apexUris);
        typings.generateTypeDefinitions(customObjectUris);
        typings.generateTypeDefinitions(standardObjectUris);
    }

    /**
     * Totals the set sizes across namespaces, for example namespaces a with two URIs and b with
     * one give 3.
     */
    synchronized long getUriCount(Map<String, Set<URI>> uriMap) {
        return uriMap.values().stream().mapToLong(Collection::size).sum();
    }

    /**
     * Hands the unit to the compiler service's startup cache; buildCache clears that cache when it
     * finishes and startUp clears the compiler cache afterwards.
     */
    public synchronized void cacheCodeUnit(CodeUnit codeUnit) {
        compilerService.cacheCodeUnitForIndexerStartup(codeUnit);
    }

    /**
     * Insert the code unit into the Apex Index
     *
     * @param codeUnit
     */
    @VisibleForTesting
    public synchronized void insertCodeUnit(CodeUnit codeUnit) {
        // Runs in three steps: insert the code unit and collect its reference data, look up the
        // resource file that insertion produced, then store the references against that file.
        IApexIndex apexIndex = apexIndexProvider.get();
        TelemetryData telemetryData = new TelemetryData(ApexIndexer.class.getSimpleName());

        // Insert code unit.
        List<ReferenceInfo> referenceInfos;
        try {
            referenceInfos = apexIndex.insertCodeUnit(codeUnit);
        } catch (Exception e) {
            String errorTitle = "Exception thrown in traversing codeunit for references";
            logger.error(errorTitle, e);
            telemetryData.addError(errorTitle, e);
            telemetryHandler.send(telemetryData);

            exceptionThrownInInsertCodeUnit = true;
            referenceInfos = new ArrayList<>();
        }

        // Get IApexResourceFile. This depends only on ApexIndexProvider.
        IApexResourceFile resourceFile;
        // The resource file lookup runs under the database write lock, released in finally even if
        // the lookup throws.
        apexIndex.getDb().acquireWriteLock();
        try {
            resourceFile = apexIndex.getResourceFile(codeUnit.getSourceFile().getKnownName());
        } finally {
            apexIndex.getDb().releaseWriteLock();
        }

        // Without a resource file there is nothing to attach references to, so the method reports
        // the known name and returns without creating references.
        if (resourceFile == null) {
            String errorTitle = String.format("Unable to find resource file for %s", codeUnit.getSourceFile().getKnownName());
            logger.error(errorTitle);
            telemetryData.add("Error", errorTitle);
            telemetryHandler.send(telemetryData);
            return;
        }

        // Insert all references in code unit. This depends only on ApexIndexProvider.
        referenceLocationProvider.createReferences(resourceFile, referenceInfos, apexIndex.getDb());
    }

    private synchronized Optional<SfdxProject> constructSfdxProject() {
        Optional<SfdxProject> sfdxProject = sfdxProjectUtil.constructSfdxProject();
        return sfdxProject;
    }

    /**
     * Adds the URI to its namespace's set, creating a one-element set the first time a namespace
     * appears.
     */
    private void addApexUri(String namespace, URI docUri) {
        Set<URI> uris = apexUris.get(namespace);
        if (uris != null) {
            uris.add(docUri);
        } else {
            apexUris.put(namespace, Sets.newHashSet(docUri));
        }
    }

    /**
     * True when the file lies under the standard or custom objects directory that the project
     * utility reports.
     */
    private synchronized boolean isSObjectFauxClass(Path file) {
        return file.startsWith(sfdxProjectUtil.getStandardObjectsDir()) || file.startsWith(sfdxProjectUtil.getCustomObjectsDir());
    }

    /**
     * Always false when no SFDX project was built, so without a project only SObject faux classes
     * count as valid.
     */
    private synchronized boolean isUnderPackageDirectory(Path file) {
        return sfdxProject.isPresent() && sfdxProject.get().isUnderPackageDirectory(file);
    }

    private synchronized boolean isValidClass(Path file) {
        return isUnderPackageDirectory(file) || isSObjectFauxClass(file);
    }

    @Override
    public synchronized void didChangeConfiguration(DidChangeConfigurationParams didChangeConfigurationParams) {
    }

    /**
     * Only queues the standardized events; the actual index work happens later in runOneIteration,
     * on the scheduler's thread.
     */
    @Override
    public synchronized void didChangeWatchedFiles(DidChangeWatchedFilesParams didChangeWatchedFilesParams) {
        fileEvents.addAll(VSCode.standardizeFileEvents(didChangeWatchedFilesParams.getChanges()));
        logger.debug("didChangeWatchedFiles " + fileEvents.size());
    }

    @VisibleForTesting
    synchronized void runOne() {
        boolean priorIsInitializing = isInitializing;
        try {
            // We're testing the diff processing - don't pretend to be initializing
            isInitializing = false;
            runOneIteration();
        } finally {
            isInitializing = priorIsInitializing;
        }
    }

    @Override
    protected synchronized void runOneIteration() {
        boolean processingChangesToSObjects = false;
        if (isInitializing) {
            return;
        }
        // The project file is expected at the workspace root, and an event whose path equals this
        // one triggers a rescan.
        Path sfdxProjectFilePath = Paths.get(serverSetupProvider.get().getRootPath(), "sfdx-project.json");

        while (!fileEvents.isEmpty()) {
            FileEvent change = fileEvents.remove();
            String uri = change.getUri();
            Path path = Paths.get(URI.create(uri));
            // SObject events are only noted, not applied one by one; a single reinitialize after
            // the loop covers however many of them arrived.
            if (isSObjectFauxClass(path)) {
                if (!processingChangesToSObjects) {
                    processingChangesToSObjects = true;
                    logger.info("Processing changes to SObjects " + change.getType());
                }
                continue;
            }
            // Class files that the project utility reports as standard Apex are skipped, so only
            // workspace classes change the index here.
            if (CLS_MATCHER.matches(path) && !sfdxProjectUtil.isStandardApex(uri)) {
                switch (change.getType()) {
                    case Created:
                        // SObject paths were already skipped above, so here isValidClass in effect
                        // requires the class to lie under a package directory.
                        if (isValidClass(path)) {
                            URI docUri = URI.create(uri);
                            String namespace = documentService.retrieveNamespace(docUri);
                            // The URI is recorded under its namespace before indexing, so the
                            // counts in the startup metrics and the URI maps stay in step with the
                            // new file.
                            addApexUri(namespace, docUri);
                            insertTypeInfo(uri);
                        }
                        break;
                    case Changed:
                        if (isValidClass(path)) {
                            // Changed files are re-indexed by delete and insert, and their
                            // namespace entry in apexUris is left as it is.
                            updateTypeInfo(uri);
                        }
                        break;
                    case Deleted:
                        if (isValidClass(path)) {
                            URI docUri = URI.create(uri);
                            String namespace = documentService.retrieveNamespace(docUri);
                            // A namespace with no set yet is skipped, and the index entries are
                            // still deleted.
                            Set<URI> uris = apexUris.get(namespace);
                            if (uris != null) {
                                uris.remove(docUri);
                            }
                            deleteTypeInfo(uri);
                        }
                        break;
                    default:
                }
            } else if (Objects.equals(path, sfdxProjectFilePath)) {
                // Reinitializes right away, and again for each further project-file event in the
                // same batch.
                reinitialize();
            }
        }
        if (processingChangesToSObjects) {
            reinitialize();
        }
    }

    @Override
    public synchronized void startUp() {
        logger.info("ApexIndexer: Start indexer.");
        Stopwatch stopwatch = Stopwatch.createStarted();
        TelemetryData telemetryData = new TelemetryData(String.format("%s-Startup", ApexIndexer.class.getSimpleName()));
        sfdxProject = constructSfdxProject();
        logger.info("ApexIndexer: Scanning user-defined types.");
        // The scan runs before the try, so a failure here, such as an IOException from file size
        // or time reads that is wrapped in a RuntimeException, leaves startUp without running the
        // finally steps.
        Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations = getApexIndexerOperationsForUris();
        isInitializing = true;
        // A latch already at zero belongs to an earlier run, so a new one is made for tests
        // waiting on this run.
        if (startupLatch.getCount() == 0L) {
            startupLatch = new CountDownLatch(1);
        }
        try {
            // Without an SFDX project nothing is built, even if the scan found SObject files; an
            // empty change list is only logged.
            sfdxProject.ifPresent(workspace -> {
                if (!sourceOperations.isEmpty()) {
                    buildCache(sourceOperations);
                } else {
                    logger.info("ApexIndexer: No indexing changes found");
                }
            });
        } catch (Exception e) {
            telemetryData.add(e);
            logger.info("ApexIndexer: Error during startup", e);
        } finally {
            isInitializing = false;
            startupLatch.countDown();
            compilerService.clearCache();
            // The client is checked for null because startup can run with no connected language
            // client.
            if (serverSetupProvider.get().getLanguageClient() != null) {
                serverSetupProvider.get().getLanguageClient().doneIndexing();
            }
        }
        stopwatch.stop();
        logIndexerStartupMetrics(stopwatch, telemetryData);
    }

    @Override
    protected Scheduler scheduler() {
        // Guava fixed-rate schedule: the first iteration runs 10 seconds after start, then one
        // every 5 seconds.
        return Scheduler.newFixedRateSchedule(10, 5, TimeUnit.SECONDS);
    }

    private void logIndexerStartupMetrics(Stopwatch stopwatch, TelemetryData telemetryData) {
        long standardObjectsCount = getUriCount(standardObjectUris);
        long customObjectsCount = getUriCount(customObjectUris);
        long apexFilesCount = getUriCount(apexUris);
        // Counts only files with errors whose URI lies under a package directory, so SObject faux
        // classes and files outside the project are excluded.
        long errorFilesCount = getFilesWithErrorsFromDB().stream().filter(filename -> isUnderPackageDirectory(Paths.get(URI.create(filename)))).count();
        Runtime rt = Runtime.getRuntime();
        long totalMemory = getMemoryMB(rt.totalMemory());
        long usedMemory = getMemoryMB((rt.totalMemory() - rt.freeMemory()));

        telemetryData.add("StandardObjects", standardObjectsCount);
        telemetryData.add("CustomObjects", customObjectsCount);
        telemetryData.add("ApexFiles", apexFilesCount);
        telemetryData.add("ErrorFiles", errorFilesCount);
        telemetryData.add("Used Memory (MB)", usedMemory);
        telemetryData.add("Total Memory (MB)", totalMemory);
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);

        logger.info("ApexIndexer: StandardObjects: {}", standardObjectsCount);
        logger.info("ApexIndexer: CustomObjects: {}", customObjectsCount);
        logger.info("ApexIndexer: ApexFiles: {}", apexFilesCount);
        logger.info("ApexIndexer: ErrorFiles: {}", errorFilesCount);
        logger.info("ApexIndexer: Total Memory (MB): {}", totalMemory);
        logger.info("ApexIndexer: Used Memory (MB): {}", usedMemory);
        logger.info("ApexIndexer: Scanning user-defined types took {} ms.", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Pairs every workspace URI with its index entry to choose CREATE, UPDATE or NO_CHANGE, adds a
     * DELETE for indexed files no longer in the workspace, and groups the result by operation.
     */
    private Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> getApexIndexerOperationsForUris() {
        logger.info("ApexIndexer: Scanning workspace source.");
        Map<String, Set<URI>> allUris = loadWorkspaceSourceUris();
        // A set of URI strings, so the orphan check below can test each indexed filename in
        // constant time.
        Set<String> allUrisAsSet = allUris.values().parallelStream().flatMap(Collection::parallelStream)
                .map(URI::toString).collect(Collectors.toSet());
        List<IApexResourceFile> apexResourceFiles = getApexResourceFiles();
        IApexIndex apexIndex = apexIndexProvider.get();
        logger.info("ApexIndexer: Building change list.");
        Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations;
        // The read lock is held for the whole stream because each element looks up its resource
        // file in the index.
        try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
            sourceOperations =
                    Stream.concat(
                            allUris.entrySet().stream()
                                    .flatMap((Map.Entry<String, Set<URI>> entry) -> {
                                        String namespace = entry.getKey();
                                        Set<URI> uris = entry.getValue();
                                        return uris.stream().map((URI uri) -> {
                                            FileTime lastModified = getFileTime(uri);
                                            long fileSize = getFileSize(uri);
                                            SourceGroupEnum sourceGroup = getSourceGroup(uri);
                                            Optional<IApexResourceFile> apexResourceFile =
                                                    Optional.ofNullable(apexIndex.findResourceFile(uri.toString()));
                                            // The decision compares index and disk: a file last
                                            // scanned at 1000 ms and modified at 900 ms with the
                                            // same size is NO_CHANGE, modified at 1200 ms it is
                                            // UPDATE, and with no index entry it is CREATE.
                                            return new ApexIndexerOperationForUri(
                                                    uri,
                                                    namespace,
                                                    apexResourceFile.orElse(null),
                                                    apexResourceFile.map((IApexResourceFile arf) ->
                                                            arf.getTimeLastScanned() >= lastModified.toMillis() && getFileSize(arf.getFilename().toString()) == fileSize ?
                                                                    ApexIndexerOperationEnum.NO_CHANGE :
                                                                    ApexIndexerOperationEnum.UPDATE)
                                                            .orElse(ApexIndexerOperationEnum.CREATE),
                                                    sourceGroup,
                                                    SourceGroupEnum.isGroupTrusted(sourceGroup),
                                                    apexResourceFile.map((IApexResourceFile arf) -> arf.getFilename().toString()).orElse(null));
                                        });
                                    }),
                            apexResourceFiles.stream().filter(arf -> {
                                String filename = arf.getFilename().toString();
                                return !filename.contains("StandardApexLibrary")
                                        && !allUrisAsSet.contains(filename);
                            }).map((IApexResourceFile arf) ->
                                    new ApexIndexerOperationForUri(
                                            null,
                                            null,
                                            arf,
                                            ApexIndexerOperationEnum.DELETE,
                                            SourceGroupEnum.ANY,
                                            false,
                                            arf.getFilename().toString()))
                    ).filter(ApexIndexerOperationForUri::requiresChange)
                            .sorted(Comparator.comparing(ApexIndexerOperationForUri::getOperation)
                                    .thenComparing(ApexIndexerOperationForUri::getSourceGroup))
                            .collect(Collectors.groupingBy(ApexIndexerOperationForUri::getOperation));
        }

        return sourceOperations;
    }

    /**
     * Parses the string as a URI, so it must be a URI such as an index filename and not a plain
     * path.
     */
    private long getFileSize(String string) {
        return getFileSize(URI.create(string));
    }

    private long getFileSize(URI uri) {
        // An IOException, such as a file that is missing, is rethrown unchecked and aborts the
        // stream that called it.
        try {
            return Files.size(Paths.get(uri));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The checks run in a fixed order, and any URI none of them matches counts as custom Apex.
     */
    private SourceGroupEnum getSourceGroup(URI uri) {
        String uriPath = uri.toString();
        if (sfdxProjectUtil.isCustomSObject(uriPath)) {
            return SourceGroupEnum.CUSTOM_SOBJECT;
        } else if (sfdxProjectUtil.isStandardSObject(uriPath)) {
            return SourceGroupEnum.STANDARD_SOBJECT;
        } else if (sfdxProjectUtil.isStandardApex(uriPath)) {
            return SourceGroupEnum.STANDARD_APEX_OBJECT;
        } else {
            return SourceGroupEnum.CUSTOM_APEX_OBJECT;
        }
    }

    /**
     * Like getFileSize, turns an IOException into an unchecked exception.
     */
    private static FileTime getFileTime(URI uri) {
        try {
            return Files.getLastModifiedTime(Paths.get(uri));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<IApexResourceFile> getApexResourceFiles() {
        // Uses the source-based scheme as the fuzzy search term to fetch the source-based resource
        // files in the index, under a read lock closed by try-with-resources.
        try (IReader ignored = apexIndexProvider.get().getDb().acquireReadLock()) {
            return apexIndexProvider.get().fuzzyFindResourceFiles(SOURCE_BASED_TYPES_SCHEME);
        }
    }

    /**
     * Replaces the standard and custom object maps, and replaces apexUris only when a project
     * exists, then merges all three by namespace into a new map.
     */
    private Map<String, Set<URI>> loadWorkspaceSourceUris() {
        standardObjectUris = sfdxProjectUtil.getApexSourceFilesFromTools(sfdxProjectUtil.getStandardObjectsDir());
        customObjectUris = sfdxProjectUtil.getApexSourceFilesFromTools(sfdxProjectUtil.getCustomObjectsDir());
        sfdxProject.ifPresent(project ->
                apexUris = sfdxProjectUtil.getSfdxFiles(project));

        return Stream.of(standardObjectUris, customObjectUris, apexUris)
                .parallel()
                .flatMap((Map<String, Set<URI>> map) -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (a, b) -> {
                            Set<URI> newSet = new HashSet<>();
                            newSet.addAll(a);
                            newSet.addAll(b);
                            return newSet;
                        }));
    }

    private Map<String, Set<URI>> getApexUrisFromProject() {
        return sfdxProject.map(sfdxProjectUtil::getSfdxFiles).orElseGet(HashMap::new);
    }

    /**
     * Integer division rounds down, so 3,000,000 bytes gives 2.
     */
    private long getMemoryMB(long memoryData) {
        return memoryData / 1048576;
    }

    // Used to wait during tests
    @VisibleForTesting
    public CountDownLatch getStartupLatch() {
        return startupLatch;
    }

    @VisibleForTesting
    public synchronized void insertTypeInfo(String uri) {
        insertTypeInfoReturnCodeUnit(uri);
    }

    @VisibleForTesting
    synchronized CodeUnit insertTypeInfoReturnCodeUnit(String uri) {
        Optional<Document> optDoc = documentService.retrieve(URI.create(uri));
        // A one-element array lets the lambda pass the compiled unit out, since the local it
        // writes must be effectively final.
        CodeUnit[] resultCodeUnit = {null};
        optDoc.ifPresent(doc -> {
            CodeUnit codeUnit = compilerService.compile(doc);
            insertCodeUnit(codeUnit);
            resultCodeUnit[0] = codeUnit;
        });
        return resultCodeUnit[0];

    }

    @VisibleForTesting
    public synchronized void deleteTypeInfo(String uri) {
        IApexIndex apexIndex = this.apexIndexProvider.get();

        apexIndex.getDb().acquireWriteLock();
        try {

            List<IApexResourceFile> apexResourceFiles = apexIndex.fuzzyFindResourceFiles(uri);
            for (IApexResourceFile apexResourceFile : apexResourceFiles) {
                apexResourceFile.getTypes().forEach(type -> {
                    // Cached symbols are invalidated by lower-cased Apex type name before the file
                    // is deleted, while its types can still be read.
                    symbolProvider.invalidate(type.getTypeId().getApexName().toLowerCase());
                });
                apexResourceFile.delete();
            }
        } finally {
            apexIndex.getDb().releaseWriteLock();
        }
    }

    @VisibleForTesting
    synchronized void updateTypeInfo(String uri) {
        deleteTypeInfo(uri);
        insertTypeInfo(uri);
    }

    @Override
    public synchronized void handleDidOpen(DidOpenTextDocumentParams params) {
    }

    @Override
    public synchronized void handleDidChange(DidChangeTextDocumentParams params) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String docUri = params.getTextDocument().getUri();

        TelemetryData telemetryData = new TelemetryData(String.format("%s-handleDidChange", ApexIndexer.class.getSimpleName()));

        Integer documentVersion = params.getTextDocument().getVersion();
        try {
            // With stored version 5, version 4 returns early and version 5 is processed again; a
            // null version skips the check entirely.
            if (documentVersion != null) {
                int latestVersion = currentDocVersion.getOrDefault(params.getTextDocument().getUri(), 0);
                if (documentVersion < latestVersion) {
                    // This early return also skips the telemetry send at the end of the method.
                    return;
                }
                currentDocVersion.put(params.getTextDocument().getUri(), documentVersion);
            }
            if (isValidClass(Paths.get(URI.create(docUri)))) {
                updateTypeInfo(docUri);
                // Each dependent is re-indexed with the same delete and insert as the edited
                // document, after it.
                List<String> dependentCompilations = dependentCompilationTracker.removeForIndexing(docUri);
                dependentCompilations.forEach(this::updateTypeInfo);
                telemetryData.add("DependentCompilations", dependentCompilations.size());
            }
        } catch (Exception e) {
            telemetryData.add(e);
        }

        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
    }

    /**
     * Reads the list of files with errors while holding the database write lock, released in
     * finally.
     */
    private List<String> getFilesWithErrorsFromDB() {
        IApexIndex apexIndex = apexIndexProvider.get();
        apexIndex.getDb().acquireWriteLock();
        try {
            return apexIndex.getFilesWithErrors();
        } finally {
            apexIndex.getDb().releaseWriteLock();
        }
    }

    @Override
    public synchronized void handleDidClose(DidCloseTextDocumentParams params) {
    }

    @Override
    public synchronized void handleDidSave(DidSaveTextDocumentParams params) {
    }

    @VisibleForTesting
    public boolean hasExceptionInProcessingCodeUnits() {
        return exceptionThrownInInsertCodeUnit;
    }
}
