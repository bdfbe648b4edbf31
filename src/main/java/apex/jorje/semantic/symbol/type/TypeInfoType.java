/*
 * Maps any TypeInfo to one of ten kinds by double dispatch. fromTypeInfo hands the type one shared
 * visitor, and the type's accept calls back the visit overload for its own class, which returns
 * the matching constant.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * The ten kinds of type, one for each overload of {@link TypeInfoVisitor}.
 */
public enum TypeInfoType {
    STANDARD,
    INTERNAL,
    JAVA,
    SCALAR,
    MODIFIER,
    GENERIC,
    SOBJECT,
    ARGUMENT,
    VF,
    FLOW;

    /**
     * Holds no state, so one instance serves every call. WrapperTypeInfo casts itself to
     * StandardTypeInfo in accept, so a wrapper type maps to STANDARD rather than a kind of its
     * own.
     */
    private static final TypeInfoVisitor<TypeInfoType> KIND = new TypeInfoVisitor<TypeInfoType>() {
        @Override
        public TypeInfoType visit(StandardTypeInfo type) {
            return STANDARD;
        }

        @Override
        public TypeInfoType visit(SObjectTypeInfo type) {
            return SOBJECT;
        }

        @Override
        public TypeInfoType visit(VfComponentTypeInfo type) {
            return VF;
        }

        @Override
        public TypeInfoType visit(FlowInterviewTypeInfo type) {
            return FLOW;
        }

        @Override
        public TypeInfoType visit(JavaTypeInfo type) {
            return JAVA;
        }

        @Override
        public TypeInfoType visit(ScalarTypeInfo type) {
            return SCALAR;
        }

        @Override
        public TypeInfoType visit(ModifierOrAnnotationTypeInfo type) {
            return MODIFIER;
        }

        @Override
        public TypeInfoType visit(GenericTypeInfo type) {
            return GENERIC;
        }

        @Override
        public TypeInfoType visit(InternalTypeInfo type) {
            return INTERNAL;
        }

        @Override
        public TypeInfoType visit(ArgumentTypeInfo type) {
            return ARGUMENT;
        }
    };

    /**
     * The result rests on the overload each accept picks, not on the runtime class.
     */
    public static TypeInfoType fromTypeInfo(TypeInfo type) {
        return type.accept(KIND);
    }
}
