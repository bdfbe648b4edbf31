package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The workspace's sfdx-project.json, with the server setup whose root path its package
 * directories are relative to.
 */
public class SfdxProject extends SfdxProjectPOJO {
    private static final Gson GSON = new Gson();

    /**
     * Transient, so Gson neither fills nor writes it; from sets it after parsing.
     */
    private transient ServerSetup serverSetup;

    private SfdxProject() {
    }

    /**
     * Parses the project file's content; null when the content is empty. Invalid JSON throws
     * Gson's JsonSyntaxException.
     */
    public static SfdxProject from(String json, ServerSetup serverSetup) {
        SfdxProject project = GSON.fromJson(json, SfdxProject.class);
        if (project != null) {
            project.serverSetup = serverSetup;
        }
        return project;
    }

    public ServerSetup getServerSetup() {
        return serverSetup;
    }

    /**
     * True when the file lies in one of the package directories, e.g. "force-app/main/x/Foo.cls"
     * for the directory "force-app".
     */
    public boolean isUnderPackageDirectory(Path file) {
        if (packageDirectories == null) {
            return false;
        }
        // Both sides are made absolute and normalized so that relative roots and ".." segments
        // compare alike. Path.startsWith matches whole name elements, so "force-app2/Foo.cls" is
        // not under "force-app".
        Path normalizedFile = file.toAbsolutePath().normalize();
        for (PackageDirectoriesPOJO pkg : packageDirectories) {
            // Entries without a path are skipped rather than failing the check.
            if (pkg != null && pkg.path != null
                    && normalizedFile.startsWith(Paths.get(serverSetup.getRootPath(), pkg.path).toAbsolutePath().normalize())) {
                return true;
            }
        }
        return false;
    }
}
