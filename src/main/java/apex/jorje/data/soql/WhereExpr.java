/*
 * Models a query condition as a tree of six variants: compound AND or OR lists, NOT, parenthesized
 * groups, and three leaf comparisons of a field against one value, a value list or a subquery. The
 * compound, NOT and nested variants hold further WhereExpr nodes, so a visitor written with match
 * walks the tree by calling match again on each child. Nodes are built through the static
 * factories, which return the base type, and compare structurally; only NOT carries a location.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * A condition of a {@code WHERE} or {@code HAVING} clause.
 */
public abstract class WhereExpr {
    /**
     * Package-private, which keeps variants from outside the package from escaping the six-case
     * MatchBlock.
     */
    WhereExpr() {}

    public static WhereExpr _WhereCompoundExpr(WhereCompoundOp op, List<WhereExpr> exprs) {
        return new WhereCompoundExpr(op, exprs);
    }

    public static WhereExpr _WhereNotExpr(Location loc, WhereExpr expr) {
        return new WhereNotExpr(loc, expr);
    }

    /**
     * Parentheses get their own node, so (a) and a are distinct trees that never compare equal.
     */
    public static WhereExpr _NestedWhereExpr(WhereExpr expr) {
        return new NestedWhereExpr(expr);
    }

    /**
     * The three leaf factories differ only in the right-hand side: one QueryValue, a list of them,
     * or a whole Query.
     */
    public static WhereExpr _WhereOpExpr(FieldExpr field, QueryOp op, QueryValue value) {
        return new WhereOpExpr(field, op, value);
    }

    public static WhereExpr _WhereOpExprs(FieldExpr field, QueryOp op, List<QueryValue> values) {
        return new WhereOpExprs(field, op, values);
    }

    public static WhereExpr _WhereInnerExpr(FieldExpr field, QueryOp op, Query inner) {
        return new WhereInnerExpr(field, op, inner);
    }

    /**
     * Each variant calls the MatchBlock overload for its own class; children are not visited, so
     * recursion is the block's job.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * A new variant needs a _case here, and every existing block then fails to compile until it
     * handles it.
     */
    public interface MatchBlock<R> {
        R _case(WhereCompoundExpr x);

        R _case(WhereNotExpr x);

        R _case(NestedWhereExpr x);

        R _case(WhereOpExpr x);

        R _case(WhereOpExprs x);

        R _case(WhereInnerExpr x);
    }

    /**
     * {@code a AND b AND c} or {@code a OR b}: two or more conditions joined by one operator.
     */
    public static final class WhereCompoundExpr extends WhereExpr {
        public final WhereCompoundOp op;
        /**
         * A flat list lets one node hold a AND b AND c; the list is stored as given, not copied.
         */
        public final List<WhereExpr> exprs;

        public WhereCompoundExpr(WhereCompoundOp op, List<WhereExpr> exprs) {
            this.op = op;
            this.exprs = exprs;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WhereCompoundExpr)) {
                return false;
            }
            WhereCompoundExpr that = (WhereCompoundExpr) o;
            // List equality is ordered, so a AND b and b AND a are unequal even though they mean
            // the same thing.
            return Objects.equals(op, that.op)
                && Objects.equals(exprs, that.exprs);
        }

        @Override
        public int hashCode() {
            // Hashing the class object separates variants whose field values match.
            return Objects.hash(WhereCompoundExpr.class, op, exprs);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("op", op).add("exprs", exprs).toString();
        }
    }

    /**
     * {@code NOT condition}; the location is that of {@code NOT}.
     */
    public static final class WhereNotExpr extends WhereExpr {
        /**
         * This is the only variant in the file with a location, so two NOT nodes at different
         * places differ even when their operands are equal.
         */
        public final Location loc;
        public final WhereExpr expr;

        public WhereNotExpr(Location loc, WhereExpr expr) {
            this.loc = loc;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WhereNotExpr)) {
                return false;
            }
            WhereNotExpr that = (WhereNotExpr) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WhereNotExpr.class, loc, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("expr", expr).toString();
        }
    }

    /**
     * {@code (condition)}.
     */
    public static final class NestedWhereExpr extends WhereExpr {
        public final WhereExpr expr;

        public NestedWhereExpr(WhereExpr expr) {
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Only the inner condition counts, so equal contents at different positions compare
            // equal.
            return o instanceof NestedWhereExpr && Objects.equals(expr, ((NestedWhereExpr) o).expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NestedWhereExpr.class, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("expr", expr).toString();
        }
    }

    /**
     * {@code field op value}, e.g. {@code Name LIKE 'A%'}, {@code Id IN :ids}.
     */
    public static final class WhereOpExpr extends WhereExpr {
        public final FieldExpr field;
        public final QueryOp op;
        /**
         * The shape of the right-hand side, not the operator, picks the variant: Id IN :ids lands
         * here with one value, while Type IN ('a', 'b') goes to WhereOpExprs.
         */
        public final QueryValue value;

        public WhereOpExpr(FieldExpr field, QueryOp op, QueryValue value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WhereOpExpr)) {
                return false;
            }
            WhereOpExpr that = (WhereOpExpr) o;
            // Field, operator and value all take part; none of them is a location here, so
            // equality is purely structural.
            return Objects.equals(field, that.field)
                && Objects.equals(op, that.op)
                && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WhereOpExpr.class, field, op, value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("field", field).add("op", op).add("value", value).toString();
        }
    }

    /**
     * {@code field op (value, ...)}, e.g. {@code Type IN ('a', 'b')}.
     */
    public static final class WhereOpExprs extends WhereExpr {
        public final FieldExpr field;
        public final QueryOp op;
        /**
         * An ordered list of values, so ('a', 'b') and ('b', 'a') compare unequal through
         * List.equals.
         */
        public final List<QueryValue> values;

        public WhereOpExprs(FieldExpr field, QueryOp op, List<QueryValue> values) {
            this.field = field;
            this.op = op;
            this.values = values;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WhereOpExprs)) {
                return false;
            }
            WhereOpExprs that = (WhereOpExprs) o;
            return Objects.equals(field, that.field)
                && Objects.equals(op, that.op)
                && Objects.equals(values, that.values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WhereOpExprs.class, field, op, values);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("field", field).add("op", op).add("values", values).toString();
        }
    }

    /**
     * {@code field op (SELECT ...)}, a semi-join or anti-join such as {@code Id IN (SELECT ...)}.
     */
    public static final class WhereInnerExpr extends WhereExpr {
        public final FieldExpr field;
        public final QueryOp op;
        /**
         * The subquery is a full Query, so equality and hashing recurse into it, and their cost
         * grows with its size.
         */
        public final Query inner;

        public WhereInnerExpr(FieldExpr field, QueryOp op, Query inner) {
            this.field = field;
            this.op = op;
            this.inner = inner;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WhereInnerExpr)) {
                return false;
            }
            WhereInnerExpr that = (WhereInnerExpr) o;
            return Objects.equals(field, that.field)
                && Objects.equals(op, that.op)
                && Objects.equals(inner, that.inner);
        }

        @Override
        public int hashCode() {
            // The class object in the hash keeps this node apart from WhereOpExpr and WhereOpExprs
            // built from equal parts.
            return Objects.hash(WhereInnerExpr.class, field, op, inner);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("field", field).add("op", op).add("inner", inner).toString();
        }
    }
}
