/*
 * Represents a property declaration as a value node with final fields, where each accessor is
 * optional, so a property with only a getter has an empty setter. Equality, hashing and the
 * printed form cover the same five fields in the same order. No source location is kept at this
 * level, so the accessors' own locations are the only positions that take part in comparison.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A property declaration, e.g. {@code public Integer count { get; private set; }}.
 */
public final class PropertyDecl {
    public final List<Modifier> modifiers;
    public final TypeRef type;
    public final Identifier name;
    public final Optional<PropertyGetter> getter;
    public final Optional<PropertySetter> setter;

    public PropertyDecl(List<Modifier> modifiers, TypeRef type, Identifier name, Optional<PropertyGetter> getter,
            Optional<PropertySetter> setter) {
        this.modifiers = modifiers;
        this.type = type;
        this.name = name;
        this.getter = getter;
        this.setter = setter;
    }

    public static PropertyDecl _PropertyDecl(List<Modifier> modifiers, TypeRef type, Identifier name,
            Optional<PropertyGetter> getter, Optional<PropertySetter> setter) {
        return new PropertyDecl(modifiers, type, name, getter, setter);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropertyDecl)) {
            return false;
        }
        PropertyDecl that = (PropertyDecl) o;
        // Objects.equals tolerates null fields, and an absent accessor is an empty Optional that
        // equals only another empty one.
        return Objects.equals(modifiers, that.modifiers)
            && Objects.equals(type, that.type)
            && Objects.equals(name, that.name)
            && Objects.equals(getter, that.getter)
            && Objects.equals(setter, that.setter);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: a field added to one must be added to the other, or equal
        // declarations could hash apart.
        return Objects.hash(PropertyDecl.class, modifiers, type, name, getter, setter);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("modifiers", modifiers)
            .add("type", type)
            .add("name", name)
            .add("getter", getter)
            .add("setter", setter)
            .toString();
    }
}
