package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import java.util.List;

/**
 * An invocable method is called in bulk: it takes at most one parameter, a list with one entry per
 * request, and returns nothing or a list with one entry per request. An invocable variable is one
 * input or output value, which cannot be a map.
 */
public final class InvocableContextRule implements AnnotationContextRule {
    private static final InvocableContextRule INSTANCE = new InvocableContextRule();

    private InvocableContextRule() {
    }

    public static InvocableContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        MethodInfo method = ContextRules.method(context);
        if (method != null) {
            // Zero parameters pass. With two or more, only the count is reported, not the types.
            List<TypeInfo> parameterTypes = method.getParameterTypes();
            if (parameterTypes.size() > 1) {
                context.addNodeError(I18nSupport.getLabel("annotation.invocable.method.parameters"));
            } else if (parameterTypes.size() == 1 && parameterTypes.get(0).getBasicType() != BasicType.LIST) {
                context.addNodeError(I18nSupport.getLabel("annotation.invocable.method.parameter.type", parameterTypes.get(0).getApexName()));
            }
            TypeInfo returnType = method.getReturnType();
            // Void or any list passes; a Set or Map return is reported.
            if (!ContextRules.isVoid(returnType) && returnType.getBasicType() != BasicType.LIST) {
                context.addNodeError(I18nSupport.getLabel("annotation.invocable.method.return.type", returnType.getApexName()));
            }
        }
        // A context is at most one of method and field, so at most one of these two blocks
        // reports.
        FieldInfo field = ContextRules.field(context);
        // Only the field's own type is checked.
        if (field != null && field.getType().getBasicType() == BasicType.MAP) {
            context.addNodeError(I18nSupport.getLabel("annotation.invocable.variable.type", field.getType().getApexName()));
        }
    }
}
