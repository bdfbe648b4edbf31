/*
 * Holds the else branch of an if statement as a value pairing a location with one statement.
 * equals, hashCode and toString cover both fields, so equal statements at different locations give
 * unequal else branches.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * The final {@code else stmnt} of an if statement.
 */
public final class ElseBlock {
    public final Location loc;
    public final Stmnt stmnt;

    public ElseBlock(Location loc, Stmnt stmnt) {
        this.loc = loc;
        this.stmnt = stmnt;
    }

    public static ElseBlock _ElseBlock(Location loc, Stmnt stmnt) {
        return new ElseBlock(loc, stmnt);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ElseBlock)) {
            return false;
        }
        ElseBlock that = (ElseBlock) o;
        return Objects.equals(loc, that.loc)
            && Objects.equals(stmnt, that.stmnt);
    }

    @Override
    public int hashCode() {
        // The class literal keeps this hash apart from other node kinds built from the same
        // location and statement.
        return Objects.hash(ElseBlock.class, loc, stmnt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("loc", loc).add("stmnt", stmnt).toString();
    }
}
