package apex.jorje.semantic.symbol.type;

/**
 * One keyword modifier, such as global or static. Its bytecode method name, lower-cased, is the
 * keyword the index stores and parses back.
 */
public class ModifierTypeInfo extends ModifierOrAnnotationTypeInfo {
    private ModifierTypeInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, ModifierTypeInfo> {
        private Builder() {
        }

        @Override
        public ModifierTypeInfo build() {
            // Runs after the caller's setters, so these defaults overwrite any fields, methods,
            // parents, unit type, namespace or basic type set earlier.
            setKeywordDefaults(this);
            return new ModifierTypeInfo(this);
        }
    }
}
