/*
 * Holds one ORDER BY item as an immutable triple: a field expression, an optional direction and an
 * optional nulls placement. Equality and hash cover all three.
 */
package apex.jorje.data.soql;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * One item of an {@code ORDER BY} clause, e.g. {@code Name DESC NULLS LAST}.
 */
public final class OrderByExpr {
    public final FieldExpr field;
    /**
     * Empty when no direction is written, so an omitted ASC and an explicit ASC give unequal
     * nodes.
     */
    public final Optional<OrderDirection> direction;
    /**
     * Empty when no NULLS clause is written, which is distinct from an explicit FIRST or LAST.
     */
    public final Optional<OrderNulls> nulls;

    public OrderByExpr(FieldExpr field, Optional<OrderDirection> direction, Optional<OrderNulls> nulls) {
        this.field = field;
        this.direction = direction;
        this.nulls = nulls;
    }

    public static OrderByExpr _OrderByExpr(FieldExpr field, Optional<OrderDirection> direction,
            Optional<OrderNulls> nulls) {
        return new OrderByExpr(field, direction, nulls);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrderByExpr)) {
            return false;
        }
        OrderByExpr that = (OrderByExpr) o;
        return Objects.equals(field, that.field)
            && Objects.equals(direction, that.direction)
            && Objects.equals(nulls, that.nulls);
    }

    @Override
    public int hashCode() {
        // The class has no location field, so equality depends only on the three parts.
        return Objects.hash(OrderByExpr.class, field, direction, nulls);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("field", field)
            .add("direction", direction)
            .add("nulls", nulls)
            .toString();
    }
}
