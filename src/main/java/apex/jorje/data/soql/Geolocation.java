/*
 * Models the location argument of DISTANCE as either a literal latitude/longitude pair or a bind,
 * as a closed sum type read back through match. The literal form reuses NumberClause for each
 * coordinate, so a coordinate may itself be a literal or a bind. Each variant is an immutable
 * value compared on all its fields.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * The location argument of {@code DISTANCE}.
 */
public abstract class Geolocation {
    /**
     * Package-private, so the two nested variants are the only subclasses and MatchBlock covers
     * every case.
     */
    Geolocation() {}

    public static Geolocation _GeolocationLiteral(Location loc, NumberClause latitude, NumberClause longitude) {
        return new GeolocationLiteral(loc, latitude, longitude);
    }

    public static Geolocation _GeolocationExpr(ColonExpr expr) {
        return new GeolocationExpr(expr);
    }

    /**
     * Each variant passes itself to the _case overload chosen by its own type, so a visitor must
     * handle both forms.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(GeolocationLiteral x);

        R _case(GeolocationExpr x);
    }

    /**
     * {@code GEOLOCATION(latitude, longitude)}.
     */
    public static final class GeolocationLiteral extends Geolocation {
        public final Location loc;
        /**
         * Latitude comes before longitude here and in the constructor and factory; swapping the
         * two arguments builds a different point without any error.
         */
        public final NumberClause latitude;
        public final NumberClause longitude;

        public GeolocationLiteral(Location loc, NumberClause latitude, NumberClause longitude) {
            this.loc = loc;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GeolocationLiteral)) {
                return false;
            }
            GeolocationLiteral that = (GeolocationLiteral) o;
            // Coordinates compare through NumberLiteral equality, which uses BigDecimal.equals, so
            // a coordinate written as 37 and one written as 37.0 make unequal points.
            return Objects.equals(loc, that.loc)
                && Objects.equals(latitude, that.latitude)
                && Objects.equals(longitude, that.longitude);
        }

        @Override
        public int hashCode() {
            return Objects.hash(GeolocationLiteral.class, loc, latitude, longitude);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("latitude", latitude)
                .add("longitude", longitude)
                .toString();
        }
    }

    /**
     * A bind such as {@code :here}.
     */
    public static final class GeolocationExpr extends Geolocation {
        public final ColonExpr expr;

        public GeolocationExpr(ColonExpr expr) {
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Has no location of its own, so equality and hash depend only on the bind expression.
            return o instanceof GeolocationExpr && Objects.equals(expr, ((GeolocationExpr) o).expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(GeolocationExpr.class, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("expr", expr).toString();
        }
    }
}
