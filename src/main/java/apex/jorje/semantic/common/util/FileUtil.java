/*
 * Resolves and reads test resources relative to the classpath root, which is found once when the
 * single instance is created. A name passes through loadFile to a classpath URL and then to a
 * Path, which readFile turns into text and deleteFile removes. Checked exceptions are rethrown as
 * UnhandledException.
 */
package apex.jorje.semantic.common.util;

import apex.jorje.services.exception.UnhandledException;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtil {
    /**
     * Created eagerly at class initialization, so a failure in the constructor surfaces when the
     * class is first used.
     */
    private static final FileUtil INSTANCE = new FileUtil();

    private final Path base;

    private FileUtil() {
        try {
            this.base = Paths.get(getClass().getClassLoader().getResource(".").toURI());
        } catch (URISyntaxException x) {
            throw new UnhandledException("file util not loaded", x);
        }
    }

    public static FileUtil get() {
        return INSTANCE;
    }

    public Path resolve(String name) {
        return base.resolve(name);
    }

    public Path loadFile(String fileName) {
        try {
            URL url = getClass().getClassLoader().getResource(fileName);
            // A missing resource stops here with a NullPointerException carrying the message,
            // before toURI is reached.
            Preconditions.checkNotNull(url, "Unable to load: " + fileName);
            return Paths.get(url.toURI());
        } catch (URISyntaxException x) {
            throw new UnhandledException("Unable to load: " + fileName, x);
        }
    }

    public String readFile(Path path) {
        try {
            // Rejoining lines with "\n" normalizes line endings and drops a trailing newline:
            // "a\r\nb\n" becomes "a\nb".
            return String.join("\n", Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException x) {
            throw new UnhandledException(
                    "Unable to read: " + path.toAbsolutePath().toString(), x);
        }
    }

    public String readFile(String fileName) {
        return readFile(loadFile(fileName));
    }

    /**
     * A missing resource throws from loadFile instead of returning false; false means only that
     * the file was gone by the time of deletion.
     */
    public boolean deleteFile(String fileName) {
        return deleteFile(loadFile(fileName));
    }

    boolean deleteFile(Path path) {
        try {
            return Files.deleteIfExists(path);
        } catch (Exception x) {
            throw new UnhandledException(
                    "Unable to delete: " + path.toAbsolutePath().toString(), x);
        }
    }

    public Path getBasePath() {
        return this.base;
    }
}
