/*
 * Models a property's set accessor as a value node holding its position, modifiers and optional
 * body, built the same way as the getter node. Equality and hashing take the position into
 * account, so setters from different places never compare equal.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The {@code set} accessor of a property; the statement is absent for {@code set;}.
 */
public final class PropertySetter {
    public final Location loc;
    public final List<Modifier> modifiers;
    public final Optional<Stmnt> stmnt;

    public PropertySetter(Location loc, List<Modifier> modifiers, Optional<Stmnt> stmnt) {
        this.loc = loc;
        this.modifiers = modifiers;
        this.stmnt = stmnt;
    }

    public static PropertySetter _PropertySetter(Location loc, List<Modifier> modifiers, Optional<Stmnt> stmnt) {
        return new PropertySetter(loc, modifiers, stmnt);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropertySetter)) {
            return false;
        }
        PropertySetter that = (PropertySetter) o;
        // All three fields must match; an empty stmnt equals only another empty one.
        return Objects.equals(loc, that.loc)
            && Objects.equals(modifiers, that.modifiers)
            && Objects.equals(stmnt, that.stmnt);
    }

    @Override
    public int hashCode() {
        // Without the class literal this hash would take the same inputs as a PropertyGetter
        // holding the same three values.
        return Objects.hash(PropertySetter.class, loc, modifiers, stmnt);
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
