/*
 * Models an annotation parameter as a closed set of two cases, keyed value and bare string, each
 * an immutable holder of public final fields. Callers branch on the case by passing a MatchBlock
 * to match, which calls the overload for the concrete subclass, so adding a case means adding a
 * method that every MatchBlock must implement.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One parameter of an annotation.
 */
public abstract class AnnotationParameter {
    /**
     * Package-private, so no subclass can be added outside this package and the two MatchBlock
     * cases stay complete for callers.
     */
    AnnotationParameter() {}

    public static AnnotationParameter _AnnotationKeyValue(Location loc, Identifier key, AnnotationValue value) {
        return new AnnotationKeyValue(loc, key, value);
    }

    public static AnnotationParameter _AnnotationString(Location loc, String value) {
        return new AnnotationString(loc, value);
    }

    /**
     * Each subclass passes itself, so the compiler picks the _case overload for its own class
     * without an instanceof chain.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(AnnotationKeyValue x);

        R _case(AnnotationString x);
    }

    /**
     * {@code key=value}, as in {@code @IsTest(SeeAllData=true)}.
     */
    public static final class AnnotationKeyValue extends AnnotationParameter {
        public final Location loc;
        public final Identifier key;
        public final AnnotationValue value;

        public AnnotationKeyValue(Location loc, Identifier key, AnnotationValue value) {
            this.loc = loc;
            this.key = key;
            this.value = value;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // instanceof rejects null and the other case; fields compare with Objects.equals, so a
            // null field equals only another null field.
            if (!(o instanceof AnnotationKeyValue)) {
                return false;
            }
            AnnotationKeyValue that = (AnnotationKeyValue) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(key, that.key)
                && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            // Mixing in the class keeps hashes of different node kinds apart when their fields
            // match, and still agrees with equals, which compares the same three fields.
            return Objects.hash(AnnotationKeyValue.class, loc, key, value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("key", key).add("value", value).toString();
        }
    }

    /**
     * An unkeyed string, as in {@code @Deprecated('use Foo')}; held without its quotes.
     */
    public static final class AnnotationString extends AnnotationParameter {
        public final Location loc;
        public final String value;

        public AnnotationString(Location loc, String value) {
            this.loc = loc;
            this.value = value;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AnnotationString)) {
                return false;
            }
            AnnotationString that = (AnnotationString) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            // Including the class means an AnnotationString and, for example, a
            // StringAnnotationValue with the same loc and value hash differently, though equals
            // already tells them apart.
            return Objects.hash(AnnotationString.class, loc, value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("value", value).toString();
        }
    }
}
