package apex.jorje.lsp.api.debug;

import java.net.URI;

/**
 * An exception the debugger can break on, as the client receives it: the file that declares it
 * (null for a System exception), its reference name and its Apex name as label.
 */
public class ExceptionBreakpointInfo {
    private final String uri;
    private final String typeref;
    private final String label;

    public ExceptionBreakpointInfo(URI uri, String typeref, String label) {
        // The client receives the URI as a string; null stays null for a System exception, which
        // has no declaring file.
        this.uri = uri == null ? null : uri.toString();
        this.typeref = typeref;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
