/*
 * Describes a parameterized type, such as a list, set, map or other generic, built either from its
 * own names or by reifying an unreified generic type with concrete arguments. When an unreified
 * type is supplied, the builder copies its unit, basic type, namespace, modifiers and enclosing
 * type. It also derives names from its root type and the arguments, and installs initializers that
 * compute fields, parents and methods for the reified form. The and/or helpers apply a boolean
 * visitor across the element, key and value types, or across the raw argument list.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializers;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.naming.TypeNameProvider;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;

import java.util.List;

public class GenericTypeInfo extends AbstractTypeInfo {
    /**
     * Upper bound on nesting depth as measured by GenericTypeInfoDepthCalculator. build marks
     * deeper types unresolved, and buildResolved asserts against them.
     */
    static final Integer MAX_SIZE = 8;
    private final List<TypeInfo> typeArguments;
    private final TypeInfo unreifiedType;
    private final TypeInfo rootUnreifiedType;
    private final boolean isQueryResultList;

    private GenericTypeInfo(Builder builder) {
        super(builder);
        typeArguments = builder.typeArguments;
        unreifiedType = builder.unreifiedType;
        // Without an unreified type the root is this type itself; otherwise GenericTypeInfoUtil
        // supplies the root of the unreified type.
        rootUnreifiedType = unreifiedType == null ? this : GenericTypeInfoUtil.getRootType(unreifiedType);
        isQueryResultList = builder.isQueryResultList;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<TypeInfo> getTypeArguments() {
        return typeArguments;
    }

    @Override
    public String toString() {
        return getApexName();
    }

    public TypeInfo getRootUnreifiedType() {
        return rootUnreifiedType;
    }

    public TypeInfo getUnreifiedType() {
        return unreifiedType;
    }

    public boolean isQueryResultList() {
        return isQueryResultList;
    }

    public boolean andArguments(TypeInfoVisitor<Boolean> visitor) {
        // Lists and sets are checked through their element type, and maps through their key and
        // value types. Every other generic checks each raw argument and stops at the first false.
        switch (getBasicType()) {
            case LIST:
            case SET:
                return CollectionTypeInfoUtil.getElementType(this).accept(visitor);
            case MAP:
                // Because && short-circuits, the value type is visited only when the key type
                // passes.
                return CollectionTypeInfoUtil.getKeyType(this).accept(visitor) &&
                        CollectionTypeInfoUtil.getValueType(this).accept(visitor);
            default:
                for (TypeInfo type : getTypeArguments()) {
                    if (!type.accept(visitor)) {
                        return false;
                    }
                }

                // An empty argument list yields true.
                return true;
        }
    }

    public boolean orArguments(TypeInfoVisitor<Boolean> visitor) {
        switch (getBasicType()) {
            case LIST:
            case SET:
                return CollectionTypeInfoUtil.getElementType(this).accept(visitor);
            case MAP:
                // Because || short-circuits, the value type is visited only when the key type
                // fails.
                return CollectionTypeInfoUtil.getKeyType(this).accept(visitor) ||
                        CollectionTypeInfoUtil.getValueType(this).accept(visitor);
            default:
                for (TypeInfo type : getTypeArguments()) {
                    if (type.accept(visitor)) {
                        return true;
                    }
                }

                // An empty argument list yields false.
                return false;
        }
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, GenericTypeInfo> {
        private TypeInfo unreifiedType;
        /**
         * Starts empty, which build and buildResolved reject by assertion, so arguments must be
         * set first.
         */
        private List<TypeInfo> typeArguments = ImmutableList.of();
        private boolean isQueryResultList;

        private Builder() {
        }

        public Builder setUnreifiedType(TypeInfo unreifiedType) {
            this.unreifiedType = unreifiedType;
            return this;
        }

        public Builder setTypeArguments(TypeInfo... typeArguments) {
            return setTypeArguments(MoreLists.asImmutableList(typeArguments));
        }

        public Builder setTypeArguments(List<TypeInfo> typeArguments) {
            this.typeArguments = MoreLists.toImmutableList(typeArguments);
            return this;
        }

        public Builder setQueryResultList() {
            // The list contains query results
            isQueryResultList = true;
            return this;
        }

        /**
         * With an unreified type, this copies its settings and names; without one, it fills the
         * defaults. Neither path checks the argument count or depth that build checks, and the
         * result is always unresolved.
         */
        public GenericTypeInfo buildUnresolved() {
            if (unreifiedType != null) {
                setApexBytecodeName();
                cloneUnreifiedType();
            } else {
                setResolvedDefaults();
            }
            setResolved(false);
            return new GenericTypeInfo(this);
        }

        @Override
        public GenericTypeInfo build() {
            assert (getApexName() != null || unreifiedType != null) : "you must set either apexName or unreifiedType";
            assert !typeArguments.isEmpty() : "generic types must have at least one type parameter";

            // Names are set first, because the constructor derives the type signature from the
            // bytecode name.
            setApexBytecodeName();

            if (unreifiedType != null && !CollectionTypeInfoUtil.isMapOrCollection(unreifiedType)) {
                // Non-collection generic types keep the bytecode method name of their unreified type
                setBytecodeMethodName(unreifiedType.getBytecodeMethodName());
            }

            if (unreifiedType != null) {
                cloneUnreifiedType();

                // The type is resolved only when the argument count matches the unreified type's
                // arguments and the nesting depth stays within MAX_SIZE. For example, a
                // two-argument type given one argument builds as unresolved.
                boolean resolved = typeArguments.size() ==
                        unreifiedType.getTypeArguments().size();
                resolved = resolved && GenericTypeInfoDepthCalculator.calculate(typeArguments) <= MAX_SIZE;
                setResolved(resolved);
            }

            return new GenericTypeInfo(this);
        }

        @Override
        public GenericTypeInfo buildResolved() {
            assert (getApexName() != null || unreifiedType != null) : "you must set either apexName or unreifiedType";
            assert !typeArguments.isEmpty() : "generic types must have at least one type parameter";
            assert unreifiedType == null || typeArguments.size() == unreifiedType.getTypeArguments().size();

            setApexBytecodeName();

            if (unreifiedType != null) {
                cloneUnreifiedType();
                assert (GenericTypeInfoDepthCalculator.calculate(typeArguments) <= MAX_SIZE) : "max depth hit";
            } else {
                // Without an unreified type, the type keeps its own names, gets fallback tables
                // and stays resolved by the builder default.
                setResolvedDefaults();
            }

            return new GenericTypeInfo(this);
        }

        private void setApexBytecodeName() {
            // Names come from the root of the unreified type when there is one, or else from this
            // builder's own names, and in either case are combined with the type arguments.
            TypeNameProvider type = unreifiedType == null ? this : GenericTypeInfoUtil.getRootType(unreifiedType);
            setApexName(TypeNameUtil.createApexName(type, typeArguments));
            setBytecodeName(TypeNameUtil.createBytecodeName(type, typeArguments));
        }

        private void cloneUnreifiedType() {
            // Copies the descriptive settings of the unreified type, then replaces any tables set
            // earlier with initializers that compute reified fields, parents and methods. The
            // methods table uses the false flag and the virtual-methods table uses true.
            setCodeUnitDetails(unreifiedType.getCodeUnitDetails());
            setUnitType(unreifiedType.getUnitType());
            setBasicType(unreifiedType.getBasicType());
            setNamespace(unreifiedType.getNamespace());
            setModifiers(unreifiedType.getModifiers());
            setEnclosingType(unreifiedType.getEnclosingType());
            setFields(Initializers.memoize(new ReifiedFieldsInitializer()));
            setParents(Initializers.memoize(new ReifiedParentsInitializer()));
            setMethods(Initializers.memoize(new ReifiedMethodsInitializer(false)));
            setVirtualMethods(Initializers.memoize(new ReifiedMethodsInitializer(true)));
        }
    }
}
