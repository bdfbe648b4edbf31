package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A type parameter, such as the T of List&lt;T&gt;. It is compared by name and is never
 * assignable; reified types replace it with their arguments.
 */
public class ArgumentTypeInfo extends AbstractTypeInfo {
    private ArgumentTypeInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, ArgumentTypeInfo> {
        private Builder() {
        }

        @Override
        public ArgumentTypeInfo build() {
            return new ArgumentTypeInfo(this);
        }
    }
}
