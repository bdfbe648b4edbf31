package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import java.util.List;

/**
 * A type as written in the source, e.g. {@code Outer.Inner}, {@code Map<String, List<Account>>},
 * {@code Account[]} or {@code java:a.b.C}. Made by {@link TypeRefs}.
 */
public interface TypeRef {
    /**
     * The dotted name, one identifier per part, e.g. {@code [Outer, Inner]}. For an array, the
     * name of its element type.
     */
    List<Identifier> getNames();

    /**
     * The type arguments as written, e.g. {@code [String, List<Account>]}; empty when there are
     * none. An array has one: its element type, as {@code Foo[]} stands for {@code List<Foo>}.
     */
    List<TypeRef> getTypeArguments();

    <T> T accept(Visitor<T> visitor);

    /**
     * One visit per kind in TypeRefs. Adding a kind means adding a method here, which breaks every
     * existing visitor until it handles the new kind.
     */
    interface Visitor<T> {
        T visit(TypeRefs.JavaTypeRef typeRef);

        T visit(TypeRefs.ClassTypeRef typeRef);

        T visit(TypeRefs.ArrayTypeRef typeRef);
    }
}
