/*
 * Reads the workspace's sfdx-project.json into an SfdxProject. It walks each declared package
 * directory and each folder under .sfdx/tools/installed-packages, passing every file to a
 * ProjectFileVisitor along with the namespace of the tree it came from. The visitor
 * implementations collect .cls (and, for one, .trg) URIs into a fresh map keyed by namespace,
 * which the public getters return. Namespaces for single files are derived from their path. Read
 * and JSON errors are logged and sent as telemetry instead of being thrown, and the walking
 * methods are synchronized on the instance.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.SfdxProject;
import apex.jorje.lsp.impl.index.SfdxProjectPOJO;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SfdxProjects {

    /**
     * File name read inside each installed package folder to learn that package's namespace.
     */
    private static final String NAMESPACE_FILE = "installed-package.json";

    private static final Logger logger = LoggerFactory.getLogger(SfdxProjects.class);
    /**
     * Asked for its value on each use, so every path is built from the root path of the current
     * ServerSetup rather than one captured at construction.
     */
    private final Provider<ServerSetup> serverSetupProvider;

    private final TelemetryHandler telemetryHandler;

    @Inject
    public SfdxProjects(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * Takes the last "/" segment, lowercased, and if it ends in ".cls" and splits into more than
     * two parts on "__", returns the first part. For example, "a/NS__Obj__c.cls" gives
     * ["ns","obj","c.cls"] and so "ns", while "Obj__c.cls" splits into two parts and gives "".
     */
    public static String getNamespaceForSObject(String filePathString) {
        String[] splitPath = filePathString.split("/");
        String namespace = "";

        // The guard matters because a string such as "/" splits into an empty array, and indexing
        // length - 1 would then fail.
        if (splitPath.length > 0) {
            String className = splitPath[splitPath.length - 1].toLowerCase();

            if (className.endsWith(".cls")) {
                String[] splitName = className.split("__");

                if (splitName.length > 2) {
                    namespace = splitName[0];
                }
            }
        }

        return namespace;
    }

    /**
     * Returns empty when the file is absent, unreadable or rejected as invalid JSON. The last two
     * cases are logged and reported to telemetry.
     */
    public synchronized Optional<SfdxProject> constructSfdxProject() {
        SfdxProject sfdxProject = null;
        Path sfdxProjectFilePath = Paths.get(serverSetupProvider.get().getRootPath(), "sfdx-project.json");
        TelemetryData telemetryData = new TelemetryData(SfdxProjects.class.getSimpleName());

        if (Files.exists(sfdxProjectFilePath)) {
            try {
                // new String(bytes) decodes with the platform default charset.
                sfdxProject = SfdxProject.from(new String(Files.readAllBytes(sfdxProjectFilePath)), serverSetupProvider.get());
            } catch (IOException ioe) {
                String errorTitle = String.format("Failed to retrieve contents of %s", sfdxProjectFilePath);

                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            } catch (JsonSyntaxException jse) {
                String errorTitle = String.format("Contents of %s is invalid json", sfdxProjectFilePath);

                logger.error(errorTitle, jse);
                telemetryData.addError(errorTitle, jse);
                telemetryHandler.send(telemetryData);
            }
        }

        return Optional.ofNullable(sfdxProject);
    }

    /**
     * Collects .cls and .trg URIs per namespace from an already parsed project.
     */
    public synchronized Map<String, Set<URI>> getSfdxFiles(SfdxProject sfdxProject) {
        Map<String, Set<URI>> mapApexUris = Maps.newHashMap();

        visitSfdxFiles(sfdxProject, new StandardProjectFileVisitor(mapApexUris));

        return mapApexUris;
    }

    /**
     * Re-reads sfdx-project.json on every call and returns an empty map when there is no project.
     */
    public synchronized Map<String, Set<URI>> getSfdxFiles() {
        Map<String, Set<URI>> mapApexUris = Maps.newHashMap();

        visitSfdxFiles(new StandardProjectFileVisitor(mapApexUris));

        return mapApexUris;
    }

    /**
     * Like getSfdxFiles but keeps only .cls files, and stores their URIs without normalizing them.
     */
    public synchronized Map<String, Set<URI>> getClassFiles() {
        Map<String, Set<URI>> mapApexUris = Maps.newHashMap();

        visitSfdxFiles(new ProjectClassFileVisitor(mapApexUris));

        return mapApexUris;
    }

    public String getNamespaceForFile(Path file, SfdxProject project) {
        return getNamespaceForFile(file, project, false);
    }

    /**
     * Checks run in order and the first match wins: package directory, installed package, SObject
     * (only when the flag is set, which the public overload never does), then standard library.
     * Anything else gets "".
     */
    private String getNamespaceForFile(Path file, SfdxProject project, boolean getSObjectNamespace) {
        String namespace;

        if (project.isUnderPackageDirectory(file)) {
            namespace = project.namespace;
        } else if (isUnderReferencedPackages(file, project)) {
            namespace = getReferencedPackageNamespace(file, project);
        } else if (getSObjectNamespace && isSObject(file.toString())) {
            namespace = getNamespaceForSObject(file.toString());
        } else if (isUnderStandardApexLibrary(file, project)) {
            namespace = file.getParent().getFileName().toString();
        } else {
            namespace = "";
        }

        // The project namespace or an installed package's namespace can be null, so callers always
        // receive a non-null string.
        return namespace != null ? namespace : "";
    }

    public Path getStandardObjectsDir() {
        return getStandardObjectsDir(serverSetupProvider.get().getRootPath());
    }

    public Path getCustomObjectsDir() {
        return getCustomObjectsDir(serverSetupProvider.get().getRootPath());
    }

    public Path getSObjectsDir() {
        return getSObjectsDir(serverSetupProvider.get().getRootPath());
    }

    public Path getSFDXToolsDir() {
        return Paths.get(serverSetupProvider.get().getRootPath(), ".sfdx", "tools");
    }

    private Path getStandardObjectsDir(String rootPath) {
        return Paths.get(rootPath, ".sfdx", "tools", "sobjects", "standardObjects");
    }

    private Path getStandardApexLibDir() {
        return getStandardApexLibDir(serverSetupProvider.get().getRootPath());
    }

    private Path getStandardApexLibDir(String rootPath) {
        // The standard library folder sits under a version-named folder, so its path changes with
        // Configuration.VERSION.
        return Paths.get(rootPath, ".sfdx", "tools", Configuration.VERSION.toString(), "StandardApexLibrary");
    }

    private Path getCustomObjectsDir(String rootPath) {
        return Paths.get(rootPath, ".sfdx", "tools", "sobjects", "customObjects");
    }

    private Path getSObjectsDir(String rootPath) {
        return Paths.get(rootPath, ".sfdx", "tools", "sobjects");
    }

    public Path getSfdxProjectPath() {
        return Paths.get(serverSetupProvider.get().getRootPath(),
                "sfdx-project.json");
    }

    public boolean isSObject(String filePath) {
        return Predicates.SOBJECTS_PREDICATE.test(filePath);
    }

    public boolean isCustomSObject(String filePath) {
        return Predicates.CUSTOM_SOBJECTS_PREDICATE.test(filePath);
    }

    public boolean isStandardSObject(String filePath) {
        return Predicates.STANDARD_SOBJECTS_PREDICATE.test(filePath);
    }

    public boolean isStandardApex(String filePath) {
        return Predicates.STANDARD_APEX_LIBRARY_PREDICATE.test(filePath);
    }

    /**
     * Walks the package directories and installed packages of an sfdx project, passing each file to the visitor.
     */
    private synchronized void visitSfdxFiles(SfdxProject sfdxProject, ProjectFileVisitor visitor) {
        // Every file under every package directory gets this one project namespace.
        String projectNamespace = sfdxProject.namespace;

        TelemetryData telemetryData = new TelemetryData(SfdxProjects.class.getSimpleName());

        if (sfdxProject.packageDirectories != null) {
            for (SfdxProjectPOJO.PackageDirectoriesPOJO pkg : sfdxProject.packageDirectories) {
                // Entries without a path are skipped. Each directory is walked in its own try, so
                // a missing directory is reported and the remaining ones are still walked.
                if (pkg.path != null) {
                    Path pkgPath = Paths.get(serverSetupProvider.get().getRootPath(), pkg.path);

                    try {
                        Files.walkFileTree(pkgPath, new PackagesFileVisitor(projectNamespace, visitor));
                    } catch (NoSuchFileException ioe) {
                        String errorTitle = String.format("Package directory %s does not exist! Check sfdx-project.json.", pkgPath);

                        logger.error(errorTitle, ioe);
                        telemetryData.addError(errorTitle, ioe);
                        telemetryHandler.send(telemetryData);

                    } catch (IOException ioe) {
                        String errorTitle = String.format("Failed to retrieve contents of %s, due to error \"%s\"", pkgPath, ioe.getMessage());
                        logger.error(errorTitle, ioe);
                        telemetryData.addError(errorTitle, ioe);
                        telemetryHandler.send(telemetryData);
                    }
                }
            }
        }

        Path referencedPackagesRoot = getInstalledPackagesFolder(sfdxProject);

        // Each subdirectory of installed-packages is treated as one package, and plain files there
        // are skipped. One IOException leaves the loop, so packages listed after the failing one
        // are not walked.
        if (Files.exists(referencedPackagesRoot)) {
            try {
                File[] installedPackages = new File(referencedPackagesRoot.toString()).listFiles();
                for (File installedPackage : installedPackages) {
                    if (installedPackage.isDirectory()) {
                        // May be "" or null, depending on that folder's installed-package.json.
                        String namespace = getInstalledPackageNamespace(installedPackage.toPath());

                        Files.walkFileTree(installedPackage.toPath(), new PackagesFileVisitor(namespace, visitor));
                    }
                }
            } catch (IOException ioe) {
                String errorTitle = String.format("Failed to retrieve contents of %s", referencedPackagesRoot);
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            }
        }
    }

    /**
     * Walks any given tree and stores every .cls URI under the "" key. A path that does not exist
     * gives an empty map.
     */
    public Map<String, Set<URI>> getApexSourceFilesFromTools(Path path) {

        Map<String, Set<URI>> fileUris = Maps.newHashMap();
        TelemetryData telemetryData = new TelemetryData(SfdxProjects.class.getSimpleName());

        if (Files.exists(path)) {
            try {
                Files.walkFileTree(path, new SObjectsFileVisitor(fileUris));
            } catch (IOException ioe){
                String errorTitle = String.format("Failed to retrieve contents of %s", path);
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            }
        }

        return fileUris;
    }

    /**
     * When no sfdx-project.json can be read, the visitor is never called.
     */
    private synchronized void visitSfdxFiles(ProjectFileVisitor visitor) {
        Optional<SfdxProject> sfdxProjectOptional = constructSfdxProject();

        if (sfdxProjectOptional.isPresent()) {
            // project found, sfdx project
            SfdxProject sfdxProject = sfdxProjectOptional.get();
            visitSfdxFiles(sfdxProject, visitor);
        }
    }

    private boolean isUnderReferencedPackages(Path file, SfdxProject project) {
        Path referencedPackagesRoot = getInstalledPackagesFolder(project);

        // Path.startsWith compares whole name elements, so a sibling folder such as
        // "installed-packages2" does not match.
        return file.startsWith(referencedPackagesRoot);
    }

    private boolean isUnderStandardApexLibrary(Path file, SfdxProject project) {
        // Requires the path to be under the root, and any part of the full path string to contain
        // "StandardApexLibrary".
        return file.startsWith(project.getServerSetup().getRootPath())
                && file.toString().contains("StandardApexLibrary");
    }

    /**
     * Returns "" when the file is missing, empty, unreadable (ignored silently) or invalid JSON. It
     * returns null when the JSON has no namespace field.
     */
    private String getInstalledPackageNamespace(Path pkgFolder) {
        Path pathToNamespaceFile = Paths.get(pkgFolder.toString(), NAMESPACE_FILE);
        TelemetryData telemetryData = new TelemetryData(SfdxProjects.class.getSimpleName());

        if (Files.exists(pathToNamespaceFile)) {
            try {
                // Gson yields null for empty content, which falls through to the "" return below.
                InstalledPackagePOJO installedPackagePojo = new Gson().fromJson(new String(Files.readAllBytes(pathToNamespaceFile)),
                        InstalledPackagePOJO.class);
                if (installedPackagePojo != null) {
                    return installedPackagePojo.namespace;
                }
            } catch (IOException ioe) {
                // do nothing
            } catch (JsonSyntaxException jse) {
                String errorTitle = String.format("Contents of %s is invalid json", pathToNamespaceFile);

                logger.error(errorTitle, jse);
                telemetryData.addError(errorTitle, jse);
                telemetryHandler.send(telemetryData);
            }
        }

        return "";
    }

    /**
     * Takes the first element below the installed-packages root as the package folder. For
     * example, root/.sfdx/tools/installed-packages/pkgA/classes/X.cls resolves to pkgA, whose
     * installed-package.json is then read. relativize assumes the file is under that root, as
     * isUnderReferencedPackages checks first.
     */
    private String getReferencedPackageNamespace(Path file, SfdxProject project) {
        Path referencedPackagesRoot = getInstalledPackagesFolder(project);
        Path relativePathToFile = referencedPackagesRoot.relativize(file);
        Path enclosingPkg = relativePathToFile.subpath(0, 1);
        Path packagePath = Paths.get(referencedPackagesRoot.toString(), enclosingPkg.toString());

        return getInstalledPackageNamespace(packagePath);
    }

    private Path getInstalledPackagesFolder(SfdxProject project) {
        return Paths.get(project.getServerSetup().getRootPath(), ".sfdx", "tools", "installed-packages");
    }

    /**
     * ProjectFileVisitor takes a string namespace and a path, and takes actions accordingly.
     */
    interface ProjectFileVisitor {
        FileVisitResult visitFile(String namespace, Path file, BasicFileAttributes attrs);
    }

    /**
     * Adapts the JDK tree walk to ProjectFileVisitor by attaching one fixed namespace to every
     * file. Directory callbacks keep the SimpleFileVisitor defaults, so subfolders are entered and
     * a failed file visit rethrows its IOException, ending the walk.
     */
    private class PackagesFileVisitor extends SimpleFileVisitor<Path> {
        private final String namespace;
        private final ProjectFileVisitor visitor;

        PackagesFileVisitor(String namespace, ProjectFileVisitor pfv) {
            this.visitor = pfv;
            this.namespace = namespace;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            return visitor.visitFile(namespace, file, attrs);
        }
    }

    /**
     * Fills the caller's map in place. The first URI seen for a namespace creates its set, and
     * later ones join it.
     */
    private class StandardProjectFileVisitor implements ProjectFileVisitor {
        final Map<String, Set<URI>> apexUris;

        StandardProjectFileVisitor(Map<String, Set<URI>> apexUris) {
            this.apexUris = apexUris;
        }

        @Override
        public FileVisitResult visitFile(String namespace, Path file, BasicFileAttributes attrs) {
            if (ApexIndexer.CLS_MATCHER.matches(file) || ApexIndexer.TRG_MATCHER.matches(file)) {
                // normalize drops "." and ".." segments, so the same file reached by different
                // spellings is stored once in the set.
                URI docUri = file.toUri().normalize();
                Set<URI> uris = apexUris.get(namespace);

                if (uris != null) {
                    uris.add(docUri);
                } else {
                    apexUris.put(namespace, Sets.newHashSet(docUri));
                }
            }

            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Same map-filling as StandardProjectFileVisitor, but only for .cls files, with URIs taken as
     * is.
     */
    private class ProjectClassFileVisitor implements ProjectFileVisitor {
        final Map<String, Set<URI>> apexUris;

        ProjectClassFileVisitor(Map<String, Set<URI>> apexUris) {
            this.apexUris = apexUris;
        }

        @Override
        public FileVisitResult visitFile(String namespace, Path file, BasicFileAttributes attrs) {
            if (ApexIndexer.CLS_MATCHER.matches(file)) {
                URI docUri = file.toUri();
                Set<URI> uris = apexUris.get(namespace);

                if (uris != null) {
                    uris.add(docUri);
                } else {
                    apexUris.put(namespace, Sets.newHashSet(docUri));
                }
            }

            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Puts every .cls found under the single "" namespace key, whatever folder it sits in.
     */
    private class SObjectsFileVisitor extends SimpleFileVisitor<Path> {
        private final Map<String, Set<URI>> sobjectUris;

        SObjectsFileVisitor(Map<String, Set<URI>> sobjectUris) {
            this.sobjectUris = sobjectUris;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            if (ApexIndexer.CLS_MATCHER.matches(file)) {
                //TODO: What is the namespace of our extra metadata classes? perhaps isSObject then it should be namespaced
                String namespace = "";
                URI docUri = file.toUri().normalize();
                Set<URI> uris = sobjectUris.get(namespace);

                if (uris != null) {
                    uris.add(docUri);
                } else {
                    sobjectUris.put(namespace, Sets.newHashSet(docUri));
                }
            }

            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Gson target for installed-package.json. Only the namespace field is mapped, and other JSON
     * keys are ignored.
     */
    private class InstalledPackagePOJO {
        String namespace;
    }
}
