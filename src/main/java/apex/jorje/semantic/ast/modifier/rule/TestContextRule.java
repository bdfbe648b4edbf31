package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.services.I18nSupport;

/**
 * A test method is run by the test runner, so it takes no parameters and returns nothing; a test
 * class that runs in parallel cannot also see all org data.
 */
public final class TestContextRule implements AnnotationContextRule {
    private static final TestContextRule INSTANCE = new TestContextRule();

    private TestContextRule() {
    }

    public static TestContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        MethodInfo method = ContextRules.method(context);
        // On a method, IsTest demands no parameters and a void return, and the two checks report
        // separately.
        if (method != null) {
            ContextRules.checkNoParameters(context, method, AnnotationTypeInfos.IS_TEST);
            ContextRules.checkReturnsVoid(context, method, AnnotationTypeInfos.IS_TEST);
        } else if (ContextRules.isTrue(modifiers, AnnotationTypeInfos.IS_TEST, AnnotationTypeInfos.IS_PARALLEL)
            && ContextRules.isTrue(modifiers, AnnotationTypeInfos.IS_TEST, AnnotationTypeInfos.SEE_ALL_DATA)) {
            context.addNodeError(I18nSupport.getLabel("annotation.test.parallel.see.all.data"));
        }
    }
}
