/*
 * Holds one method parameter as a value node made of its modifiers, declared type and name.
 * Equality, hashing and printing are all built from those three fields, and no position is kept,
 * so two parameters written alike at different places in the source compare equal.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * A formal parameter of a method, e.g. {@code final List<Account> accounts}.
 */
public final class ParameterRef {
    public final List<Modifier> modifiers;
    public final TypeRef type;
    public final Identifier name;

    public ParameterRef(List<Modifier> modifiers, TypeRef type, Identifier name) {
        this.modifiers = modifiers;
        this.type = type;
        this.name = name;
    }

    public static ParameterRef _ParameterRef(List<Modifier> modifiers, TypeRef type, Identifier name) {
        return new ParameterRef(modifiers, type, name);
    }

    @Override
    public boolean equals(Object o) {
        // The class is final, so this test rejects null and every other type, and the comparison
        // stays symmetric.
        if (!(o instanceof ParameterRef)) {
            return false;
        }
        ParameterRef that = (ParameterRef) o;
        return Objects.equals(modifiers, that.modifiers)
            && Objects.equals(type, that.type)
            && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Mixing in the class literal keeps this hash apart from other nodes whose field values
        // happen to match.
        return Objects.hash(ParameterRef.class, modifiers, type, name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("modifiers", modifiers)
            .add("type", type)
            .add("name", name)
            .toString();
    }
}
