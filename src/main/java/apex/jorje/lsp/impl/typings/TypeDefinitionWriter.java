package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the type definition modules to disk.
 */
public class TypeDefinitionWriter {
    private static final Logger logger = LoggerFactory.getLogger(TypeDefinitionWriter.class);

    private final Provider<ServerSetup> rootPathProvider;
    private final TelemetryHandler telemetryHandler;

    @Inject
    public TypeDefinitionWriter(Provider<ServerSetup> rootPathProvider) {
        this.rootPathProvider = rootPathProvider;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * Writes the module's content to a file. It creates the typings folder (and its ancestors) if it does not exist.
     *
     * @param module module with contents to be written to disk.
     */
    void writeModule(final TypeDefinitionModule module) {
        // Modules of kind APEX go to the apex folder; every other kind goes to the sobjects
        // folder.
        final Path typingsFolder = module.kind == TypeDefinitionModule.Kind.APEX ?
                getApexTypingsFolder() : getSObjectTypingsFolder();

        TelemetryData telemetryData = new TelemetryData("TypeDefinitionWriter");

        // If creating the folder fails, the error is reported but the method still goes on and
        // tries the write below, which will then most likely fail and report a second error on the
        // same telemetry data.
        if (!Files.exists(typingsFolder)) {
            try {
                Files.createDirectories(typingsFolder);
            } catch (IOException ioe) {
                final String errorTitle = "Failed to create typings folder";
                logger.error(errorTitle, ioe);
                telemetryData.addError(errorTitle, ioe);
                telemetryHandler.send(telemetryData);
            }
        }

        // Write module contents to the module's file
        final Path filePath = typingsFolder.resolve(module.fileName);
        // newBufferedWriter with no open options creates the file or truncates an existing one, so
        // each write replaces the previous module contents entirely.
        try (final BufferedWriter writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
            writer.append(module.moduleContents);
            writer.flush();
        } catch (IOException ioe) {
            final String errorTitle = String.format("Failed to write contents of %s", module.fileName);
            logger.error(errorTitle, ioe);
            telemetryData.addError(errorTitle, ioe);
            telemetryHandler.send(telemetryData);
        }
    }

    /**
     * Gets the typings folder for Apex type definitions.
     *
     * @return typings folder.
     */
    Path getApexTypingsFolder() {
        // The root path is read through the provider on every call, so a root changed after
        // construction is picked up; the folder is <root>/.sfdx/typings/lwc/apex.
        final String rootPath = rootPathProvider.get().getRootPath();
        return Paths.get(rootPath, ".sfdx", "typings", "lwc", "apex");
    }

    /**
     * Gets the typings folder for SObject type definitions.
     *
     * @return typings folder.
     */
    private Path getSObjectTypingsFolder() {
        final String rootPath = rootPathProvider.get().getRootPath();
        return Paths.get(rootPath, ".sfdx", "typings", "lwc", "sobjects");
    }
}
