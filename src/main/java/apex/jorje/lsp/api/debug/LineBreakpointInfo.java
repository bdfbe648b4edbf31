package apex.jorje.lsp.api.debug;

import java.net.URI;
import java.util.TreeSet;

/**
 * The lines of one type of a file where a breakpoint can stop, as the client receives them: the
 * file, the type's reference name and the sorted 1-based lines.
 */
public class LineBreakpointInfo {
    private final String uri;
    private final String typeref;
    /**
     * A TreeSet keeps the lines sorted and without duplicates.
     */
    private final TreeSet<Integer> lines;

    public LineBreakpointInfo(URI uri, String typeref, TreeSet<Integer> lines) {
        // A null URI throws here, since every line breakpoint belongs to a file.
        this.uri = uri.toString();
        this.typeref = typeref;
        this.lines = lines;
    }
}
