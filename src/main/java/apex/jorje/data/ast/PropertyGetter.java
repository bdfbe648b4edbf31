/*
 * Models a property's get accessor as a value node with its position, modifiers and optional body.
 * Equality and hashing include the position, so two otherwise identical getters from different
 * places differ.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The {@code get} accessor of a property; the statement is absent for {@code get;}.
 */
public final class PropertyGetter {
    public final Location loc;
    public final List<Modifier> modifiers;
    public final Optional<Stmnt> stmnt;

    public PropertyGetter(Location loc, List<Modifier> modifiers, Optional<Stmnt> stmnt) {
        this.loc = loc;
        this.modifiers = modifiers;
        this.stmnt = stmnt;
    }

    public static PropertyGetter _PropertyGetter(Location loc, List<Modifier> modifiers, Optional<Stmnt> stmnt) {
        return new PropertyGetter(loc, modifiers, stmnt);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropertyGetter)) {
            return false;
        }
        PropertyGetter that = (PropertyGetter) o;
        // Comparing loc first means getters parsed from different source spans never match, even
        // with identical modifiers and body.
        return Objects.equals(loc, that.loc)
            && Objects.equals(modifiers, that.modifiers)
            && Objects.equals(stmnt, that.stmnt);
    }

    @Override
    public int hashCode() {
        // The class literal separates this hash from a PropertySetter holding the same three
        // values, which equals already rejects through the instanceof test.
        return Objects.hash(PropertyGetter.class, loc, modifiers, stmnt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("loc", loc)
            .add("modifiers", modifiers)
            .add("stmnt", stmnt)
            .toString();
    }
}
