/*
 * Models a number in a query as either a literal decimal or a bind, as a closed sum type read
 * through match. The same type serves LIMIT, OFFSET and the GEOLOCATION coordinates, and each
 * variant is an immutable value compared on all its fields.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A number in a query, as a literal or a bind: the value of {@code LIMIT} and {@code OFFSET} and
 * the coordinates of {@code GEOLOCATION}.
 */
public abstract class NumberClause {
    /**
     * Package-private, so only the two nested variants exist and MatchBlock is exhaustive.
     */
    NumberClause() {}

    public static NumberClause _NumberLiteral(Location loc, BigDecimal value) {
        return new NumberLiteral(loc, value);
    }

    public static NumberClause _NumberExpr(ColonExpr expr) {
        return new NumberExpr(expr);
    }

    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(NumberLiteral x);

        R _case(NumberExpr x);
    }

    /**
     * A literal such as {@code 10} or {@code -122.4}, with the sign and scale as written.
     */
    public static final class NumberLiteral extends NumberClause {
        public final Location loc;
        /**
         * BigDecimal keeps the scale of the written number, and that scale matters for equality
         * below.
         */
        public final BigDecimal value;

        public NumberLiteral(Location loc, BigDecimal value) {
            this.loc = loc;
            this.value = value;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NumberLiteral)) {
                return false;
            }
            NumberLiteral that = (NumberLiteral) o;
            // BigDecimal.equals compares scale as well as value, so the literals 10 and 10.0 give
            // unequal nodes even though compareTo would find them equal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NumberLiteral.class, loc, value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("value", value).toString();
        }
    }

    /**
     * A bind such as {@code :maxRows}.
     */
    public static final class NumberExpr extends NumberClause {
        public final ColonExpr expr;

        public NumberExpr(ColonExpr expr) {
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Has no location here, so equality and hash rest on the bind expression alone.
            return o instanceof NumberExpr && Objects.equals(expr, ((NumberExpr) o).expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NumberExpr.class, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("expr", expr).toString();
        }
    }
}
