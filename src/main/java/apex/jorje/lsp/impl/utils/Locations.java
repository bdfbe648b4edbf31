package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.api.db.interfaces.IApexReference;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.document.BadLocationException;

import java.net.URI;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Converts the compiler's locations (1-based line and column, exclusive end index) to the
 * protocol's locations (0-based line and character).
 */
public final class Locations {

    private Locations() {
    }

    /**
     * The range starts at the location's line and column and spans its length on that line.
     */
    public static Location from(URI uri, apex.jorje.data.Location location) {
        // The line and column place the range; the indexes give only its length.
        return from(uri, location.getLine(), location.getColumn(), location.getStartIndex(), location.getEndIndex());
    }

    public static Location from(URI uri, IApexReference reference) {
        return from(uri, reference.getLine(), reference.getColumn(), reference.getStartIndex(), reference.getEndIndex());
    }

    /**
     * @return the offset in the document of the position
     */
    public static int getOffset(Document document, Position position) throws BadLocationException {
        return document.getLineOffset(position.getLine()) + position.getCharacter();
    }

    /**
     * @return the position in the document of the offset
     */
    private static Position getPosition(Document document, int offset) throws BadLocationException {
        int line = document.getLineNumberOfOffset(offset);
        return new Position(line, offset - document.getLineOffset(line));
    }

    private static Location from(URI uri, int line, int column, int startIndex, int endIndex) {
        int startLine = Math.max(line - 1, 0);
        int startCharacter = Math.max(column - 1, 0);
        // An end before the start gives an empty range rather than a negative length.
        int length = Math.max(endIndex - startIndex, 0);
        return new Location(uri.toString(),
            new Range(new Position(startLine, startCharacter), new Position(startLine, startCharacter + length)));
    }

    /**
     * Ranges read from a document, so they may span lines.
     */
    public static final class Ranges {

        private Ranges() {
        }

        /**
         * The range between two offsets of the document. The line (1-based) and column of the start
         * describe the same point as the start offset; the offsets decide.
         */
        public static Range from(Document document, int startOffset, int endOffset, int line, int column)
            throws BadLocationException {
            // Reversed offsets are rejected, and the message names the location to help trace its
            // source.
            if (endOffset < startOffset) {
                throw new BadLocationException("End offset " + endOffset + " before start offset " + startOffset
                    + " (line " + line + ", column " + column + ")");
            }
            return new Range(getPosition(document, startOffset), getPosition(document, endOffset));
        }

        /**
         * The range of a compiler location in the document, clamped to the text.
         */
        public static Range from(Document document, apex.jorje.data.Location location) throws BadLocationException {
            int length = document.getSource().length();
            int start;
            // The line and column win when the line is known. The start index is used only when
            // the line is 0 or less.
            if (location.getLine() > 0) {
                start = document.getLineOffset(location.getLine() - 1) + Math.max(location.getColumn() - 1, 0);
            } else {
                start = Math.max(location.getStartIndex(), 0);
            }
            // Both ends are clamped to the text, so an outdated location never points past the
            // end; the range may shrink as a result.
            start = Math.min(start, length);
            int end = Math.min(start + Math.max(location.getEndIndex() - location.getStartIndex(), 0), length);
            return from(document, start, end, location.getLine(), location.getColumn());
        }
    }
}
