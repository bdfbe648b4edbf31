/*
 * Value node for one condition-and-body branch of an if statement, together with its location;
 * equals, hashCode and toString cover all three fields.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One {@code if (expr) stmnt} or {@code else if (expr) stmnt} of an if statement.
 */
public final class IfBlock {
    public final Location loc;
    public final Expr expr;
    public final Stmnt stmnt;

    /**
     * No checks are made, so null fields are accepted, and two nulls compare equal in equals.
     */
    public IfBlock(Location loc, Expr expr, Stmnt stmnt) {
        this.loc = loc;
        this.expr = expr;
        this.stmnt = stmnt;
    }

    public static IfBlock _IfBlock(Location loc, Expr expr, Stmnt stmnt) {
        return new IfBlock(loc, expr, stmnt);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IfBlock)) {
            return false;
        }
        IfBlock that = (IfBlock) o;
        // Location is compared too, so the same condition and body at two source positions give
        // unequal blocks.
        return Objects.equals(loc, that.loc)
            && Objects.equals(expr, that.expr)
            && Objects.equals(stmnt, that.stmnt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(IfBlock.class, loc, expr, stmnt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("loc", loc).add("expr", expr).add("stmnt", stmnt).toString();
    }
}
