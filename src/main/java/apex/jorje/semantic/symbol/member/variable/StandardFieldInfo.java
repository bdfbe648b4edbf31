package apex.jorje.semantic.symbol.member.variable;

/**
 * A field of a type. Its bytecode name is its name and its emit type is its type.
 */
public class StandardFieldInfo extends AbstractFieldInfo {

    private StandardFieldInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <R, C> R accept(VariableVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    public static final class Builder extends AbstractBuilder<Builder> {
        private Builder() {
        }

        @Override
        Builder self() {
            return this;
        }

        public StandardFieldInfo build() {
            return new StandardFieldInfo(this);
        }
    }
}
