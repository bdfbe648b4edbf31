package apex.jorje.lsp.impl.clients;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.FileEvent;

/**
 * Undoes the editor client's URI quirks (percent-encoded drive colons, lower-case drive letters,
 * redundant segments), so its URIs equal the ones the server builds from paths.
 */
public final class VSCode {

    private VSCode() {
    }

    /**
     * @return the events with standardized URIs, without duplicates, in their original order
     */
    public static Collection<FileEvent> standardizeFileEvents(List<FileEvent> changes) {
        // Keyed by change type plus URI. Repeats collapse to the first, while a create and a
        // delete of one file both stay, in arrival order.
        Map<String, FileEvent> events = new LinkedHashMap<>();
        for (FileEvent change : changes) {
            String uri = standardizeUri(change.getUri());
            events.putIfAbsent(change.getType() + " " + uri, new FileEvent(uri, change.getType()));
        }
        return ImmutableList.copyOf(events.values());
    }

    /**
     * A file URI is rebuilt from its path, as the server's file walks build theirs; any other URI
     * is only normalized.
     */
    public static String standardizeUri(String uri) {
        try {
            URI parsed = URI.create(uri).normalize();
            if ("file".equalsIgnoreCase(parsed.getScheme())) {
                // Rebuilding through the path decodes escapes such as an encoded drive colon,
                // giving the form Path.toUri produces.
                return Paths.get(parsed).toUri().normalize().toString();
            }
            return parsed.toString();
        } catch (RuntimeException e) {
            return uri;
        }
    }
}
