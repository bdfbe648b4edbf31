/*
 * Represents one DISTANCE call in a query as an immutable value. The value holds the call's
 * location, the field measured, the reference geolocation and the unit text, and equality covers
 * all four.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * {@code DISTANCE(field, location, 'unit')}; the unit ({@code mi} or {@code km}) is held without
 * quotes.
 */
public final class DistanceFunctionExpr {
    public final Location loc;
    public final FieldIdentifier field;
    public final Geolocation location;
    public final String unit;

    public DistanceFunctionExpr(Location loc, FieldIdentifier field, Geolocation location, String unit) {
        this.loc = loc;
        this.field = field;
        this.location = location;
        // No check is made that unit is mi or km; whatever string the caller passes is stored and
        // compared.
        this.unit = unit;
    }

    public static DistanceFunctionExpr _DistanceFunctionExpr(Location loc, FieldIdentifier field, Geolocation location,
            String unit) {
        return new DistanceFunctionExpr(loc, field, location, unit);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DistanceFunctionExpr)) {
            return false;
        }
        DistanceFunctionExpr that = (DistanceFunctionExpr) o;
        // String equality on unit is case-sensitive, so an expression with unit mi is not equal to
        // one with MI, even when everything else matches.
        return Objects.equals(loc, that.loc)
            && Objects.equals(field, that.field)
            && Objects.equals(location, that.location)
            && Objects.equals(unit, that.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(DistanceFunctionExpr.class, loc, field, location, unit);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("loc", loc)
            .add("field", field)
            .add("location", location)
            .add("unit", unit)
            .toString();
    }
}
