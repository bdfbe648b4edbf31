/*
 * Annotation rule that reports an error on a node carrying JsonAccess when none of the JSON
 * serialization control parameters is given a non-default value. It keeps no state, so one shared
 * instance is handed out by get.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;
import apex.jorje.semantic.ast.modifier.rule.AnnotationContextRule;
import apex.jorje.services.I18nSupport;

/**
 * JsonAccess only has an effect through its properties, so it must set serializable,
 * deserializable or both.
 */
public final class JsonAccessContextRule implements AnnotationContextRule {
    private static final JsonAccessContextRule INSTANCE = new JsonAccessContextRule();

    private JsonAccessContextRule() {
    }

    public static JsonAccessContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        Annotation annotation = modifiers.get(AnnotationTypeInfos.JSON_ACCESS);
        if (annotation == null) {
            // Without a JsonAccess annotation there is nothing to check.
            return;
        }
        // One explicit control parameter is enough to stop, so reaching the end means each
        // parameter was absent or left at its default; a bare @JsonAccess therefore gets the
        // error.
        for (AnnotationTypeInfos.JsonSerializationControlParameter control : AnnotationTypeInfos.JsonSerializationControlParameter.values()) {
            AnnotationParameter parameter = annotation.getParameter(control.getParameterName());
            if (parameter != null && !parameter.isDefault()) {
                return;
            }
        }
        // The label takes the annotation's Apex name as its argument.
        context.addNodeError(I18nSupport.getLabel("annotation.json.access.empty", AnnotationTypeInfos.JSON_ACCESS_APEX_NAME));
    }
}
