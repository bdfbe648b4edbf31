/*
 * Models the value side of a condition or WITH clause as a closed sum type with four variants: a
 * typed literal, a date formula, a currency literal and a bind. Callers build values through the
 * static factories and branch on them through match, where each variant hands itself to its own
 * _case. Every variant is immutable. All but the bind carry a source location, and equality and
 * hash cover every field.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.LiteralType;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * The right-hand side of a condition, or the value of a {@code WITH name = value} clause.
 */
public abstract class QueryValue {
    /**
     * Package-private, so the four nested variants are the only subclasses and MatchBlock stays
     * exhaustive.
     */
    QueryValue() {}

    public static QueryValue _QueryLiteral(Location loc, LiteralType type, Object literal) {
        return new QueryLiteral(loc, type, literal);
    }

    public static QueryValue _QueryDateFormula(Location loc, Identifier formula, Optional<Integer> n) {
        return new QueryDateFormula(loc, formula, n);
    }

    public static QueryValue _QueryCurrency(Location loc, String value) {
        return new QueryCurrency(loc, value);
    }

    public static QueryValue _QueryBind(ColonExpr expr) {
        return new QueryBind(expr);
    }

    /**
     * A visitor must supply all four cases; adding a variant means adding a _case to MatchBlock
     * and updating every implementation.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(QueryLiteral x);

        R _case(QueryDateFormula x);

        R _case(QueryCurrency x);

        R _case(QueryBind x);
    }

    /**
     * A literal: a string, number, {@code TRUE}/{@code FALSE}, {@code NULL}, or a date or date-time
     * such as {@code 2020-01-31T00:00:00Z}. The Java type of the value follows {@link LiteralType},
     * as for Apex literals.
     */
    public static final class QueryLiteral extends QueryValue {
        public final Location loc;
        /**
         * Tells a reader which Java type to expect in literal; the constructor stores both fields
         * without checking that they agree.
         */
        public final LiteralType type;
        /**
         * Typed as Object, so the value's own equals decides node equality; Objects.equals below
         * also copes with a null value.
         */
        public final Object literal;

        public QueryLiteral(Location loc, LiteralType type, Object literal) {
            this.loc = loc;
            this.type = type;
            this.literal = literal;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof QueryLiteral)) {
                return false;
            }
            QueryLiteral that = (QueryLiteral) o;
            // Compares location, type and value, so two literals with the same value but different
            // LiteralType are unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(type, that.type)
                && Objects.equals(literal, that.literal);
        }

        @Override
        public int hashCode() {
            return Objects.hash(QueryLiteral.class, loc, type, literal);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("type", type)
                .add("literal", literal)
                .toString();
        }
    }

    /**
     * A date literal such as {@code TODAY} or {@code LAST_N_DAYS:30}; the number is absent for the
     * forms without one.
     */
    public static final class QueryDateFormula extends QueryValue {
        public final Location loc;
        public final Identifier formula;
        /**
         * Optional.equals compares presence first and then the boxed value, so two formulas with
         * the same name but the numbers 30 and 7 are unequal, and a formula with no number equals
         * none with one.
         */
        public final Optional<Integer> n;

        public QueryDateFormula(Location loc, Identifier formula, Optional<Integer> n) {
            this.loc = loc;
            this.formula = formula;
            this.n = n;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof QueryDateFormula)) {
                return false;
            }
            QueryDateFormula that = (QueryDateFormula) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(formula, that.formula)
                && Objects.equals(n, that.n);
        }

        @Override
        public int hashCode() {
            return Objects.hash(QueryDateFormula.class, loc, formula, n);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("formula", formula).add("n", n).toString();
        }
    }

    /**
     * A currency literal such as {@code USD5000}, as written.
     */
    public static final class QueryCurrency extends QueryValue {
        public final Location loc;
        /**
         * Held as the written text rather than as a code and an amount, so USD5000 and USD5000.00
         * give unequal values.
         */
        public final String value;

        public QueryCurrency(Location loc, String value) {
            this.loc = loc;
            this.value = value;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof QueryCurrency)) {
                return false;
            }
            QueryCurrency that = (QueryCurrency) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(QueryCurrency.class, loc, value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("value", value).toString();
        }
    }

    /**
     * A bind such as {@code :name}.
     */
    public static final class QueryBind extends QueryValue {
        public final ColonExpr expr;

        public QueryBind(ColonExpr expr) {
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Has no location, so equality and hash rest only on the bind expression.
            return o instanceof QueryBind && Objects.equals(expr, ((QueryBind) o).expr);
        }

        @Override
        public int hashCode() {
            // The class object is mixed into the hash, as in the other three variants.
            return Objects.hash(QueryBind.class, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("expr", expr).toString();
        }
    }
}
