/*
 * Rejects the NamespaceGuard annotation when the access evaluator does not count the namespace of
 * the defining type as one that guards its members. The shared instance keeps no state and reports
 * through the annotation context.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * NamespaceGuard may only be declared by a type of a namespace that guards its members.
 */
public final class NamespaceGuardContextRule implements AnnotationContextRule {
    private static final NamespaceGuardContextRule INSTANCE = new NamespaceGuardContextRule();

    private NamespaceGuardContextRule() {
    }

    public static NamespaceGuardContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        TypeInfo type = context.getDefiningType();
        // The namespace comes from the defining type, not from the annotated element, so an
        // annotated member is judged by the type that encloses it.
        if (!context.getSymbols().getAccessEvaluator().isNamespaceGuardNamespace(type.getNamespace())) {
            context.addNodeError(I18nSupport.getLabel("annotation.namespace.guard.namespace", type.getNamespace()));
        }
    }
}
