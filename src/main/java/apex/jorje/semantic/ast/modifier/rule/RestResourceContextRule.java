/*
 * Checks the urlMapping parameter of RestResource and marks that parameter invalid when its value
 * does not start with a slash.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.services.I18nSupport;

/**
 * The urlMapping of a RestResource is a path relative to the service root, so it starts with a
 * slash.
 */
public final class RestResourceContextRule implements AnnotationContextRule {
    private static final RestResourceContextRule INSTANCE = new RestResourceContextRule();

    private RestResourceContextRule() {
    }

    public static RestResourceContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        // When no urlMapping parameter is found, the rule reports nothing.
        AnnotationParameter urlMapping = ContextRules.parameter(modifiers, AnnotationTypeInfos.REST_RESOURCE, AnnotationTypeInfos.URL_MAPPING);
        if (urlMapping != null && !urlMapping.getStringValue().startsWith("/")) {
            // The error is marked on the parameter node, not on the annotated node, so it points
            // at the mapping value. For example, "services/x" fails and "/services/x" passes.
            context.getErrors().markInvalid(urlMapping, I18nSupport.getLabel("annotation.rest.resource.url.mapping", urlMapping.getStringValue()));
        }
    }
}
