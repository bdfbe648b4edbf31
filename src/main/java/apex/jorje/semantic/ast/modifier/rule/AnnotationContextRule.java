package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;

/**
 * The check of an annotation that depends on the annotated member itself (its signature, its
 * defining type, its parameters), run after the structural rules of its group have passed.
 */
@FunctionalInterface
public interface AnnotationContextRule {
    /**
     * Runs at most once per group, and only when neither the hard nor the soft rules of the group
     * reported anything.
     */
    void validate(AnnotationContext context, ModifierGroup modifiers);
}
