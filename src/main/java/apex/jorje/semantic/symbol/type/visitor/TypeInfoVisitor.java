/*
 * Declares ten overloads, one per kind of type, so a computation can branch on the kind through
 * dispatch instead of instanceof chains. Default lets a visitor override only the kinds it needs
 * and routes the rest to one fallback, after first reducing a generic type to its root.
 */
package apex.jorje.semantic.symbol.type.visitor;

import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.FlowInterviewTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfo;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.ScalarTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;

/**
 * Visits a type by its kind; each kind's accept calls the matching overload.
 */
public interface TypeInfoVisitor<T> {
    T visit(StandardTypeInfo type);

    T visit(SObjectTypeInfo type);

    T visit(VfComponentTypeInfo type);

    T visit(FlowInterviewTypeInfo type);

    T visit(JavaTypeInfo type);

    T visit(ScalarTypeInfo type);

    T visit(ModifierOrAnnotationTypeInfo type);

    /**
     * Receives both the unreified declaration and its reified instances; Default tells them apart
     * by comparing the type with its root.
     */
    T visit(GenericTypeInfo type);

    T visit(InternalTypeInfo type);

    T visit(ArgumentTypeInfo type);

    /**
     * Sends every kind to one default. A reified generic type is handled as its root unreified
     * type, so a visitor that cares about the type arguments overrides visit(GenericTypeInfo).
     */
    abstract class Default<T> implements TypeInfoVisitor<T> {
        /**
         * Receives the type exactly as dispatched, except that a reified generic arrives here as
         * its root.
         */
        protected abstract T _default(TypeInfo type);

        @Override
        public T visit(StandardTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(SObjectTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(VfComponentTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(FlowInterviewTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(JavaTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(ScalarTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(ModifierOrAnnotationTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(GenericTypeInfo type) {
            // A reified type redispatches on its root, so it reaches the overload for the root's
            // kind, including one a subclass overrides. When the root is the type itself,
            // accepting again would come straight back to this overload, so it falls to _default
            // instead.
            TypeInfo root = type.getRootUnreifiedType();
            return root == type ? _default(type) : root.accept(this);
        }

        @Override
        public T visit(InternalTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(ArgumentTypeInfo type) {
            return _default(type);
        }
    }
}
