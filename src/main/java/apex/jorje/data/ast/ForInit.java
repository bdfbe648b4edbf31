/*
 * Represents the initializer of a C-style for loop as one of two kinds: a declaration of new
 * variables or a list of plain expressions. Callers choose behaviour by passing a MatchBlock to
 * match, as with ForControl, and each kind compares, hashes and prints by its single field.
 */
package apex.jorje.data.ast;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * The initializer part of a C-style for loop.
 */
public abstract class ForInit {
    /**
     * Package-private, keeping subclasses within this package.
     */
    ForInit() {}

    public static ForInit _DeclInit(VariableDecls variableDecls) {
        return new DeclInit(variableDecls);
    }

    public static ForInit _ExprInit(List<Expr> exprs) {
        return new ExprInit(exprs);
    }

    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(DeclInit x);

        R _case(ExprInit x);
    }

    /**
     * {@code Integer i = 0, j = 1}.
     */
    public static final class DeclInit extends ForInit {
        public final VariableDecls variableDecls;

        public DeclInit(VariableDecls variableDecls) {
            this.variableDecls = variableDecls;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // The type test and the field comparison are done in one expression; a null
            // variableDecls equals only another null.
            return o instanceof DeclInit && Objects.equals(variableDecls, ((DeclInit) o).variableDecls);
        }

        @Override
        public int hashCode() {
            return Objects.hash(DeclInit.class, variableDecls);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("variableDecls", variableDecls).toString();
        }
    }

    /**
     * {@code i = 0, j = 1}: expressions, evaluated in order.
     */
    public static final class ExprInit extends ForInit {
        /**
         * Stored as passed with no copy, so later changes to the list show through equals and
         * hashCode; list equality depends on order, so i = 0, j = 1 differs from j = 1, i = 0.
         */
        public final List<Expr> exprs;

        public ExprInit(List<Expr> exprs) {
            this.exprs = exprs;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ExprInit && Objects.equals(exprs, ((ExprInit) o).exprs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ExprInit.class, exprs);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("exprs", exprs).toString();
        }
    }
}
