/*
 * A single shared, stateless instance checks a Future method. The method must return void, and
 * every parameter type must be storable. Non-method contexts return early.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.services.I18nSupport;

/**
 * A Future method runs later in its own transaction: nothing receives its result, and its
 * arguments are stored until then, so they must be primitives, enums, or collections of them.
 */
public final class FutureContextRule implements AnnotationContextRule {
    private static final FutureContextRule INSTANCE = new FutureContextRule();

    private FutureContextRule() {
    }

    public static FutureContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        MethodInfo method = ContextRules.method(context);
        if (method == null) {
            return;
        }
        // The return check and the parameter checks both run, so one method can get several
        // errors, one for each bad parameter.
        ContextRules.checkReturnsVoid(context, method, AnnotationTypeInfos.FUTURE);
        for (TypeInfo type : method.getParameterTypes()) {
            if (!isStorable(type)) {
                context.addNodeError(I18nSupport.getLabel("annotation.future.parameter.type", type.getApexName()));
            }
        }
    }

    /**
     * Recursive. List<Integer> is storable because LIST is a collection and INTEGER is primitive.
     * A List of Lists recurses one level deeper. A collection with no type arguments passes, since
     * allMatch on an empty stream is true. Any other type fails unless it is an enum.
     */
    private static boolean isStorable(TypeInfo type) {
        if (ContextRules.PRIMITIVES.contains(type.getBasicType()) || type.getUnitType() == UnitType.ENUM) {
            return true;
        }
        if (ContextRules.COLLECTIONS.contains(type.getBasicType())) {
            return type.getTypeArguments().stream().allMatch(FutureContextRule::isStorable);
        }
        return false;
    }
}
