/*
 * Prepares the Apex type index when the language server starts: a fixed set of built-in types is
 * written to the index and the type cache, and, when the index database is not yet set up, the
 * bundled standard library is copied into the versioned tools storage folder, compiled, and each
 * top-level and nested type is stored under its source file. startUp runs these steps in order,
 * then launches asynchronous deletion of files left by other versions and starts the indexer.
 * Every index write happens under the database write lock, which is taken separately for each code
 * unit. SourceFilesCollector walks the library, either inside a jar or on disk, and builds the
 * source files fed to the compiler.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.Namespaces;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.symbols.ApexStandardTypeInfos;
import apex.jorje.lsp.impl.symbols.DatabaseSymbols;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.eclipse.jdt.internal.core.nd.IReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guava runs startUp once on a thread of its own when the service is started, and an exception
 * there moves the service to the failed state.
 */
@Singleton
public class ApexPreludeManagedService extends AbstractIdleService {

  /**
   * Name of the resource file that holds the built-in types; finding it in the index means they
   * were stored before, so only the in-memory cache needs filling.
   */
  public static final String APEX_BUILT_IN_TYPES_URI = "memory://apex-built-in-types";

  // Root used for standard library paths in a precompiled system DB; it is replaced with the
  // tools storage path at runtime.
  public static final String SYSTEM_DB_PLACEHOLDER_PATH_PREFIX = "/__SFDX_ProjecT_PaTh_PlaceHolder__";
  /**
   * Written into the index under APEX_BUILT_IN_TYPES_URI and added to TypeInfoCache on every
   * start; as a hash set, its iteration order does not follow this listing.
   */
  static final Set<TypeInfo> BUILT_IN_TYPES =
      Sets.newHashSet(
          TypeInfos.OBJECT,
          TypeInfos.BLOB,
          TypeInfos.CURRENCY,
          TypeInfos.ID,
          TypeInfos.VOID,
          TypeInfos.DECIMAL,
          TypeInfos.DOUBLE,
          TypeInfos.LONG,
          TypeInfos.INTEGER,
          TypeInfos.BOOLEAN,
          TypeInfos.STRING,
          TypeInfos.DATE_TIME,
          TypeInfos.DATE,
          TypeInfos.LIST,
          TypeInfos.SET,
          TypeInfos.MAP,
          TypeInfos.EXCEPTION,
          TypeInfos.SOBJECT,
          InternalTypeInfos.ENUM,
          ApexStandardTypeInfos.APEX_OBJECT,
          ApexStandardTypeInfos.APEX_EXCEPTION);
  private static final Logger logger = LoggerFactory.getLogger(ApexPreludeManagedService.class);
  /**
   * Read by SourceFilesCollector when it builds known names: true gives names under
   * SYSTEM_DB_PLACEHOLDER_PATH_PREFIX that toPlatformPath rebases later, while false gives the
   * real tools storage location.
   */
  public static Boolean PRECOMPILING_SYSTEM_DB = false;
  private final ApexCompilerService compilerService;
  private final Provider<IApexIndex> apexIndexProvider;
  private final ConverterFactory converterFactory;
  private final ApexIndexer apexIndexer;
  private final TelemetryHandler telemetryHandler;
  private final ApexDocumentService documentService;
  private final Provider<ServerSetup> serverSetupProvider;

  @Inject
  public ApexPreludeManagedService(
      Provider<IApexIndex> apexIndexProvider,
      ApexCompilerService compilerService,
      ConverterFactory converterFactory,
      ApexIndexer apexIndexer,
      ApexDocumentService documentService,
      Provider<ServerSetup> serverSetupProvider) {
    this.compilerService = compilerService;
    this.apexIndexProvider = apexIndexProvider;
    this.converterFactory = converterFactory;
    this.apexIndexer = apexIndexer;
    this.documentService = documentService;
    this.serverSetupProvider = serverSetupProvider;
    telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  /**
   * Any exception is recorded in telemetry and rethrown wrapped in a RuntimeException so the
   * service fails; the telemetry event, with its elapsed time, is sent in the finally block
   * whether the start succeeded or not.
   */
  @Override
  public void startUp() {
    Stopwatch stopwatch = Stopwatch.createStarted();
    TelemetryData telemetryData = new TelemetryData("ApexPrelude-startup");
    logger.info("Scanning built-in and system Apex types.");
    try {
      IApexIndex apexIndex = apexIndexProvider.get();
      // Built-in types go to TypeInfoCache on every start; system types are only scanned when the
      // DB is not already set up.
      scanBuiltinTypeInfosIfNecessary();
      if (!apexIndex.checkIfDbSetup()) {
        // If the StandardApexLibrary resource is absent, getResource yields null, and the
        // resulting exception goes through the catch below and fails startup.
        URI standardLibUri =
            ApexPreludeManagedService.class.getClassLoader().getResource("StandardApexLibrary").toURI();
        SourceFilesCollector sourceCollector =
            new SourceFilesCollector(standardLibUri, documentService, apexIndex.getToolsStoragePath());
        scanApexStandardLibraryIfNecessary(sourceCollector.collectSources());
      }
      // Deletion runs as a background task, so startUp does not wait for it and its errors never
      // fail the service.
      removeOldArtifactsIfNecessary();
      logger.info("Starting ApexIndexer.");
      apexIndexer.startAsync();
      // When synchronized init jobs are on, startUp returns only once the indexer is running;
      // otherwise the indexer finishes starting in the background.
      if (serverSetupProvider.get().isEnableSynchronizedInitJobs()) {
        apexIndexer.awaitRunning();
      }
    } catch (Exception e) {
      telemetryData.add(e);
      logger.info("Error while scanning built-in and system Apex types.", e);
      throw new RuntimeException(e);
    } finally {
      stopwatch.stop();
      telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
      telemetryHandler.send(telemetryData);
    }
    // Reached only on success, since the catch rethrows.
    logger.info(
        "Scanning built-in and system Apex types took {} ms.",
        stopwatch.elapsed(TimeUnit.MILLISECONDS));
  }

  @Override
  public void shutDown() throws Exception {
    logger.info("Prelude Service shutting down.");
  }

  @Override
  public String serviceName() {
    return "Apex Prelude Service";
  }

  /**
   * Checks for the marker resource file under a read lock and, if it is found, only fills the
   * cache. Otherwise it creates the marker file under a write lock and converts each built-in type
   * into it, filling the cache in the same pass, so the cache holds every built-in type after
   * either path.
   */
  @VisibleForTesting
  void scanBuiltinTypeInfosIfNecessary() {
    logger.info("Scanning built-in Apex types.");
    IApexIndex apexIndex = apexIndexProvider.get();
    try (IReader ignored = apexIndex.getDb().acquireReadLock()) {
      if (apexIndex.getResourceFile(APEX_BUILT_IN_TYPES_URI) != null) {
        BUILT_IN_TYPES.forEach(typeInfo -> TypeInfoCache.addBuiltInTypeInfo(typeInfo));
        return;
      }
    }
    // Taken before the try so that the finally block releases only a lock that is actually held.
    apexIndex.getDb().acquireWriteLock();
    try {
      IApexResourceFile resourceFile = apexIndex.getDb().createApexResourceFile();
      resourceFile.setFilename(APEX_BUILT_IN_TYPES_URI);
      resourceFile.setTimeLastScanned(System.currentTimeMillis());
      resourceFile.setError(false);

      TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
      for (TypeInfo builtInType : BUILT_IN_TYPES) {
        converter.addType(builtInType);
        // Add them to the cache
        TypeInfoCache.addBuiltInTypeInfo(builtInType);
      }
    } finally {
      apexIndex.getDb().releaseWriteLock();
    }
    logger.info("Finished Scanning built-in Apex types.");
  }

  /**
   * Scans tools storage to depth two (the root, its children and grandchildren) and deletes three
   * kinds of leftovers: three-digit directories not named after the current version,
   * StandardApexLibrary directories whose parent is not the current version, and apex.db files
   * whose parent is not the current version. For example, if the current version prints as 123, a
   * sibling folder named 122 matches, while 123 and its contents are kept.
   */
  private void removeOldArtifactsIfNecessary() {
    CompletableFuture.runAsync(
        () -> {
          TelemetryData telemetryData = new TelemetryData("ApexPreludeManagedService");
          try (Stream<Path> stream =
              Files.find(
                  apexIndexProvider.get().getToolsStoragePath(),
                  2,
                  (path, attr) -> {
                    if (attr.isDirectory()
                        && path.getFileName().toString().matches("[0-9]{3}")
                        && !path.endsWith(Configuration.VERSION.toString())) {
                      return true;
                    }
                    if (attr.isDirectory()
                        && path.endsWith("StandardApexLibrary")
                        && !path.getParent().endsWith(Configuration.VERSION.toString())) {
                      return true;
                    }
                    return attr.isRegularFile()
                        && path.endsWith("apex.db")
                        && !path.getParent().endsWith(Configuration.VERSION.toString());
                  })) {
            // Directories are emptied bottom up: files are removed in visitFile and each directory
            // in postVisitDirectory after its contents, so Files.delete meets an empty directory.
            // Each failed deletion is logged and reported, and the walk goes on.
            stream.forEach(
                path -> {
                  if (Files.isDirectory(path)) {
                    try {
                      Files.walkFileTree(
                          path,
                          new SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                              try {
                                Files.delete(file);
                              } catch (IOException ioe) {
                                String errorTitle = "Unable to delete old file in old directory.";
                                logger.error(errorTitle, ioe);
                                telemetryData.addError(errorTitle, ioe);
                                telemetryHandler.send(telemetryData);
                              }
                              return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                              try {
                                Files.delete(dir);
                              } catch (IOException ioe) {
                                String errorTitle = "Unable to delete old directory.";
                                logger.error(errorTitle, ioe);
                                telemetryData.addError(errorTitle, ioe);
                                telemetryHandler.send(telemetryData);
                              }
                              return FileVisitResult.CONTINUE;
                            }
                          });
                    } catch (IOException ignored) {
                    }
                  } else {
                    // A matched apex.db file is deleted directly.
                    try {
                      Files.delete(path);
                    } catch (IOException ioe) {
                      String errorTitle = "Unable to delete old file.";
                      logger.error(errorTitle, ioe);
                      telemetryData.addError(errorTitle, ioe);
                      telemetryHandler.send(telemetryData);
                    }
                  }
                });
          } catch (IOException ioe) {
            String errorTitle = "Unable to remove old artifacts.";
            logger.error(errorTitle, ioe);
            telemetryData.addError(errorTitle, ioe);
            telemetryHandler.send(telemetryData);
          }
        });
  }

  /**
   * Turns a known-name URI into the namespace.class form the index looks up, built from the parent
   * folder and the file's base name; for example, .../StandardApexLibrary/System/Database.cls
   * gives System.Database.
   */
  private String getApexNameFromPath(String filePath) {
    // Must match the transformation the `namespace` field of `SourceFile#builder`.
    Path path = Paths.get(java.net.URI.create(filePath));
    return String.format(
        "%s.%s",
        path.getParent().getFileName(),
        com.google.common.io.Files.getNameWithoutExtension(path.toString()));
  }

  /**
   * Runs in three steps. Under one write lock it keeps only the files whose type is missing from
   * the index or whose stored file name is not the current version's library copy. It then
   * compiles those files with no lock held. Finally it writes each code unit under its own write
   * lock, so other readers can run between units.
   */
  @VisibleForTesting
  private void scanApexStandardLibraryIfNecessary(List<SourceFile> sourceFiles) {
    logger.info("Scanning Apex Standard Library.");
    IApexIndex apexIndex = apexIndexProvider.get();
    TelemetryData telemetryData = new TelemetryData("ApexPreludeManagedService");
    // Write lock, since toPlatformPath may rewrite stored file names.
    apexIndex.getDb().acquireWriteLock();
    List<SourceFile> filteredSourceFiles;
    try {
      filteredSourceFiles =
          sourceFiles
              .stream()
              .filter(
                  sf -> {
                    IApexTypeId apexTypeId = apexIndex.findExactTypeId(getApexNameFromPath(sf.getKnownName()));
                    if (apexTypeId != null && apexTypeId.getType() != null) {
                      IApexResourceFile resourceFile = apexTypeId.getType().getFile();
                      // toPlatformPath may rewrite and persist the stored name before the version
                      // check reads it.
                      String filename = toPlatformPath(resourceFile, apexIndex);
                      // A type already indexed from the current version's copy is filtered out and
                      // not recompiled; any other stored name sends its source back to
                      // compilation.
                      return !fileIsCurrentVersion(filename);
                    } else {
                      // Type is missing from the index: store the source and compile it
                      documentService.store(
                          java.net.URI.create(sf.getKnownName()),
                          sf.getBody(),
                          sf.getNamespace().getGlobal());
                      return true;
                    }
                  })
              .collect(Collectors.toList());
    } finally {
      // Release the write lock, and reacquire it later, if necessary.
      apexIndex.getDb().releaseWriteLock();
    }
    // Each code unit gets its own lock window, so if one unit fails, the units written before it
    // stay in the index.
    for (CodeUnit codeUnit : compilerService.compile(filteredSourceFiles)) {
      apexIndex.getDb().acquireWriteLock();
      try {
        IApexResourceFile resourceFile = apexIndex.getDb().createApexResourceFile();
        resourceFile.setFilename(codeUnit.getSourceFile().getKnownName());
        resourceFile.setTimeLastScanned(System.currentTimeMillis());
        // A unit with compile errors is still indexed, with its error flag set.
        resourceFile.setError(!codeUnit.getErrors().isEmpty());

        TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
        converter.addType(codeUnit.getType());

        // Add nested types. At a top level, only outer types are visited
        codeUnit
            .getNode()
            .traverse(
                new AstVisitor<NoopScope>() {
                  @Override
                  public boolean visit(UserClass node, NoopScope scope) {
                    // Returning true makes the traversal descend into nested classes.
                    return true;
                  }

                  @Override
                  public void visitEnd(UserClass node, NoopScope scope) {
                    super.visitEnd(node, scope);
                    // Top-level types were already added above, so only nested ones are inserted
                    // here, each through a fresh converter on the same resource file.
                    if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                      insertTypeInfo(node.getDefiningType());
                    }
                  }

                  private void insertTypeInfo(TypeInfo type) {
                    TypeInfoConverter converter =
                        converterFactory.createTypeInfoConverter(resourceFile);
                    converter.addType(type);
                  }
                },
                NoopScope.get());
      } catch (Throwable t) {
        String errorTitle = "Something went wrong";
        logger.error(errorTitle, t);
        telemetryData.addError(errorTitle, t);
        telemetryHandler.send(telemetryData);
        throw t;
      } finally {
        apexIndex.getDb().releaseWriteLock();
      }

      // The patch runs right after the unit whose known name contains Database.cls has been
      // written and its lock released; units after it are indexed only once the patch has run.
      if (codeUnit.getSourceFile().getKnownName().contains("Database.cls")) {
        logger.info("Patching standard library for System.Database.* methods");
        new DatabaseSymbols().patch(apexIndexProvider.get());
        logger.info("Done patching standard library for System.Database.* methods");
      }
    }
    logger.info("Done scanning Apex Standard Library.");
  }

  /**
   * True only when all four substrings appear somewhere in the name, for example a name under
   * .sfdx/tools that also has the current version and StandardApexLibrary in its path; their order
   * and position are not checked.
   */
  private boolean fileIsCurrentVersion(String filename) {
    return filename.contains(".sfdx")
        && filename.contains("tools")
        && filename.contains("StandardApexLibrary")
        && filename.contains(Configuration.VERSION.toString());
  }

  private String toPlatformPath(IApexResourceFile resourceFile, IApexIndex apexIndex) {
    String filename = resourceFile.getFilename().toString();

    if (filename.contains(SYSTEM_DB_PLACEHOLDER_PATH_PREFIX)) {
      filename =
          filename.replace(SYSTEM_DB_PLACEHOLDER_PATH_PREFIX, apexIndex.getToolsStoragePath().toString());

      filename = filename.replaceAll("^file://", "");
      if (filename.startsWith("/") && SystemUtils.IS_OS_WINDOWS) {
        filename = filename.substring(1);
      }
      if (SystemUtils.IS_OS_WINDOWS) {
        filename = filename.replace("/", File.separator);
      }
      Path p = Paths.get(filename);
      filename = p.toUri().normalize().toString();
      resourceFile.setFilename(filename);
    }
    System.getProperty("user.home");
    return filename;
  }

  /**
   * Gathers the bundled .cls files whose parent folder is a known namespace or empty, keeps a copy
   * of each under the current version in tools storage, and turns each into a trusted, file-based
   * SourceFile whose known name points at that copy or at the placeholder root.
   */
  @VisibleForTesting
  static final class SourceFilesCollector {

    static final int NAMESPACE_AND_CLASS_PARTS = 2;
    private final URI uri;
    private final ApexDocumentService documentService;
    private final Path toolsStoragePath;
    private final TelemetryHandler telemetryHandler;

    SourceFilesCollector(
        URI uri, ApexDocumentService documentService, Path toolsStoragePath) {
      this.uri = uri;
      this.documentService = documentService;
      this.toolsStoragePath = toolsStoragePath;
      telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * The visitor fills the list in place, so if the walk fails partway, the files collected
     * before the failure are still returned.
     */
    List<SourceFile> collectSources() {
      logger.info("Collecting built-in standard types from jar");
      List<SourceFile> sourceFiles = Lists.newArrayList();
      TelemetryData telemetryData = new TelemetryData("ApexPreludeManagedService");
      try {
        loadAndVisitSources(
            new SimpleFileVisitor<Path>() {
              @Override
              public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                addApexClassFiles(file, sourceFiles);
                return FileVisitResult.CONTINUE;
              }
            });
      } catch (IOException ioe) {
        String errorTitle = "Unable to analyze built-in standard type from filesystem";
        logger.error(errorTitle, ioe);
        telemetryData.addError(errorTitle, ioe);
        telemetryHandler.send(telemetryData);
      }
      logger.info("Done collecting built-in standard types from jar");
      return sourceFiles;
    }

    /**
     * A jar URI needs its own zip file system, opened here and closed in the finally block after
     * the walk, and the walk starts at StandardApexLibrary inside it; any other URI is walked as a
     * plain path.
     */
    void loadAndVisitSources(SimpleFileVisitor<Path> visitor) throws IOException {
      Path path;
      FileSystem fs = null;

      // Resources inside a jar need their own file system; otherwise the directory is walked directly
      if (uri.getScheme().startsWith("jar")) {
        fs = FileSystems.newFileSystem(uri, Maps.newHashMap());
        path = fs.getPath("StandardApexLibrary"); // This will impact builds w/o the StandardApexLibrary folder
      } else {
        path = Paths.get(uri);
      }
      try {
        Files.walkFileTree(path, visitor);
      } finally {
        if (fs != null) {
          fs.close();
        }
      }
    }

    /**
     * Only .cls files are taken, and the namespace is the parent folder name, so
     * .../System/Database.cls gives System.
     */
    void addApexClassFiles(Path file, List<SourceFile> sourceFiles) throws IOException {
      if (file.toString().endsWith(".cls")) {
        String namespace = file.getParent().getFileName().toString();
        addKosherNamespacedClass(file, sourceFiles, namespace);
      }
    }

    void addKosherNamespacedClass(Path file, List<SourceFile> sourceFiles, String namespace)
        throws IOException {
      // Files in any other namespace folder are skipped without notice.
      if (Namespaces.NAMESPACES.contains(namespace) || Strings.isNullOrEmpty(namespace)) {
        String fileName = file.toUri().toString();
        // Start of the library-relative part of the path (or 0 if the folder isn't in it)
        final int index = Math.max(0, fileName.indexOf("StandardApexLibrary/"));

        // Copy of the file in the tools storage directory of the current version
        Path sfdxFileLocation =
            Paths.get(
                toolsStoragePath.toString(), Configuration.VERSION.toString(), fileName.substring(index));

        String uriPath;
        if (PRECOMPILING_SYSTEM_DB) {
          // If we're precompiling the database, write the files (relative to the root) with a known
          // root, so they can be then rebased later at runtime
          Path path =
              Paths.get(
                  SYSTEM_DB_PLACEHOLDER_PATH_PREFIX,
                  Configuration.VERSION.toString(),
                  fileName.substring(index));
          // The name keeps its folder/file.cls ending, so getApexNameFromPath can rebuild
          // namespace.class from it after rebasing.
          uriPath = path.toUri().toString();
        } else {
          // Go ahead and point right to the file in the tools directory
          uriPath = sfdxFileLocation.toUri().toString();
        }

        String source = new String(Files.readAllBytes(file));

        // Only write the file if it isn't there yet
        if (!Files.exists(sfdxFileLocation)) {
          // Parent folders are created first; an existing copy is left as it is, so later runs
          // never overwrite it.
          Files.createDirectories(sfdxFileLocation.getParent());
          Files.writeString(sfdxFileLocation, source);
        }

        // The namespace given here and the folder in the known name are the same string, which
        // keeps getApexNameFromPath in step with the namespace.
        SourceFile sourceFile =
            SourceFile.builder()
                .setNamespace(apex.jorje.semantic.compiler.Namespaces.create(namespace))
                .setBody(source)
                .setKnownName(uriPath)
                .setTrusted(true)
                .setFileBased(true)
                .build();

        sourceFiles.add(sourceFile);
      }
    }
  }
}
