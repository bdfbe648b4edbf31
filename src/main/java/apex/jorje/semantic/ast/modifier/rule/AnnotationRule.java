package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;

/**
 * One structural check of a modifier or an annotation on a declaration. The checked modifier is
 * passed so that messages can name it.
 */
@FunctionalInterface
public interface AnnotationRule {
    /**
     * modifiers may belong to another declaration than the context's, as with definingType and
     * enclosingType. Messages still name modifier.
     */
    void validate(AnnotationContext context, ModifierGroup modifiers, ModifierOrAnnotationTypeInfo modifier);
}
