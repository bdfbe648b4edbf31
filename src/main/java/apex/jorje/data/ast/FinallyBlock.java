/*
 * Value node for a finally clause, holding where it appears in the source and the statement that
 * forms its body; equals, hashCode and toString all cover both fields.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * {@code finally { ... }}.
 */
public final class FinallyBlock {
    public final Location loc;
    public final Stmnt stmnt;

    public FinallyBlock(Location loc, Stmnt stmnt) {
        this.loc = loc;
        this.stmnt = stmnt;
    }

    /**
     * Does the same as the constructor with no checks, so a null argument is stored as is, and two
     * nulls compare equal in equals.
     */
    public static FinallyBlock _FinallyBlock(Location loc, Stmnt stmnt) {
        return new FinallyBlock(loc, stmnt);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FinallyBlock)) {
            return false;
        }
        FinallyBlock that = (FinallyBlock) o;
        return Objects.equals(loc, that.loc)
            && Objects.equals(stmnt, that.stmnt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(FinallyBlock.class, loc, stmnt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("loc", loc).add("stmnt", stmnt).toString();
    }
}
