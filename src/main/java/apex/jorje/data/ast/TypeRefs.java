/*
 * Builds the three kinds of TypeRef and defines them as final classes: Java types with a dotted
 * name only, Apex class types with a name and type arguments, and arrays that wrap a held type.
 * Callers use the static factories, which return the interface type, and take a value apart with
 * accept and a TypeRef.Visitor, which picks the visit overload for the concrete class. Each kind
 * compares by its own fields behind an instanceof test and hashes them with its class, so a Java
 * type and an Apex type with the same names are never equal.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Factories for {@link TypeRef}, and its three kinds.
 */
public final class TypeRefs {
    /**
     * No instances; the class only holds the factories and the nested kinds.
     */
    private TypeRefs() {}

    /**
     * A Java type, {@code java:a.b.C}; Java types take no type arguments.
     */
    public static TypeRef newJavaTypeRef(List<Identifier> names) {
        return new JavaTypeRef(names);
    }

    /**
     * An Apex type, e.g. {@code Outer.Inner} or {@code Map<String, Integer>}.
     */
    public static TypeRef newClassTypeRef(List<Identifier> names, List<TypeRef> typeArguments) {
        return new ClassTypeRef(names, typeArguments);
    }

    /**
     * An array type, {@code heldType[]}.
     */
    public static TypeRef newArrayTypeRef(TypeRef heldType) {
        return new ArrayTypeRef(heldType);
    }

    public static final class JavaTypeRef implements TypeRef {
        public final List<Identifier> names;

        public JavaTypeRef(List<Identifier> names) {
            this.names = names;
        }

        @Override
        public List<Identifier> getNames() {
            return names;
        }

        @Override
        public List<TypeRef> getTypeArguments() {
            // Returns an empty immutable list whatever names holds, so a Java type never reports
            // type arguments.
            return ImmutableList.of();
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            // The class is final, so instanceof matches only another JavaTypeRef and the test
            // stays symmetric; Objects.equals lets two null name lists compare equal.
            return o instanceof JavaTypeRef && Objects.equals(names, ((JavaTypeRef) o).names);
        }

        @Override
        public int hashCode() {
            // The class object is mixed in so kinds with equal fields hash apart; Class uses
            // identity hashing, so this value can change between JVM runs and should not be
            // persisted.
            return Objects.hash(JavaTypeRef.class, names);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("names", names).toString();
        }
    }

    public static final class ClassTypeRef implements TypeRef {
        public final List<Identifier> names;
        public final List<TypeRef> typeArguments;

        public ClassTypeRef(List<Identifier> names, List<TypeRef> typeArguments) {
            this.names = names;
            this.typeArguments = typeArguments;
        }

        @Override
        public List<Identifier> getNames() {
            return names;
        }

        @Override
        public List<TypeRef> getTypeArguments() {
            return typeArguments;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            // Type arguments are compared in order, so Map<String, Integer> and Map<Integer,
            // String> are unequal.
            if (!(o instanceof ClassTypeRef)) {
                return false;
            }
            ClassTypeRef that = (ClassTypeRef) o;
            return Objects.equals(names, that.names)
                && Objects.equals(typeArguments, that.typeArguments);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ClassTypeRef.class, names, typeArguments);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("names", names).add("typeArguments", typeArguments).toString();
        }
    }

    /**
     * {@code heldType[]}. Its names are those of the held type, and its one type argument is the
     * held type, so it lines up with the {@code List} it stands for.
     */
    public static final class ArrayTypeRef implements TypeRef {
        public final TypeRef heldType;

        public ArrayTypeRef(TypeRef heldType) {
            this.heldType = heldType;
        }

        @Override
        public List<Identifier> getNames() {
            // For Foo[][] the outer array asks the inner array, which asks Foo, so both report
            // [Foo]; a null held type gives an empty list instead of a NullPointerException.
            return heldType == null ? ImmutableList.of() : heldType.getNames();
        }

        @Override
        public List<TypeRef> getTypeArguments() {
            // For Foo[][] this returns [Foo[]], one level down, the same shape List<List<Foo>>
            // would report as [List<Foo>].
            return heldType == null ? ImmutableList.of() : ImmutableList.of(heldType);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ArrayTypeRef && Objects.equals(heldType, ((ArrayTypeRef) o).heldType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ArrayTypeRef.class, heldType);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("heldType", heldType).toString();
        }
    }
}
