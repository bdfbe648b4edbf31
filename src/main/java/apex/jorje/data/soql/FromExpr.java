/*
 * Holds one FROM entry as an immutable pair: a possibly dotted object path and an optional alias,
 * with equality, hash and string form covering both fields.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * One object of a {@code FROM} clause, with an optional alias, e.g. {@code Account a} or
 * {@code a.Contacts c}.
 */
public final class FromExpr {
    public final FieldIdentifier table;
    /**
     * Empty when no alias is written, so the entries Account and Account a compare unequal.
     */
    public final Optional<Identifier> alias;

    public FromExpr(FieldIdentifier table, Optional<Identifier> alias) {
        this.table = table;
        this.alias = alias;
    }

    public static FromExpr _FromExpr(FieldIdentifier table, Optional<Identifier> alias) {
        return new FromExpr(table, alias);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FromExpr)) {
            return false;
        }
        FromExpr that = (FromExpr) o;
        return Objects.equals(table, that.table)
            && Objects.equals(alias, that.alias);
    }

    @Override
    public int hashCode() {
        // The class has no location field of its own, so equality and hash rest on table and alias
        // alone.
        return Objects.hash(FromExpr.class, table, alias);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("table", table).add("alias", alias).toString();
    }
}
