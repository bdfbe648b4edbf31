package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;

import java.util.List;

/**
 * A standard type backed by a runtime Java class. When the class is known, the type matches any
 * Java type assignable to it.
 */
public class WrapperTypeInfo extends AbstractTypeInfo implements StandardTypeInfo {
    /**
     * Null when no Java class backs the type.
     */
    private final Class<?> javaType;
    private final List<TypeInfo> typeArguments;

    private WrapperTypeInfo(Builder builder) {
        super(builder);
        javaType = builder.javaType;
        typeArguments = builder.typeArguments;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the backing Java class, or null when there is none
     */
    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public List<TypeInfo> getTypeArguments() {
        return typeArguments;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        // The cast picks the StandardTypeInfo overload; there is no wrapper overload, so every
        // visitor treats this type as a standard one.
        return visitor.visit((StandardTypeInfo) this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, WrapperTypeInfo> {
        private Class<?> javaType;
        /**
         * Starts empty, so a type built without calling setTypeArguments has no arguments rather
         * than a null list.
         */
        private List<TypeInfo> typeArguments = ImmutableList.of();

        private Builder() {
        }

        public Builder setJavaType(Class<?> javaType) {
            this.javaType = javaType;
            return this;
        }

        public Builder setTypeArguments(TypeInfo... typeArguments) {
            this.typeArguments = MoreLists.asImmutableList(typeArguments);
            return this;
        }

        @Override
        public WrapperTypeInfo build() {
            return new WrapperTypeInfo(this);
        }
    }
}
