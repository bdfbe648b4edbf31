/*
 * Represents an enum declaration as a value made of its modifiers, its name and its constant
 * names, stored as passed by the constructor or the _EnumDecl factory. Equality, hash and string
 * form cover these three fields and include no location.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * An enum declaration, e.g. {@code public enum Season { WINTER, SPRING }}.
 */
public final class EnumDecl {
    public final List<Modifier> modifiers;
    public final Identifier name;
    /**
     * The constant names are kept in declaration order. List equality is order-sensitive, so the
     * same constants listed in another order make unequal declarations.
     */
    public final List<Identifier> members;

    public EnumDecl(List<Modifier> modifiers, Identifier name, List<Identifier> members) {
        this.modifiers = modifiers;
        this.name = name;
        this.members = members;
    }

    public static EnumDecl _EnumDecl(List<Modifier> modifiers, Identifier name, List<Identifier> members) {
        return new EnumDecl(modifiers, name, members);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EnumDecl)) {
            return false;
        }
        EnumDecl that = (EnumDecl) o;
        return Objects.equals(modifiers, that.modifiers)
            && Objects.equals(name, that.name)
            && Objects.equals(members, that.members);
    }

    @Override
    public int hashCode() {
        // Hashing the class literal keeps an enum's hash apart from other node kinds that hold
        // equal values.
        return Objects.hash(EnumDecl.class, modifiers, name, members);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("modifiers", modifiers)
            .add("name", name)
            .add("members", members)
            .toString();
    }
}
