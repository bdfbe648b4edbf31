/*
 * Models the header of a for loop as one of two node kinds, the enhanced form over a collection
 * and the C-style form, each with a static factory returning the base type. Callers branch on the
 * kind by passing a MatchBlock to match, which each subclass answers by calling the _case overload
 * for its own type, so the caller picks the result type R. Neither kind stores a location, so
 * equality covers only the parts of the header.
 */
package apex.jorje.data.ast;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * The part between the parentheses of a for loop.
 */
public abstract class ForControl {
    /**
     * Package-private, so subclasses can only be declared in this package.
     */
    ForControl() {}

    public static ForControl _EnhancedForControl(TypeRef type, VariableDecl init) {
        return new EnhancedForControl(type, init);
    }

    public static ForControl _CStyleForControl(Optional<ForInit> init, Optional<Expr> condition,
            Optional<Expr> control) {
        return new CStyleForControl(init, condition, control);
    }

    /**
     * Returns whatever the MatchBlock overload for this node's concrete kind returns; the node
     * does no other work.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(EnhancedForControl x);

        R _case(CStyleForControl x);
    }

    /**
     * {@code T x : collection}. The declarator names the loop variable and its {@code expr} holds
     * the collection (or an inline query).
     */
    public static final class EnhancedForControl extends ForControl {
        public final TypeRef type;
        public final VariableDecl init;

        public EnhancedForControl(TypeRef type, VariableDecl init) {
            this.type = type;
            this.init = init;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof EnhancedForControl)) {
                return false;
            }
            EnhancedForControl that = (EnhancedForControl) o;
            return Objects.equals(type, that.type)
                && Objects.equals(init, that.init);
        }

        @Override
        public int hashCode() {
            // The class object is hashed along with the fields, so the two kinds, and other node
            // types, with equal parts tend to get different hashes.
            return Objects.hash(EnhancedForControl.class, type, init);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("init", init).toString();
        }
    }

    /**
     * {@code init; condition; control}, each part optional.
     */
    public static final class CStyleForControl extends ForControl {
        /**
         * Each Optional is empty when that part is left out, so for (;;) gives three empty values;
         * equals compares Optional contents, so an empty part matches only an empty part.
         */
        public final Optional<ForInit> init;
        public final Optional<Expr> condition;
        public final Optional<Expr> control;

        public CStyleForControl(Optional<ForInit> init, Optional<Expr> condition, Optional<Expr> control) {
            this.init = init;
            this.condition = condition;
            this.control = control;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CStyleForControl)) {
                return false;
            }
            CStyleForControl that = (CStyleForControl) o;
            return Objects.equals(init, that.init)
                && Objects.equals(condition, that.condition)
                && Objects.equals(control, that.control);
        }

        @Override
        public int hashCode() {
            return Objects.hash(CStyleForControl.class, init, condition, control);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("init", init)
                .add("condition", condition)
                .add("control", control)
                .toString();
        }
    }
}
