package apex.jorje.lsp.api.document;

import apex.jorje.lsp.impl.document.BadLocationException;

import java.net.URI;

/**
 * An immutable snapshot of one source file. Lines and offsets are 0-based.
 */
public interface Document {

    /**
     * Every snapshot of one file has this URI, including the snapshots made by insert.
     */
    URI getUri();

    /**
     * The offsets used by getLineOffset, getLineNumberOfOffset and insert index into this text.
     */
    String getSource();

    /**
     * The version the client gave with the text, or null when the text was read from disk.
     */
    Integer getVersion();

    /**
     * @return the offset of the first character of the line
     */
    int getLineOffset(int line) throws BadLocationException;

    /**
     * @return the line holding the offset; the text's length is on the last line
     */
    int getLineNumberOfOffset(int offset) throws BadLocationException;

    /**
     * @return a new document with the same URI whose text has {@code text} inserted at the offset;
     *     this document is unchanged
     */
    Document insert(int offset, String text) throws BadLocationException;
}
