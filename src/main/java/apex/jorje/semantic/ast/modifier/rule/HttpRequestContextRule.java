package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The rule of one Http* annotation of a RestResource method: a method serves one HTTP verb, and
 * the methods of the verbs without a request body (GET and DELETE) take no parameters.
 */
public final class HttpRequestContextRule implements AnnotationContextRule {
    private final StandardAnnotationTypeInfo httpAnnotation;

    public HttpRequestContextRule(StandardAnnotationTypeInfo httpAnnotation) {
        this.httpAnnotation = httpAnnotation;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        MethodInfo method = ContextRules.method(context);
        if (method == null) {
            return;
        }
        // The order decides only which rule reports a pair. With HttpGet and HttpPost on one
        // method, the HttpGet rule checks PATCH, POST and PUT and reports the pair, while the
        // HttpPost rule checks only PUT.
        List<StandardAnnotationTypeInfo> verbs = ImmutableList.of(AnnotationTypeInfos.HTTP_DELETE, AnnotationTypeInfos.HTTP_GET,
            AnnotationTypeInfos.HTTP_PATCH, AnnotationTypeInfos.HTTP_POST, AnnotationTypeInfos.HTTP_PUT);
        // each pair is reported once, by the rule of the verb listed first
        for (StandardAnnotationTypeInfo other : verbs.subList(verbs.indexOf(httpAnnotation) + 1, verbs.size())) {
            if (modifiers.has(other)) {
                context.addNodeError(I18nSupport.getLabel("annotation.http.request.multiple", httpAnnotation.getApexName(), other.getApexName()));
            }
        }
        // Runs even after a second verb was reported, so one method can get both errors.
        if (httpAnnotation == AnnotationTypeInfos.HTTP_GET || httpAnnotation == AnnotationTypeInfos.HTTP_DELETE) {
            ContextRules.checkNoParameters(context, method, httpAnnotation);
        }
    }
}
