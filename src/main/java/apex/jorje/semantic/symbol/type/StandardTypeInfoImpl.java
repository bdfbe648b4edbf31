package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * The default standard type, used for source classes, interfaces, enums and triggers and for
 * ad-hoc standard types.
 */
public class StandardTypeInfoImpl extends AbstractTypeInfo implements StandardTypeInfo {
    private StandardTypeInfoImpl(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        // The cast selects the visitor's StandardTypeInfo overload, so every standard type shares
        // one visit case whatever its class.
        return visitor.visit((StandardTypeInfo) this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, StandardTypeInfoImpl> {
        private Builder() {
        }

        @Override
        public StandardTypeInfoImpl build() {
            return new StandardTypeInfoImpl(this);
        }
    }
}
