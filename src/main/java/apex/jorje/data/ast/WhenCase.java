/*
 * Represents the values listed after when as a closed sum type: enum constants named by
 * identifiers, or a literal expression. Consumers dispatch with match, and each variant compares
 * and hashes by its one field.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * One value of a {@code when} clause of a switch statement.
 */
public abstract class WhenCase {
    /**
     * Package-private, so variants can only be added in this package.
     */
    WhenCase() {}

    public static WhenCase _EnumCase(List<Identifier> identifiers) {
        return new EnumCase(identifiers);
    }

    public static WhenCase _LiteralCase(Expr expr) {
        return new LiteralCase(expr);
    }

    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(EnumCase x);

        R _case(LiteralCase x);
    }

    /**
     * An enum value, e.g. {@code when SPRING, SUMMER}; the names as written.
     */
    public static final class EnumCase extends WhenCase {
        /**
         * The enum constant names of the clause, in source order; equality compares them in that
         * order.
         */
        public final List<Identifier> identifiers;

        public EnumCase(List<Identifier> identifiers) {
            this.identifiers = identifiers;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // The class is final, so instanceof admits only another EnumCase and keeps equals
            // symmetric.
            return o instanceof EnumCase && Objects.equals(identifiers, ((EnumCase) o).identifiers);
        }

        @Override
        public int hashCode() {
            return Objects.hash(EnumCase.class, identifiers);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("identifiers", identifiers).toString();
        }
    }

    /**
     * A literal, e.g. {@code when 1, 2} or {@code when 'a'}.
     */
    public static final class LiteralCase extends WhenCase {
        /**
         * The literal as parsed; equality delegates to the expression's own equals.
         */
        public final Expr expr;

        public LiteralCase(Expr expr) {
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LiteralCase && Objects.equals(expr, ((LiteralCase) o).expr);
        }

        @Override
        public int hashCode() {
            // Hashing the class as well keeps this apart from an EnumCase in a mixed hash set.
            return Objects.hash(LiteralCase.class, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("expr", expr).toString();
        }
    }
}
