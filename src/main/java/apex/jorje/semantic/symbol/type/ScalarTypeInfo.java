package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A built-in value type such as String, Integer or Date, told apart by its {@link BasicType}. The
 * generic sObject is also a scalar, with basic type SOBJECT.
 */
public class ScalarTypeInfo extends AbstractTypeInfo {
    private ScalarTypeInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * This builder adds no defaults of its own. The caller must set the basic type that tells one
     * scalar from another.
     */
    public static class Builder extends AbstractTypeInfo.Builder<Builder, ScalarTypeInfo> {
        private Builder() {
        }

        @Override
        public ScalarTypeInfo build() {
            return new ScalarTypeInfo(this);
        }
    }
}
