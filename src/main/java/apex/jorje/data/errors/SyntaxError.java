/*
 * Models each kind of parser error as an immutable value. The kinds are final nested subclasses of
 * one abstract type, and each carries a source location plus whatever text describes the failure.
 * Callers build errors through the static underscore factories, which return the abstract type,
 * and take them apart through match, which hands the concrete subclass to the matching overload of
 * a MatchBlock. Equality and hashing compare field by field and also take the concrete class into
 * account, so two errors are equal only when they are the same kind at the same location with
 * equal text. toString gives a readable dump for logs and test output.
 */
package apex.jorje.data.errors;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * An error of the parser, with the location of the bad input.
 */
public abstract class SyntaxError {
    /**
     * The package-private constructor means only classes in this package can extend the type, so
     * the set of cases is limited to what the package declares and a MatchBlock can cover all of
     * them.
     */
    SyntaxError() {}

    /**
     * Each factory only calls the matching constructor and widens the result to SyntaxError, so
     * call sites keep the abstract type and use match instead of casting. No argument is checked,
     * so a null location or null text is stored as given.
     */
    public static SyntaxError _MismatchedSyntax(Location loc, String actual, String expected) {
        return new MismatchedSyntax(loc, actual, expected);
    }

    /**
     * MissingSyntax takes the same three arguments as MismatchedSyntax; only the class tells the
     * two apart, both in match and in equals.
     */
    public static SyntaxError _MissingSyntax(Location loc, String actual, String expected) {
        return new MissingSyntax(loc, actual, expected);
    }

    public static SyntaxError _UnmatchedSyntax(Location loc, String actual, String expected) {
        return new UnmatchedSyntax(loc, actual, expected);
    }

    public static SyntaxError _UnexpectedSyntaxError(Location loc, String message) {
        return new UnexpectedSyntaxError(loc, message);
    }

    public static SyntaxError _UnexpectedToken(Location loc, String token) {
        return new UnexpectedToken(loc, token);
    }

    /**
     * End of input carries only a location, as do the four numeric literal errors below; there is
     * no text to store.
     */
    public static SyntaxError _UnexpectedEof(Location loc) {
        return new UnexpectedEof(loc);
    }

    public static SyntaxError _IllegalStringLiteral(Location loc, String message) {
        return new IllegalStringLiteral(loc, message);
    }

    public static SyntaxError _IllegalIntegerLiteral(Location loc) {
        return new IllegalIntegerLiteral(loc);
    }

    public static SyntaxError _IllegalLongLiteral(Location loc) {
        return new IllegalLongLiteral(loc);
    }

    public static SyntaxError _IllegalDoubleLiteral(Location loc) {
        return new IllegalDoubleLiteral(loc);
    }

    public static SyntaxError _IllegalDecimalLiteral(Location loc) {
        return new IllegalDecimalLiteral(loc);
    }

    /**
     * This works by double dispatch: each subclass implements it as b._case(this), and because
     * this has the subclass's static type there, the compiler binds the call to that subclass's
     * overload. The caller chooses the result type R, for example a MatchBlock<String> that
     * formats a message.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * There is one overload per subclass. Adding a new kind of error means adding a subclass and
     * an overload here. After that, every implementation of this interface stops compiling until
     * it handles the new case, which is how a missed case gets caught.
     */
    public interface MatchBlock<R> {
        R _case(MismatchedSyntax x);

        R _case(MissingSyntax x);

        R _case(UnmatchedSyntax x);

        R _case(UnexpectedSyntaxError x);

        R _case(UnexpectedToken x);

        R _case(UnexpectedEof x);

        R _case(IllegalStringLiteral x);

        R _case(IllegalIntegerLiteral x);

        R _case(IllegalLongLiteral x);

        R _case(IllegalDoubleLiteral x);

        R _case(IllegalDecimalLiteral x);
    }

    /**
     * A token other than the one expected.
     */
    public static final class MismatchedSyntax extends SyntaxError {
        /**
         * All fields are public and final, so an error cannot change after construction; actual
         * and expected are stored exactly as passed and are the strings toString prints.
         */
        public final Location loc;
        public final String actual;
        public final String expected;

        public MismatchedSyntax(Location loc, String actual, String expected) {
            this.loc = loc;
            this.actual = actual;
            this.expected = expected;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // instanceof returns false for null and for every other kind of error. Because the
            // class is final, no subclass can make this comparison hold in one direction only.
            if (!(o instanceof MismatchedSyntax)) {
                return false;
            }
            MismatchedSyntax that = (MismatchedSyntax) o;
            // Objects.equals treats two null fields as equal, so errors built with null text still
            // compare without throwing.
            return Objects.equals(loc, that.loc)
                && Objects.equals(actual, that.actual)
                && Objects.equals(expected, that.expected);
        }

        @Override
        public int hashCode() {
            // The class object is hashed along with the fields, so a MissingSyntax with the same
            // location and strings will usually land in a different bucket. Class uses the
            // identity hash, so these values can differ between JVM runs and should not be stored.
            return Objects.hash(MismatchedSyntax.class, loc, actual, expected);
        }

        @Override
        public String toString() {
            // Guava's helper prints the simple class name followed by the fields in braces, e.g.
            // MismatchedSyntax{loc=..., actual=x, expected=y}; a null field shows as null.
            return MoreObjects.toStringHelper(this).add("loc", loc).add("actual", actual).add("expected", expected).toString();
        }
    }

    /**
     * An expected token that is not there.
     */
    public static final class MissingSyntax extends SyntaxError {
        public final Location loc;
        public final String actual;
        public final String expected;

        public MissingSyntax(Location loc, String actual, String expected) {
            this.loc = loc;
            this.actual = actual;
            this.expected = expected;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MissingSyntax)) {
                return false;
            }
            MissingSyntax that = (MissingSyntax) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(actual, that.actual)
                && Objects.equals(expected, that.expected);
        }

        @Override
        public int hashCode() {
            return Objects.hash(MissingSyntax.class, loc, actual, expected);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("actual", actual).add("expected", expected).toString();
        }
    }

    /**
     * A token that no alternative of the rule matches.
     */
    public static final class UnmatchedSyntax extends SyntaxError {
        /**
         * This class has the same three-field shape as the two classes above. Only its class
         * differs, and that is enough for match and equals to keep the three kinds apart.
         */
        public final Location loc;
        public final String actual;
        public final String expected;

        public UnmatchedSyntax(Location loc, String actual, String expected) {
            this.loc = loc;
            this.actual = actual;
            this.expected = expected;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnmatchedSyntax)) {
                return false;
            }
            UnmatchedSyntax that = (UnmatchedSyntax) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(actual, that.actual)
                && Objects.equals(expected, that.expected);
        }

        @Override
        public int hashCode() {
            return Objects.hash(UnmatchedSyntax.class, loc, actual, expected);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("actual", actual).add("expected", expected).toString();
        }
    }

    /**
     * Any other recognition error.
     */
    public static final class UnexpectedSyntaxError extends SyntaxError {
        /**
         * message holds free text for a failure that no other subclass describes. Equality
         * compares it exactly, so two errors at the same place with differently worded messages
         * are unequal.
         */
        public final Location loc;
        public final String message;

        public UnexpectedSyntaxError(Location loc, String message) {
            this.loc = loc;
            this.message = message;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnexpectedSyntaxError)) {
                return false;
            }
            UnexpectedSyntaxError that = (UnexpectedSyntaxError) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(UnexpectedSyntaxError.class, loc, message);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("message", message).toString();
        }
    }

    /**
     * Records an unexpected token at a location; token keeps the token's text, and equality needs
     * both the location and that text to match.
     */
    public static final class UnexpectedToken extends SyntaxError {
        public final Location loc;
        public final String token;

        public UnexpectedToken(Location loc, String token) {
            this.loc = loc;
            this.token = token;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnexpectedToken)) {
                return false;
            }
            UnexpectedToken that = (UnexpectedToken) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(token, that.token);
        }

        @Override
        public int hashCode() {
            return Objects.hash(UnexpectedToken.class, loc, token);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("token", token).toString();
        }
    }

    /**
     * Records input that ends too early; the location is the only data, so two such errors are
     * equal exactly when their locations are equal.
     */
    public static final class UnexpectedEof extends SyntaxError {
        public final Location loc;

        public UnexpectedEof(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnexpectedEof)) {
                return false;
            }
            UnexpectedEof that = (UnexpectedEof) o;
            return Objects.equals(loc, that.loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(UnexpectedEof.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * The message is already localised.
     */
    public static final class IllegalStringLiteral extends SyntaxError {
        /**
         * Unlike the numeric literal errors below, a string literal error carries its own message,
         * and equals and hashCode include it.
         */
        public final Location loc;
        public final String message;

        public IllegalStringLiteral(Location loc, String message) {
            this.loc = loc;
            this.message = message;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IllegalStringLiteral)) {
                return false;
            }
            IllegalStringLiteral that = (IllegalStringLiteral) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(IllegalStringLiteral.class, loc, message);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("message", message).toString();
        }
    }

    /**
     * The numeric literal errors that follow (integer, long, double, decimal) carry only a
     * location. The class alone names the literal's type, so an IllegalIntegerLiteral and an
     * IllegalLongLiteral at the same location are still unequal.
     */
    public static final class IllegalIntegerLiteral extends SyntaxError {
        public final Location loc;

        public IllegalIntegerLiteral(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IllegalIntegerLiteral)) {
                return false;
            }
            IllegalIntegerLiteral that = (IllegalIntegerLiteral) o;
            return Objects.equals(loc, that.loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(IllegalIntegerLiteral.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    public static final class IllegalLongLiteral extends SyntaxError {
        public final Location loc;

        public IllegalLongLiteral(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IllegalLongLiteral)) {
                return false;
            }
            IllegalLongLiteral that = (IllegalLongLiteral) o;
            return Objects.equals(loc, that.loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(IllegalLongLiteral.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    public static final class IllegalDoubleLiteral extends SyntaxError {
        public final Location loc;

        public IllegalDoubleLiteral(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IllegalDoubleLiteral)) {
                return false;
            }
            IllegalDoubleLiteral that = (IllegalDoubleLiteral) o;
            return Objects.equals(loc, that.loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(IllegalDoubleLiteral.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * This is the last kind of error. Adding another needs a factory above, an overload in
     * MatchBlock and a subclass shaped like these.
     */
    public static final class IllegalDecimalLiteral extends SyntaxError {
        public final Location loc;

        public IllegalDecimalLiteral(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IllegalDecimalLiteral)) {
                return false;
            }
            IllegalDecimalLiteral that = (IllegalDecimalLiteral) o;
            return Objects.equals(loc, that.loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(IllegalDecimalLiteral.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }
}
