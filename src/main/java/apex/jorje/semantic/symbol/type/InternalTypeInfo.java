package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;

import java.util.List;

/**
 * A type provided by the runtime, described by its names only (see {@link InternalTypeInfos}). It
 * may declare type arguments, such as Iterable's T, without being generic itself.
 */
public class InternalTypeInfo extends AbstractTypeInfo {
    private final List<TypeInfo> typeArguments;

    private InternalTypeInfo(Builder builder) {
        super(builder);
        typeArguments = builder.typeArguments;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reports the declared arguments even though this type is not generic, so parameters such as
     * Iterable's T can be seen here.
     */
    @Override
    public List<TypeInfo> getTypeArguments() {
        return typeArguments;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, InternalTypeInfo> {
        /**
         * Defaults to an empty list, so a type built without setTypeArguments reports no arguments
         * rather than null.
         */
        private List<TypeInfo> typeArguments = ImmutableList.of();

        private Builder() {
        }

        public Builder setTypeArguments(TypeInfo... typeArguments) {
            this.typeArguments = MoreLists.asImmutableList(typeArguments);
            return this;
        }

        @Override
        public InternalTypeInfo build() {
            return new InternalTypeInfo(this);
        }
    }
}
