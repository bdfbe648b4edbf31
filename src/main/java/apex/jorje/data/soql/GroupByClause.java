/*
 * Represents the three forms of GROUP BY (plain, ROLLUP and CUBE) as a closed sum type. The
 * variants carry the same two fields, a location and a list of field expressions, and differ only
 * in their class. The form is therefore known only from which variant a node is, or from which
 * _case of match gets invoked. Each variant is an immutable value whose equality and hash cover
 * its location and list.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * A {@code GROUP BY} clause.
 */
public abstract class GroupByClause {
    /**
     * Package-private: only the nested variants extend it, so the three MatchBlock cases are
     * exhaustive.
     */
    GroupByClause() {}

    public static GroupByClause _GroupByExprs(Location loc, List<FieldExpr> exprs) {
        return new GroupByExprs(loc, exprs);
    }

    public static GroupByClause _GroupByRollup(Location loc, List<FieldExpr> exprs) {
        return new GroupByRollup(loc, exprs);
    }

    public static GroupByClause _GroupByCube(Location loc, List<FieldExpr> exprs) {
        return new GroupByCube(loc, exprs);
    }

    /**
     * This is where a visitor learns the grouping form; reading exprs alone cannot tell ROLLUP(a,
     * b) from GROUP BY a, b.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(GroupByExprs x);

        R _case(GroupByRollup x);

        R _case(GroupByCube x);
    }

    /**
     * {@code GROUP BY a, b}.
     */
    public static final class GroupByExprs extends GroupByClause {
        public final Location loc;
        /**
         * The constructor stores the caller's list reference without copying it, so later changes
         * to that list show through this node.
         */
        public final List<FieldExpr> exprs;

        public GroupByExprs(Location loc, List<FieldExpr> exprs) {
            this.loc = loc;
            this.exprs = exprs;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GroupByExprs)) {
                return false;
            }
            GroupByExprs that = (GroupByExprs) o;
            // List equality is ordered and element-wise, so GROUP BY a, b and GROUP BY b, a
            // compare unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(exprs, that.exprs);
        }

        @Override
        public int hashCode() {
            // Hashing the class object keeps the three variants apart even when their location and
            // list are equal.
            return Objects.hash(GroupByExprs.class, loc, exprs);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("exprs", exprs).toString();
        }
    }

    /**
     * {@code GROUP BY ROLLUP(a, b)}.
     */
    public static final class GroupByRollup extends GroupByClause {
        public final Location loc;
        public final List<FieldExpr> exprs;

        public GroupByRollup(Location loc, List<FieldExpr> exprs) {
            this.loc = loc;
            this.exprs = exprs;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GroupByRollup)) {
                return false;
            }
            GroupByRollup that = (GroupByRollup) o;
            // The fields compared are the same as in GroupByExprs; only the instanceof check stops
            // a rollup from equaling a plain grouping of the same items.
            return Objects.equals(loc, that.loc)
                && Objects.equals(exprs, that.exprs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(GroupByRollup.class, loc, exprs);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("exprs", exprs).toString();
        }
    }

    /**
     * {@code GROUP BY CUBE(a, b)}.
     */
    public static final class GroupByCube extends GroupByClause {
        public final Location loc;
        public final List<FieldExpr> exprs;

        public GroupByCube(Location loc, List<FieldExpr> exprs) {
            this.loc = loc;
            this.exprs = exprs;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GroupByCube)) {
                return false;
            }
            GroupByCube that = (GroupByCube) o;
            // A cube equals only another cube with the same location and the same items in the
            // same order.
            return Objects.equals(loc, that.loc)
                && Objects.equals(exprs, that.exprs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(GroupByCube.class, loc, exprs);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("exprs", exprs).toString();
        }
    }
}
