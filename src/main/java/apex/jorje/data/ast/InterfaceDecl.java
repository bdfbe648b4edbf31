/*
 * Value node for an interface declaration: its modifiers, its name, an optional type parameter
 * list, at most one optional super interface, and its body members. Value equality, hashing and
 * printing cover all five fields. Unlike IfBlock, it has no Location field of its own.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An interface declaration, e.g. {@code public interface Foo extends Bar { ... }}. An interface
 * extends at most one interface.
 */
public final class InterfaceDecl {
    public final List<Modifier> modifiers;
    public final Identifier name;
    /**
     * An empty Optional and a present empty list are different values, so equals treats a
     * declaration with no type parameter list and one with an empty list as unequal.
     */
    public final Optional<List<Identifier>> typeArguments;
    public final Optional<TypeRef> superInterface;
    /**
     * Lists are kept as passed with no copy; list equality depends on order, so the same members
     * in a different order do not match.
     */
    public final List<BlockMember> members;

    public InterfaceDecl(List<Modifier> modifiers, Identifier name, Optional<List<Identifier>> typeArguments,
            Optional<TypeRef> superInterface, List<BlockMember> members) {
        this.modifiers = modifiers;
        this.name = name;
        this.typeArguments = typeArguments;
        this.superInterface = superInterface;
        this.members = members;
    }

    public static InterfaceDecl _InterfaceDecl(List<Modifier> modifiers, Identifier name,
            Optional<List<Identifier>> typeArguments, Optional<TypeRef> superInterface, List<BlockMember> members) {
        return new InterfaceDecl(modifiers, name, typeArguments, superInterface, members);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InterfaceDecl)) {
            return false;
        }
        InterfaceDecl that = (InterfaceDecl) o;
        return Objects.equals(modifiers, that.modifiers)
            && Objects.equals(name, that.name)
            && Objects.equals(typeArguments, that.typeArguments)
            && Objects.equals(superInterface, that.superInterface)
            && Objects.equals(members, that.members);
    }

    @Override
    public int hashCode() {
        return Objects.hash(InterfaceDecl.class, modifiers, name, typeArguments, superInterface, members);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("modifiers", modifiers)
            .add("name", name)
            .add("typeArguments", typeArguments)
            .add("superInterface", superInterface)
            .add("members", members)
            .toString();
    }
}
