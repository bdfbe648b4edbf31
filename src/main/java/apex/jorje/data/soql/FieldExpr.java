/*
 * Models the three forms a query field expression can take: a plain field path, a named function
 * over a list of argument expressions, and a DISTANCE call. Factories build each form and return
 * the abstract type, and match dispatches to the MatchBlock overload for the concrete form.
 * Function arguments are themselves FieldExpr values, so expressions nest. Equality, hashing and
 * toString therefore recurse through the argument lists.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * A field, or a function of fields, as used in the select list and in conditions, groupings and
 * orderings.
 */
public abstract class FieldExpr {
    /**
     * The package-private constructor limits subclasses to this package, which keeps the three
     * overloads of MatchBlock in step with the forms that exist.
     */
    FieldExpr() {}

    public static FieldExpr _FieldPath(FieldIdentifier field) {
        return new FieldPath(field);
    }

    /**
     * arguments may be an empty list for a call with no arguments, such as COUNT(); it is stored
     * as given.
     */
    public static FieldExpr _FieldFunction(Location loc, Identifier function, List<FieldExpr> arguments) {
        return new FieldFunction(loc, function, arguments);
    }

    public static FieldExpr _FieldDistance(DistanceFunctionExpr distance) {
        return new FieldDistance(distance);
    }

    /**
     * Each form implements this as b._case(this), so the compiler picks the overload for that
     * form. A visitor that renders a field, for example, needs just one method per form.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(FieldPath x);

        R _case(FieldFunction x);

        R _case(FieldDistance x);
    }

    /**
     * A field path such as {@code Name} or {@code Account.Owner.Name}.
     */
    public static final class FieldPath extends FieldExpr {
        public final FieldIdentifier field;

        public FieldPath(FieldIdentifier field) {
            this.field = field;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // A FieldPath equals only another FieldPath with an equal field; it never equals a
            // FieldFunction or a FieldDistance.
            return o instanceof FieldPath && Objects.equals(field, ((FieldPath) o).field);
        }

        @Override
        public int hashCode() {
            return Objects.hash(FieldPath.class, field);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("field", field).toString();
        }
    }

    /**
     * A function call such as {@code COUNT()}, {@code COUNT(Id)}, {@code toLabel(Status)},
     * {@code CALENDAR_YEAR(CreatedDate)} or {@code FIELDS(ALL)}.
     */
    public static final class FieldFunction extends FieldExpr {
        public final Location loc;
        public final Identifier function;
        public final List<FieldExpr> arguments;

        public FieldFunction(Location loc, Identifier function, List<FieldExpr> arguments) {
            this.loc = loc;
            this.function = function;
            this.arguments = arguments;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FieldFunction)) {
                return false;
            }
            FieldFunction that = (FieldFunction) o;
            // Comparing arguments calls equals on each nested FieldExpr in order. So COUNT(Id)
            // equals another COUNT(Id) with an equal location and function, but not COUNT() or a
            // call whose arguments come in a different order.
            return Objects.equals(loc, that.loc)
                && Objects.equals(function, that.function)
                && Objects.equals(arguments, that.arguments);
        }

        @Override
        public int hashCode() {
            return Objects.hash(FieldFunction.class, loc, function, arguments);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("function", function)
                .add("arguments", arguments)
                .toString();
        }
    }

    /**
     * {@code DISTANCE(...)}.
     */
    public static final class FieldDistance extends FieldExpr {
        /**
         * Wraps a DistanceFunctionExpr so that DISTANCE can appear wherever a FieldExpr is
         * accepted; the location lives inside the wrapped value, not in this class.
         */
        public final DistanceFunctionExpr distance;

        public FieldDistance(DistanceFunctionExpr distance) {
            this.distance = distance;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FieldDistance && Objects.equals(distance, ((FieldDistance) o).distance);
        }

        @Override
        public int hashCode() {
            return Objects.hash(FieldDistance.class, distance);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("distance", distance).toString();
        }
    }
}
