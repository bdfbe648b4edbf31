package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * The rules of one modifier or annotation. The hard rules run first; the soft rules run only when
 * the hard rules reported nothing, and the context rule only when no rule reported anything, so
 * that one misplaced annotation gives one error rather than a cascade.
 */
public final class AnnotationRuleGroup {
    /**
     * Default context rule, so validate never tests for null.
     */
    private static final AnnotationContextRule NO_CONTEXT_RULE = (context, modifiers) -> { };

    private final ModifierOrAnnotationTypeInfo modifier;
    private final ImmutableList<AnnotationRule> hardRules;
    private final ImmutableList<AnnotationRule> softRules;
    private final AnnotationContextRule contextRule;

    private AnnotationRuleGroup(Builder builder) {
        // build fails with a NullPointerException naming "modifier" when setModifier was never
        // called.
        this.modifier = Preconditions.checkNotNull(builder.modifier, "modifier");
        this.hardRules = builder.hardRules.build();
        this.softRules = builder.softRules.build();
        this.contextRule = builder.contextRule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ModifierOrAnnotationTypeInfo getModifier() {
        return modifier;
    }

    /**
     * Checks the modifier of this group on the declaration of the context, whose modifiers are
     * given; errors go to the context.
     */
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        // Counting from the current total keeps errors reported earlier out of the decision.
        int errorCount = countErrors(context);
        // All hard rules run even after one reports, so every structural error of the modifier
        // appears together.
        for (AnnotationRule rule : hardRules) {
            rule.validate(context, modifiers, modifier);
        }
        // A hard error stops both the soft rules and the context rule.
        if (countErrors(context) != errorCount) {
            return;
        }
        for (AnnotationRule rule : softRules) {
            rule.validate(context, modifiers, modifier);
        }
        // Counted again because the soft rules may have reported.
        if (countErrors(context) == errorCount) {
            contextRule.validate(context, modifiers);
        }
    }

    private static int countErrors(AnnotationContext context) {
        return context.getErrors().get().size();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("modifier", modifier.getApexName())
            .add("hardRules", hardRules.size())
            .add("softRules", softRules.size())
            .toString();
    }

    public static final class Builder {
        private ModifierOrAnnotationTypeInfo modifier;
        private final ImmutableList.Builder<AnnotationRule> hardRules = ImmutableList.builder();
        private final ImmutableList.Builder<AnnotationRule> softRules = ImmutableList.builder();
        private AnnotationContextRule contextRule = NO_CONTEXT_RULE;

        private Builder() {
        }

        public Builder setModifier(ModifierOrAnnotationTypeInfo modifier) {
            this.modifier = modifier;
            return this;
        }

        public Builder addHardRules(AnnotationRule... rules) {
            hardRules.add(rules);
            return this;
        }

        public Builder addSoftRules(AnnotationRule... rules) {
            softRules.add(rules);
            return this;
        }

        public Builder setContextRule(AnnotationContextRule contextRule) {
            // A null context rule is refused; leaving it unset keeps the no-op default.
            this.contextRule = Preconditions.checkNotNull(contextRule);
            return this;
        }

        public AnnotationRuleGroup build() {
            return new AnnotationRuleGroup(this);
        }
    }
}
