/*
 * Models the two forms of a FIND clause, a quoted search text or a bind, as a closed sum type.
 * Callers build nodes through the static factories, which return the base type. They read the
 * nodes back through match, where each variant hands itself to the matching _case of a MatchBlock.
 * Each variant is an immutable value whose equality and hash cover every field, the source
 * location included.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * The {@code FIND} clause of a search.
 */
public abstract class FindClause {
    /**
     * Package-private, so only the nested variants in this package can extend it, which keeps the
     * two MatchBlock cases exhaustive.
     */
    FindClause() {}

    public static FindClause _FindString(Location loc, String value) {
        return new FindString(loc, value);
    }

    public static FindClause _FindExpr(Location loc, ColonExpr expr) {
        return new FindExpr(loc, expr);
    }

    /**
     * Double dispatch: each variant calls b._case(this), and Java picks the overload from the
     * variant's own static type, so callers need no instanceof chain.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(FindString x);

        R _case(FindExpr x);
    }

    /**
     * {@code FIND 'term*'}; the search text is held without its quotes.
     */
    public static final class FindString extends FindClause {
        public final Location loc;
        public final String value;

        public FindString(Location loc, String value) {
            this.loc = loc;
            this.value = value;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FindString)) {
                return false;
            }
            FindString that = (FindString) o;
            // Location takes part in equality, so the same search text at two places in the source
            // gives unequal nodes.
            return Objects.equals(loc, that.loc)
                && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            // The class object is mixed in so that a FindString and a FindExpr with matching field
            // values still tend to hash apart.
            return Objects.hash(FindString.class, loc, value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("value", value).toString();
        }
    }

    /**
     * {@code FIND :term}.
     */
    public static final class FindExpr extends FindClause {
        public final Location loc;
        public final ColonExpr expr;

        public FindExpr(Location loc, ColonExpr expr) {
            this.loc = loc;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FindExpr)) {
                return false;
            }
            FindExpr that = (FindExpr) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(FindExpr.class, loc, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("expr", expr).toString();
        }
    }
}
