/*
 * Stores a source span as four ints fixed at construction; code outside this package has to go
 * through Locations to make one. Equality and hash compare all four fields, so two spans with the
 * same indices but a different line or column are different locations.
 */
package apex.jorje.data;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A span of source text: start index inclusive and end index exclusive (0-based character
 * offsets), with the line and column of its start (both 1-based). Made by {@link Locations}.
 */
public final class Location {
    private final int startIndex;
    private final int endIndex;
    private final int line;
    private final int column;

    /**
     * Values are stored as given, with no range check, so all-zero spans such as Locations.NONE
     * are allowed.
     */
    Location(int startIndex, int endIndex, int line, int column) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.line = line;
        this.column = column;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        Location that = (Location) o;
        // Comparing line and column as well means Locations.NONE (0,0,0,0) and
        // Locations.ANONYMOUS_BLOCK (0,0,1,1) are unequal though both cover no text.
        return startIndex == that.startIndex && endIndex == that.endIndex && line == that.line && column == that.column;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startIndex, endIndex, line, column);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("startIndex", startIndex)
            .add("endIndex", endIndex)
            .add("line", line)
            .add("column", column)
            .toString();
    }
}
