/*
 * Models the right-hand side of a keyed annotation parameter as three cases, true, false or a
 * string, each holding its location and, for strings, the text. Callers branch by passing a
 * MatchBlock to match, which calls the overload for the concrete subclass. Each case is immutable,
 * and its equality and hash cover every field plus the case's class.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * The value of a keyed annotation parameter, the right-hand side of {@code @Ann(key=value)}.
 */
public abstract class AnnotationValue {
    /**
     * Package-private, so subclasses live only in this package and the three MatchBlock cases stay
     * complete.
     */
    AnnotationValue() {}

    public static AnnotationValue _TrueAnnotationValue(Location loc) {
        return new TrueAnnotationValue(loc);
    }

    public static AnnotationValue _FalseAnnotationValue(Location loc) {
        return new FalseAnnotationValue(loc);
    }

    public static AnnotationValue _StringAnnotationValue(Location loc, String value) {
        return new StringAnnotationValue(loc, value);
    }

    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(TrueAnnotationValue x);

        R _case(FalseAnnotationValue x);

        R _case(StringAnnotationValue x);
    }

    /**
     * {@code true}
     */
    public static final class TrueAnnotationValue extends AnnotationValue {
        public final Location loc;

        public TrueAnnotationValue(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Only the location is compared, so two true values at different places are unequal; a
            // FalseAnnotationValue at the same location is not equal either, since instanceof
            // checks the case.
            return o instanceof TrueAnnotationValue && Objects.equals(loc, ((TrueAnnotationValue) o).loc);
        }

        @Override
        public int hashCode() {
            // The class is hashed with loc so that true and false values at the same location,
            // which are unequal, also tend to hash differently.
            return Objects.hash(TrueAnnotationValue.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code false}
     */
    public static final class FalseAnnotationValue extends AnnotationValue {
        public final Location loc;

        public FalseAnnotationValue(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Mirrors the true case: equal only to another false value with the same location, and
            // never to null.
            return o instanceof FalseAnnotationValue && Objects.equals(loc, ((FalseAnnotationValue) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(FalseAnnotationValue.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * A string such as {@code '/accounts/*'}; the value is held without its quotes.
     */
    public static final class StringAnnotationValue extends AnnotationValue {
        public final Location loc;
        public final String value;

        public StringAnnotationValue(Location loc, String value) {
            this.loc = loc;
            this.value = value;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof StringAnnotationValue)) {
                return false;
            }
            StringAnnotationValue that = (StringAnnotationValue) o;
            // Text is compared case-sensitively with Objects.equals, so 'ABC' and 'abc' make
            // different values and two null texts match.
            return Objects.equals(loc, that.loc)
                && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(StringAnnotationValue.class, loc, value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("value", value).toString();
        }
    }
}
