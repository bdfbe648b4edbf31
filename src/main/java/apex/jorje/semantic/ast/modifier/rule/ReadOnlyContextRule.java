/*
 * Reports an error when ReadOnly is on a method that has neither webService nor RemoteAction and
 * is not named execute. When ContextRules.method yields no method, the rule reports nothing.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.services.I18nSupport;

/**
 * ReadOnly applies to request entry points only: webService methods, RemoteAction methods and
 * the execute method of a scheduled job.
 */
public final class ReadOnlyContextRule implements AnnotationContextRule {
    private static final ReadOnlyContextRule INSTANCE = new ReadOnlyContextRule();
    /**
     * The name is compared ignoring case, so Execute or EXECUTE also passes. Only the name is
     * checked, not the parameters or the enclosing type.
     */
    private static final String EXECUTE = "execute";

    private ReadOnlyContextRule() {
    }

    public static ReadOnlyContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        MethodInfo method = ContextRules.method(context);
        // The modifiers are the group that holds this annotation, so webService or RemoteAction
        // must be on the same method.
        if (method != null
            && modifiers.none(ModifierTypeInfos.WEB_SERVICE, AnnotationTypeInfos.REMOTE_ACTION)
            && !EXECUTE.equalsIgnoreCase(method.getName())) {
            context.addNodeError(I18nSupport.getLabel("annotation.read.only.context"));
        }
    }
}
