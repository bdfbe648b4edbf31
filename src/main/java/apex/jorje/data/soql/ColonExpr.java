/*
 * Holds one bind expression from a query, pairing the Apex expression with its source location. It
 * is a value with field-by-field equality and no match method, since it has a single form.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A bind expression {@code :expr}, an Apex expression inside a query. The location covers the colon
 * and the expression.
 */
public final class ColonExpr {
    public final Location loc;
    public final Expr expr;

    public ColonExpr(Location loc, Expr expr) {
        this.loc = loc;
        this.expr = expr;
    }

    public static ColonExpr _ColonExpr(Location loc, Expr expr) {
        return new ColonExpr(loc, expr);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ColonExpr)) {
            return false;
        }
        ColonExpr that = (ColonExpr) o;
        // Equality includes the location, so the same expression bound at two places in a query
        // gives two unequal values.
        return Objects.equals(loc, that.loc)
            && Objects.equals(expr, that.expr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ColonExpr.class, loc, expr);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("loc", loc).add("expr", expr).toString();
    }
}
