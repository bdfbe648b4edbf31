/*
 * Rules report only by adding to the error list of the context, so the group tells whether the
 * hard tier failed by counting that list before and after the tier, not by any result value. The
 * Builder collects rules in call order, and build freezes them into immutable lists, so a built
 * group does not change afterwards.
 */
package apex.jorje.semantic.ast.modifier.property.rule;

import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;

import com.google.common.collect.ImmutableList;

/**
 * The rules of one annotation property. The hard rules run first; the soft rules run only when the
 * hard rules reported nothing. Rules that do not allow the property's type are skipped.
 */
public final class AnnotationPropertyRuleGroup {
    private final ImmutableList<AnnotationPropertyRule> hardRules;
    private final ImmutableList<AnnotationPropertyRule> softRules;

    private AnnotationPropertyRuleGroup(Builder builder) {
        this.hardRules = builder.hardRules.build();
        this.softRules = builder.softRules.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The size snapshot counts errors already reported elsewhere, so they never block the soft
     * tier. With 3 errors before, a hard rule adding one makes 4 differ from 3, and the soft rules
     * are skipped.
     */
    public void validate(AnnotationContext context, AnnotationParameter parameter) {
        int errorCount = context.getErrors().get().size();
        run(hardRules, context, parameter);
        if (context.getErrors().get().size() == errorCount) {
            run(softRules, context, parameter);
        }
    }

    private static void run(ImmutableList<AnnotationPropertyRule> rules, AnnotationContext context,
                            AnnotationParameter parameter) {
        for (AnnotationPropertyRule rule : rules) {
            // A rule whose allowed types are empty never runs.
            if (rule.getAllowedTypes().contains(parameter.getProperty().getType())) {
                rule.validate(context, parameter);
            }
        }
    }

    public static final class Builder {
        private final ImmutableList.Builder<AnnotationPropertyRule> hardRules = ImmutableList.builder();
        private final ImmutableList.Builder<AnnotationPropertyRule> softRules = ImmutableList.builder();

        private Builder() {
        }

        public Builder addHardRules(AnnotationPropertyRule... rules) {
            // Rules run in the order they were added, across repeated calls.
            hardRules.add(rules);
            return this;
        }

        public Builder addSoftRules(AnnotationPropertyRule... rules) {
            softRules.add(rules);
            return this;
        }

        public AnnotationPropertyRuleGroup build() {
            return new AnnotationPropertyRuleGroup(this);
        }
    }
}
