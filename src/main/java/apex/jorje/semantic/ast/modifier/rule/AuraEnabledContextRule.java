/*
 * A single shared, stateless instance checks an AuraEnabled method and reports on the method
 * declaration rather than on its annotation.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.services.I18nSupport;

/**
 * A cacheable AuraEnabled method must return the value to cache.
 */
public final class AuraEnabledContextRule implements AnnotationContextRule {
    private static final AuraEnabledContextRule INSTANCE = new AuraEnabledContextRule();

    private AuraEnabledContextRule() {
    }

    public static AuraEnabledContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        // Non-method contexts give null and are skipped. Cacheable counts only when its value
        // parses as true, so an absent or false value passes.
        MethodInfo method = ContextRules.method(context);
        if (method != null && ContextRules.isTrue(modifiers, AnnotationTypeInfos.AURA_ENABLED, AnnotationTypeInfos.CACHEABLE)
            && ContextRules.isVoid(method.getReturnType())) {
            context.addNodeError(I18nSupport.getLabel("annotation.aura.cacheable.void"));
        }
    }
}
