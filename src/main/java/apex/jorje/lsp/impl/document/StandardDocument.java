/*
 * Holds an immutable document: URI, text, an optional client version and a table of line-start
 * offsets computed once in the constructor. getLineOffset and getLineNumberOfOffset convert
 * between line numbers and character offsets through that table and throw BadLocationException
 * when out of range. insert returns a new document rather than changing this one.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.Document;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Arrays;

/**
 * The text of one file with a table of line starts. A line ends with "\n", "\r\n" or "\r".
 */
public final class StandardDocument implements Document {

    private final URI uri;
    private final String source;
    private final Integer version;
    /**
     * Entry i is the offset where line i starts; entry 0 is always 0 and the array length is the
     * line count.
     */
    private final int[] lineOffsets;

    private StandardDocument(URI uri, String source, Integer version) {
        this.uri = Preconditions.checkNotNull(uri);
        this.source = Preconditions.checkNotNull(source);
        this.version = version;
        this.lineOffsets = computeLineOffsets(source);
    }

    /**
     * The document has no version; getVersion returns null.
     */
    public static StandardDocument create(URI uri, String source) {
        return new StandardDocument(uri, source, null);
    }

    public static StandardDocument create(URI uri, String source, Integer version) {
        return new StandardDocument(uri, source, version);
    }

    /**
     * For "a\r\nb\nc\r" the table is [0, 3, 5, 7]: "\r\n" counts as one break, and a break at the
     * very end adds an empty last line starting at the text length. An empty text gives [0].
     */
    private static int[] computeLineOffsets(String text) {
        int[] offsets = new int[16];
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                i++;
            } else if (c != '\r' && c != '\n') {
                continue;
            }
            // The array doubles when full and is trimmed to the line count at the end.
            if (count == offsets.length) {
                offsets = Arrays.copyOf(offsets, count * 2);
            }
            offsets[count++] = i + 1;
        }
        return Arrays.copyOf(offsets, count);
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    @Override
    public int getLineOffset(int line) throws BadLocationException {
        if (line < 0 || line >= lineOffsets.length) {
            // Valid lines run from 0 to the line count minus one.
            throw new BadLocationException(String.format("Line %d is outside 0..%d of %s", line, lineOffsets.length - 1, uri));
        }
        return lineOffsets[line];
    }

    @Override
    public int getLineNumberOfOffset(int offset) throws BadLocationException {
        // The text length itself is a valid offset, at the end of the last line.
        if (offset < 0 || offset > source.length()) {
            throw new BadLocationException(String.format("Offset %d is outside 0..%d of %s", offset, source.length(), uri));
        }
        int index = Arrays.binarySearch(lineOffsets, offset);
        return index >= 0 ? index : -index - 2;
    }

    @Override
    public Document insert(int offset, String text) throws BadLocationException {
        if (offset < 0 || offset > source.length()) {
            throw new BadLocationException(String.format("Offset %d is outside 0..%d of %s", offset, source.length(), uri));
        }
        // The new document keeps this one's URI and version, and this document is unchanged.
        return new StandardDocument(uri, source.substring(0, offset) + text + source.substring(offset), version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("uri", uri).add("version", version).toString();
    }
}
