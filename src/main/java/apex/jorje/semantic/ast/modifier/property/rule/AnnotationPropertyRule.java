package apex.jorje.semantic.ast.modifier.property.rule;

import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;
import apex.jorje.semantic.symbol.type.AnnotationProperty;

import java.util.Set;

/**
 * One check of one annotation parameter. A rule only runs on parameters whose property type it
 * allows.
 */
public interface AnnotationPropertyRule {
    Set<AnnotationProperty.Type> getAllowedTypes();

    /**
     * When ModifierNode runs the rules, the parameter is bound to a property and its value already
     * reads as that property's type.
     */
    void validate(AnnotationContext context, AnnotationParameter parameter);
}
