package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.StandardAnnotationsUtil;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.services.I18nSupport;

/**
 * SfdcOnly(false) only lifts the SfdcOnly of the defining type for one member, so it is an error
 * on a type, and on a member of a type that is not SfdcOnly.
 */
public final class SfdcOnlyContextRule implements AnnotationContextRule {
    private static final SfdcOnlyContextRule INSTANCE = new SfdcOnlyContextRule();

    private SfdcOnlyContextRule() {
    }

    public static SfdcOnlyContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        // Only an explicit SfdcOnly(false) is checked. It is an error on a type, or on a member
        // whose defining type lacks SfdcOnly.
        if (StandardAnnotationsUtil.isSfdcOnlyExplicitlyDisabled(modifiers)
            && (ContextRules.isTypeElement(context.getElement())
                || !context.getDefiningType().getModifiers().has(AnnotationTypeInfos.SFDC_ONLY))) {
            context.addNodeError(I18nSupport.getLabel("annotation.sfdc.only.nothing.to.disable"));
        }
    }
}
