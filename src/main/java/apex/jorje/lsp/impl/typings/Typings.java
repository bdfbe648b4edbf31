package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionality to ensure TypeScript and LWC typings are properly generated.
 */
@Singleton
public class Typings {
    /**
     * The "**" glob crosses directory boundaries, so files ending in .d.ts match at any depth.
     */
    private static final PathMatcher TYPE_DEFINITION_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.d.ts");
    private static final Logger logger = LoggerFactory.getLogger(Typings.class);

    private final TypeDefinitionWriter typeDefinitionWriter;
    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    private final SfdxProjects sfdxProjectsUtil;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public Typings(
            final TypeDefinitionWriter typeDefinitionWriter,
            final ApexCompilerService compilerService,
            final ApexDocumentService documentService,
            final SfdxProjects sfdxProjectsUtil) {
        this.typeDefinitionWriter = typeDefinitionWriter;
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.sfdxProjectsUtil = sfdxProjectsUtil;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * Removes the d.ts files in the Apex typings folder to ensure that there are no stale type definition files.
     */
    public void removeTypeDefinitionFiles() {
        TelemetryData telemetryData = new TelemetryData("Typings");

        try {
            final Path apexTypingsFolder = typeDefinitionWriter.getApexTypingsFolder();
            if (Files.exists(apexTypingsFolder)) {
                // Reverse order visits children before their parents. Only paths matching the d.ts
                // glob are deleted, so folders and other files stay in place. File::delete ignores
                // failures, so a file that cannot be removed is skipped silently.
                Files.walk(apexTypingsFolder)
                        .sorted(Comparator.reverseOrder())
                        .filter(TYPE_DEFINITION_MATCHER::matches)
                        .map(Path::toFile)
                        .forEach(File::delete);

            }
        } catch (IOException ioe) {
            // The folder path is computed again here because the local variable from the try block
            // is out of scope.
            final String errorTitle = String.format("Failed to delete the d.ts files at %s", typeDefinitionWriter.getApexTypingsFolder());
            logger.error(errorTitle, ioe);
            telemetryData.addError(errorTitle, ioe);
            telemetryHandler.send(telemetryData);
        }
    }

    /**
     * Generate the type definition files for a single source folder.
     * @param apexUris A set of URIs for apex documents.
     */
    public void generateTypeDefinitions(Set<URI> apexUris) {
        // A URI with no retrievable document is skipped, and so is a document whose generator
        // yields no module. Each module is written as soon as it is built, so one failed write
        // does not stop the other files.
        apexUris.forEach(uri -> {
            /* Attempts to generate the Typescript typing definitions associated with a file at the given URI. This
            builds the modules if it finds the type is compatible for typings. */
            final Optional<Document> document = documentService.retrieve(uri);
            document.ifPresent(doc -> {
                final TypeDefinitionGenerator generator = new TypeDefinitionGenerator(compilerService, sfdxProjectsUtil, doc);

                final Optional<TypeDefinitionModule> module = generator.buildModulesIfApplicable();
                // Write the module to disk, if available
                module.ifPresent(typeDefinitionWriter::writeModule);
            });
        });
    }

    /**
     * Generate the type definition files for a series of source folders.
     * @param apexUris A map source folder -> set of URIs for apex documents.
     */
    public void generateTypeDefinitions(Map<String, Set<URI>> apexUris) {
        // The source folder key is not used; every folder's URIs go through the same single-set
        // path.
        apexUris.forEach((s, uris) -> generateTypeDefinitions(uris));
    }
}
