/*
 * Wraps either a lexical error or a syntax error in one user-facing type, so a caller can keep
 * both kinds in one collection and tell them apart with match. Each variant holds exactly one
 * wrapped error and compares by it, and the variant's class is included in the hash.
 */
package apex.jorje.data.errors;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * An error in the user's source: a lexical error or a syntax error.
 */
public abstract class UserError {
    UserError() {}

    public static UserError _Lexical(LexicalError error) {
        return new Lexical(error);
    }

    public static UserError _Syntax(SyntaxError error) {
        return new Syntax(error);
    }

    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(Lexical x);

        R _case(Syntax x);
    }

    public static final class Lexical extends UserError {
        public final LexicalError error;

        public Lexical(LexicalError error) {
            this.error = error;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // A Lexical and a Syntax are never equal, even if both wrapped errors are null,
            // because instanceof checks the variant first.
            return o instanceof Lexical && Objects.equals(error, ((Lexical) o).error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(Lexical.class, error);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("error", error).toString();
        }
    }

    public static final class Syntax extends UserError {
        public final SyntaxError error;

        public Syntax(SyntaxError error) {
            this.error = error;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // To reach the specific kind of syntax error, a handler for this case can call match
            // on error with a SyntaxError.MatchBlock.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Syntax && Objects.equals(error, ((Syntax) o).error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(Syntax.class, error);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("error", error).toString();
        }
    }
}
