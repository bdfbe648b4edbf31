/*
 * Describes one built-in annotation: its properties, its placement rules and two emission flags.
 * The rule group arrives as a supplier and is memoized at construction, so it is evaluated at most
 * once, on the first getRuleGroup call, which lets the rules refer to the annotation constant
 * after it exists. build demands a rule group supplier and fills the shared keyword defaults.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.rule.AnnotationRuleGroup;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;

import java.util.List;

/**
 * A built-in annotation: its properties, the rules where it may appear (read lazily, since they
 * refer back to the annotation itself) and how it is emitted.
 */
public class StandardAnnotationTypeInfo extends ModifierOrAnnotationTypeInfo {
    private final List<AnnotationProperty> properties;
    private final Supplier<AnnotationRuleGroup> ruleGroup;
    private final boolean bytecodeVisible;
    private final boolean forceEmitAnnotationString;

    private StandardAnnotationTypeInfo(Builder builder) {
        super(builder);
        properties = builder.properties;
        // After the first get the rule group is cached; later calls return the same instance.
        ruleGroup = Suppliers.memoize(builder.ruleGroup);
        bytecodeVisible = builder.bytecodeVisible;
        forceEmitAnnotationString = builder.forceEmitAnnotationString;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<AnnotationProperty> getProperties() {
        return properties;
    }

    public AnnotationRuleGroup getRuleGroup() {
        // The first call runs the builder's supplier.
        return ruleGroup.get();
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, StandardAnnotationTypeInfo> {
        private List<AnnotationProperty> properties = ImmutableList.of();
        private Supplier<AnnotationRuleGroup> ruleGroup;
        /**
         * Annotations are bytecode visible unless setNotBytecodeVisible clears it; nothing sets it
         * back to true.
         */
        private boolean bytecodeVisible = true;
        private boolean forceEmitAnnotationString;

        private Builder() {
        }

        public Builder setProperties(AnnotationProperty... properties) {
            // Stored as an immutable list; with no call the list is empty.
            this.properties = MoreLists.asImmutableList(properties);
            return this;
        }

        public Builder setRuleGroup(Supplier<AnnotationRuleGroup> ruleGroup) {
            this.ruleGroup = ruleGroup;
            return this;
        }

        public Builder forceEmitAnnotationString() {
            this.forceEmitAnnotationString = true;
            return this;
        }

        public Builder setNotBytecodeVisible() {
            this.bytecodeVisible = false;
            return this;
        }

        @Override
        public StandardAnnotationTypeInfo build() {
            // Fails with an IllegalStateException naming the annotation, so setApexName should
            // come before build for a readable message.
            Preconditions.checkState(ruleGroup != null, "no rule group for %s", getApexName());
            // Runs after every setter, so fields, methods, parents, unit type, namespace and basic
            // type set earlier on this builder are overwritten.
            setKeywordDefaults(this);
            return new StandardAnnotationTypeInfo(this);
        }
    }
}
