package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.property.rule.AnnotationPropertyRuleGroup;
import apex.jorje.services.Version;

import com.google.common.base.Preconditions;

/**
 * One named property of an annotation, such as the seeAllData of IsTest: its value type, its
 * default, the rules its value must pass and whether it is required or emitted.
 */
public final class AnnotationProperty {
    /**
     * The value types a property can take. A property that sets none takes a string.
     */
    public enum Type {
        /**
         * Other value types cannot be declared. Defaults exist only for BOOLEAN and INTEGER.
         */
        BOOLEAN,
        STRING,
        INTEGER
    }

    private final String name;
    private final Type type;
    private final Initializer<Object, Version> defaultValue;
    private final AnnotationPropertyRuleGroup rules;
    private final boolean required;
    private final boolean emitted;

    private AnnotationProperty(Builder builder) {
        // Only the name is checked. A property built without a name throws NullPointerException
        // here.
        name = Preconditions.checkNotNull(builder.name, "no property name");
        type = builder.type;
        defaultValue = builder.defaultValue;
        rules = builder.rules;
        required = builder.required;
        emitted = builder.emitted;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public boolean hasDefaultValue() {
        // False unless one of the defaultValue setters was called.
        return defaultValue != null;
    }

    /**
     * @return the default value for a version, or null when {@link #hasDefaultValue()} is false
     */
    public Initializer<Object, Version> getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return the rules of the value, or null when there are none
     */
    public AnnotationPropertyRuleGroup getRules() {
        return rules;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder {
        private String name;
        /**
         * STRING by default, so an unset type takes a string.
         */
        private Type type = Type.STRING;
        private Initializer<Object, Version> defaultValue;
        private AnnotationPropertyRuleGroup rules;
        private boolean required;
        private boolean emitted = true;

        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        /**
         * Boxed and wrapped as a constant, so every version gets the same value.
         */
        public Builder defaultValue(boolean value) {
            return defaultValue((Object) value);
        }

        public Builder defaultValue(int value) {
            return defaultValue((Object) value);
        }

        /**
         * Private, so only boolean and int defaults can be set. A STRING property has no default.
         */
        private Builder defaultValue(Object value) {
            this.defaultValue = Initializers.ofInstance(value);
            return this;
        }

        public Builder setRules(AnnotationPropertyRuleGroup rules) {
            this.rules = rules;
            return this;
        }

        /**
         * One-way. A property cannot be made optional again.
         */
        public Builder setRequired() {
            this.required = true;
            return this;
        }

        public Builder doNotEmit() {
            this.emitted = false;
            return this;
        }

        public AnnotationProperty build() {
            return new AnnotationProperty(this);
        }
    }
}
