/*
 * Represents a parsed class declaration as a plain value. The constructor and the _ClassDecl
 * factory store six parts as passed, and equals, hashCode and toString read the same six fields in
 * the same order. It has no location field of its own, so equality is structural over modifiers,
 * name, type parameters, superclass, interfaces and members. Lists are kept by reference, not
 * copied, so a caller that later changes one also changes this node's equality and hash.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A class declaration, e.g.
 * {@code public with sharing class Foo extends Bar implements Baz { ... }}. The type arguments are
 * the declared type parameters, absent for an ordinary class.
 */
public final class ClassDecl {
    public final List<Modifier> modifiers;
    public final Identifier name;
    /**
     * Optional.empty() and Optional.of an empty list compare unequal here, so code that builds
     * these nodes must choose one form for a class without type parameters.
     */
    public final Optional<List<Identifier>> typeArguments;
    /**
     * An empty Optional and a present one never compare equal, so a class with and one without an
     * extends clause always differ, whatever their other fields hold.
     */
    public final Optional<TypeRef> superClass;
    public final List<TypeRef> interfaces;
    public final List<BlockMember> members;

    public ClassDecl(List<Modifier> modifiers, Identifier name, Optional<List<Identifier>> typeArguments,
            Optional<TypeRef> superClass, List<TypeRef> interfaces, List<BlockMember> members) {
        this.modifiers = modifiers;
        this.name = name;
        this.typeArguments = typeArguments;
        this.superClass = superClass;
        this.interfaces = interfaces;
        this.members = members;
    }

    public static ClassDecl _ClassDecl(List<Modifier> modifiers, Identifier name,
            Optional<List<Identifier>> typeArguments, Optional<TypeRef> superClass, List<TypeRef> interfaces,
            List<BlockMember> members) {
        return new ClassDecl(modifiers, name, typeArguments, superClass, interfaces, members);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassDecl)) {
            return false;
        }
        ClassDecl that = (ClassDecl) o;
        // Objects.equals accepts null on either side, so a node with a null field compares without
        // throwing. List fields compare element by element in order.
        return Objects.equals(modifiers, that.modifiers)
            && Objects.equals(name, that.name)
            && Objects.equals(typeArguments, that.typeArguments)
            && Objects.equals(superClass, that.superClass)
            && Objects.equals(interfaces, that.interfaces)
            && Objects.equals(members, that.members);
    }

    @Override
    public int hashCode() {
        // The class literal is hashed ahead of the fields, so this hash differs from other node
        // kinds that hold equal values. It is stable only within one JVM run.
        return Objects.hash(ClassDecl.class, modifiers, name, typeArguments, superClass, interfaces, members);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("modifiers", modifiers)
            .add("name", name)
            .add("typeArguments", typeArguments)
            .add("superClass", superClass)
            .add("interfaces", interfaces)
            .add("members", members)
            .toString();
    }
}
