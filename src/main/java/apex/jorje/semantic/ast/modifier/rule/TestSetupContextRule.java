package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;

/**
 * A test setup method is run by the test runner before the tests, so it takes no parameters and
 * returns nothing.
 */
public final class TestSetupContextRule implements AnnotationContextRule {
    private static final TestSetupContextRule INSTANCE = new TestSetupContextRule();

    private TestSetupContextRule() {
    }

    public static TestSetupContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        MethodInfo method = ContextRules.method(context);
        // Only methods are checked. Each check reports on its own, so a method that breaks both
        // rules gets two errors.
        if (method != null) {
            ContextRules.checkNoParameters(context, method, AnnotationTypeInfos.TEST_SETUP);
            ContextRules.checkReturnsVoid(context, method, AnnotationTypeInfos.TEST_SETUP);
        }
    }
}
