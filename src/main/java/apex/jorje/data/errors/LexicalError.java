/*
 * Models the errors the lexer can report as a closed sum type: each variant holds the Location of
 * the bad input plus the strings that describe it, such as the actual character, the expected one,
 * or a low and high bound. Errors are made through the static factories, which return the base
 * type, and taken apart with match, whose MatchBlock needs one _case per variant. All variants are
 * immutable value objects: equals compares every field with Objects.equals, hashCode mixes in the
 * variant's class, and toString lists the fields by name.
 */
package apex.jorje.data.errors;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * An error of the lexer, with the location of the bad input.
 */
public abstract class LexicalError {
    /**
     * Package-private, so no class outside this package can add a variant that MatchBlock would
     * lack a _case for.
     */
    LexicalError() {}

    /**
     * Factories return LexicalError rather than the variant, so callers hold the sum type and must
     * use match to reach the fields.
     */
    public static LexicalError _UnexpectedLexicalError(Location loc, String message) {
        return new UnexpectedLexicalError(loc, message);
    }

    public static LexicalError _UnrecognizedSymbol(Location loc, String symbol) {
        return new UnrecognizedSymbol(loc, symbol);
    }

    public static LexicalError _UnexpectedSymbol(Location loc, String actual, String expected) {
        return new UnexpectedSymbol(loc, actual, expected);
    }

    /**
     * This factory and the next take the same arguments; which one the lexer calls decides the
     * variant, as nothing in the arguments tells them apart.
     */
    public static LexicalError _SymbolNotInExpectedSet(Location loc, String actual) {
        return new SymbolNotInExpectedSet(loc, actual);
    }

    public static LexicalError _SymbolInUnexpectedSet(Location loc, String actual) {
        return new SymbolInUnexpectedSet(loc, actual);
    }

    /**
     * The bounds are stored as given, low then high; the factory does no checking of the range.
     */
    public static LexicalError _SymbolNotInRange(Location loc, String actual, String low, String high) {
        return new SymbolNotInRange(loc, actual, low, high);
    }

    /**
     * Unlike most factories this takes only a location; the unterminated text itself is not kept.
     */
    public static LexicalError _UnterminatedString(Location loc) {
        return new UnterminatedString(loc);
    }

    public static LexicalError _UnterminatedComment(Location loc) {
        return new UnterminatedComment(loc);
    }

    public static LexicalError _InvalidIdentifier(Location loc, String identifier) {
        return new InvalidIdentifier(loc, identifier);
    }

    /**
     * The character arrives as a String, not a char, like every symbol field in this class.
     */
    public static LexicalError _InvalidControlChar(Location loc, String character) {
        return new InvalidControlChar(loc, character);
    }

    public static LexicalError _InvalidSymbol(Location loc, String symbol) {
        return new InvalidSymbol(loc, symbol);
    }

    /**
     * The time, date and date-time factories all take the raw input text.
     */
    public static LexicalError _InvalidTime(Location loc, String input) {
        return new InvalidTime(loc, input);
    }

    public static LexicalError _InvalidDate(Location loc, String input) {
        return new InvalidDate(loc, input);
    }

    public static LexicalError _InvalidDateTime(Location loc, String input) {
        return new InvalidDateTime(loc, input);
    }

    /**
     * Each variant answers by calling the _case overload for its own class, so the result type R
     * is chosen by the caller.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * Adding a variant means adding a _case here, which stops every implementation from compiling
     * until it handles the new case.
     */
    public interface MatchBlock<R> {
        R _case(UnexpectedLexicalError x);

        R _case(UnrecognizedSymbol x);

        R _case(UnexpectedSymbol x);

        R _case(SymbolNotInExpectedSet x);

        R _case(SymbolInUnexpectedSet x);

        R _case(SymbolNotInRange x);

        R _case(UnterminatedString x);

        R _case(UnterminatedComment x);

        R _case(InvalidIdentifier x);

        R _case(InvalidControlChar x);

        R _case(InvalidSymbol x);

        R _case(InvalidTime x);

        R _case(InvalidDate x);

        R _case(InvalidDateTime x);
    }

    /**
     * Any other error of the lexer.
     */
    public static final class UnexpectedLexicalError extends LexicalError {
        /**
         * Where the error was found; every variant has such a loc field, but each declares its
         * own, so there is no shared getter on LexicalError.
         */
        public final Location loc;
        /**
         * Free text describing the error, used for failures that fit no other variant.
         */
        public final String message;

        public UnexpectedLexicalError(Location loc, String message) {
            this.loc = loc;
            this.message = message;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnexpectedLexicalError)) {
                return false;
            }
            UnexpectedLexicalError that = (UnexpectedLexicalError) o;
            // Two such errors are equal only when both location and message text match exactly.
            return Objects.equals(loc, that.loc)
                && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            // The class object mixed in keeps this hash apart from other variants with the same
            // fields; Class uses identity hashing, so the value is not stable between JVM runs and
            // should not be stored.
            return Objects.hash(UnexpectedLexicalError.class, loc, message);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("message", message).toString();
        }
    }

    /**
     * No token starts with this character.
     */
    public static final class UnrecognizedSymbol extends LexicalError {
        public final Location loc;
        /**
         * The character text that started no token, as a String.
         */
        public final String symbol;

        public UnrecognizedSymbol(Location loc, String symbol) {
            this.loc = loc;
            this.symbol = symbol;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnrecognizedSymbol)) {
                return false;
            }
            UnrecognizedSymbol that = (UnrecognizedSymbol) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(symbol, that.symbol);
        }

        @Override
        public int hashCode() {
            return Objects.hash(UnrecognizedSymbol.class, loc, symbol);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("symbol", symbol).toString();
        }
    }

    /**
     * A character other than the one the token needs.
     */
    public static final class UnexpectedSymbol extends LexicalError {
        public final Location loc;
        /**
         * What the lexer found; expected holds what the token needed at that point.
         */
        public final String actual;
        public final String expected;

        public UnexpectedSymbol(Location loc, String actual, String expected) {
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
            if (!(o instanceof UnexpectedSymbol)) {
                return false;
            }
            UnexpectedSymbol that = (UnexpectedSymbol) o;
            // All three fields count: the same actual character at the same place is a different
            // error if a different character was expected.
            return Objects.equals(loc, that.loc)
                && Objects.equals(actual, that.actual)
                && Objects.equals(expected, that.expected);
        }

        @Override
        public int hashCode() {
            return Objects.hash(UnexpectedSymbol.class, loc, actual, expected);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("actual", actual).add("expected", expected).toString();
        }
    }

    /**
     * A character outside the set the token allows.
     */
    public static final class SymbolNotInExpectedSet extends LexicalError {
        public final Location loc;
        /**
         * Only the actual character is kept; the allowed set itself is not recorded.
         */
        public final String actual;

        public SymbolNotInExpectedSet(Location loc, String actual) {
            this.loc = loc;
            this.actual = actual;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // instanceof on a final class admits only this variant, so equality is symmetric
            // between variants.
            if (!(o instanceof SymbolNotInExpectedSet)) {
                return false;
            }
            SymbolNotInExpectedSet that = (SymbolNotInExpectedSet) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(actual, that.actual);
        }

        @Override
        public int hashCode() {
            return Objects.hash(SymbolNotInExpectedSet.class, loc, actual);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("actual", actual).toString();
        }
    }

    /**
     * A character inside a set the token excludes.
     */
    public static final class SymbolInUnexpectedSet extends LexicalError {
        public final Location loc;
        /**
         * Same fields as SymbolNotInExpectedSet; the two differ only by class, which both equals
         * and hashCode take into account.
         */
        public final String actual;

        public SymbolInUnexpectedSet(Location loc, String actual) {
            this.loc = loc;
            this.actual = actual;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SymbolInUnexpectedSet)) {
                return false;
            }
            SymbolInUnexpectedSet that = (SymbolInUnexpectedSet) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(actual, that.actual);
        }

        @Override
        public int hashCode() {
            return Objects.hash(SymbolInUnexpectedSet.class, loc, actual);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("actual", actual).toString();
        }
    }

    /**
     * A character outside the range the token allows.
     */
    public static final class SymbolNotInRange extends LexicalError {
        public final Location loc;
        /**
         * actual is the character found; low and high are the bounds of the allowed range, kept as
         * strings.
         */
        public final String actual;
        public final String low;
        public final String high;

        public SymbolNotInRange(Location loc, String actual, String low, String high) {
            this.loc = loc;
            this.actual = actual;
            this.low = low;
            this.high = high;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SymbolNotInRange)) {
                return false;
            }
            SymbolNotInRange that = (SymbolNotInRange) o;
            // Comparing all four fields means the same character outside a different range counts
            // as a different error.
            return Objects.equals(loc, that.loc)
                && Objects.equals(actual, that.actual)
                && Objects.equals(low, that.low)
                && Objects.equals(high, that.high);
        }

        @Override
        public int hashCode() {
            // The hash covers the same four fields as equals, plus the class, so equal errors
            // always land in the same bucket.
            return Objects.hash(SymbolNotInRange.class, loc, actual, low, high);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("actual", actual).add("low", low).add("high", high).toString();
        }
    }

    /**
     * Holds only the location, so its equality rests on loc alone.
     */
    public static final class UnterminatedString extends LexicalError {
        public final Location loc;

        public UnterminatedString(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnterminatedString)) {
                return false;
            }
            UnterminatedString that = (UnterminatedString) o;
            // Equal when the locations are equal; an UnterminatedComment at the same location is
            // still unequal because of the instanceof test.
            return Objects.equals(loc, that.loc);
        }

        @Override
        public int hashCode() {
            // Mixing in the class also gives it a different hash from an UnterminatedComment at
            // the same location.
            return Objects.hash(UnterminatedString.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * Same shape as UnterminatedString, a location only; kept as its own variant so match can tell
     * the two apart.
     */
    public static final class UnterminatedComment extends LexicalError {
        public final Location loc;

        public UnterminatedComment(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnterminatedComment)) {
                return false;
            }
            UnterminatedComment that = (UnterminatedComment) o;
            return Objects.equals(loc, that.loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(UnterminatedComment.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * Holds the identifier text as read from the source, with its location.
     */
    public static final class InvalidIdentifier extends LexicalError {
        public final Location loc;
        public final String identifier;

        public InvalidIdentifier(Location loc, String identifier) {
            this.loc = loc;
            this.identifier = identifier;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof InvalidIdentifier)) {
                return false;
            }
            InvalidIdentifier that = (InvalidIdentifier) o;
            // Compares the text with String.equals, so names that differ only in case are
            // different errors.
            return Objects.equals(loc, that.loc)
                && Objects.equals(identifier, that.identifier);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InvalidIdentifier.class, loc, identifier);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("identifier", identifier).toString();
        }
    }

    /**
     * Holds the character as a String with its location.
     */
    public static final class InvalidControlChar extends LexicalError {
        public final Location loc;
        public final String character;

        public InvalidControlChar(Location loc, String character) {
            this.loc = loc;
            this.character = character;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof InvalidControlChar)) {
                return false;
            }
            InvalidControlChar that = (InvalidControlChar) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(character, that.character);
        }

        @Override
        public int hashCode() {
            // The hash covers class, location and character, matching the fields equals compares,
            // so equal errors hash alike.
            return Objects.hash(InvalidControlChar.class, loc, character);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("character", character).toString();
        }
    }

    /**
     * Holds the symbol text with its location; a separate variant from UnrecognizedSymbol although
     * the fields match, so equals and match keep them apart.
     */
    public static final class InvalidSymbol extends LexicalError {
        public final Location loc;
        public final String symbol;

        public InvalidSymbol(Location loc, String symbol) {
            this.loc = loc;
            this.symbol = symbol;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof InvalidSymbol)) {
                return false;
            }
            InvalidSymbol that = (InvalidSymbol) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(symbol, that.symbol);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InvalidSymbol.class, loc, symbol);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("symbol", symbol).toString();
        }
    }

    /**
     * Holds the input text and its location; InvalidDate and InvalidDateTime have the same fields
     * and differ only by class.
     */
    public static final class InvalidTime extends LexicalError {
        public final Location loc;
        public final String input;

        public InvalidTime(Location loc, String input) {
            this.loc = loc;
            this.input = input;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof InvalidTime)) {
                return false;
            }
            InvalidTime that = (InvalidTime) o;
            // Equal only to another InvalidTime with the same location and input; an InvalidDate
            // with identical fields is not equal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(input, that.input);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InvalidTime.class, loc, input);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("input", input).toString();
        }
    }

    /**
     * Holds the input text and location for the date variant.
     */
    public static final class InvalidDate extends LexicalError {
        public final Location loc;
        public final String input;

        public InvalidDate(Location loc, String input) {
            this.loc = loc;
            this.input = input;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof InvalidDate)) {
                return false;
            }
            InvalidDate that = (InvalidDate) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(input, that.input);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InvalidDate.class, loc, input);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("input", input).toString();
        }
    }

    /**
     * The third of the date and time variants; the input string is kept exactly as passed to the
     * factory.
     */
    public static final class InvalidDateTime extends LexicalError {
        public final Location loc;
        public final String input;

        public InvalidDateTime(Location loc, String input) {
            this.loc = loc;
            this.input = input;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof InvalidDateTime)) {
                return false;
            }
            InvalidDateTime that = (InvalidDateTime) o;
            // Both fields are compared with Objects.equals, so a null loc or input still compares
            // without throwing.
            return Objects.equals(loc, that.loc)
                && Objects.equals(input, that.input);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InvalidDateTime.class, loc, input);
        }

        @Override
        public String toString() {
            // Prints as InvalidDateTime{loc=..., input=...}, the format every variant's toString
            // shares.
            return MoreObjects.toStringHelper(this).add("loc", loc).add("input", input).toString();
        }
    }
}
