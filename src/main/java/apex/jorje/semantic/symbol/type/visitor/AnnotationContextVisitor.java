/*
 * Declares one visit overload per kind of annotation context, so a caller gets a result chosen by
 * the context's kind without instanceof checks. Default funnels all four overloads into one
 * fallback method.
 */
package apex.jorje.semantic.symbol.type.visitor;

import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;
import apex.jorje.semantic.ast.modifier.rule.AnnotationParameterContext;
import apex.jorje.semantic.ast.modifier.rule.DeclarationContext;
import apex.jorje.semantic.ast.modifier.rule.FieldContext;
import apex.jorje.semantic.ast.modifier.rule.MethodContext;

/**
 * Double dispatch over the element an annotation is validated on.
 */
public interface AnnotationContextVisitor<T> {
    T visit(MethodContext context);

    T visit(FieldContext context);

    T visit(AnnotationParameterContext context);

    T visit(DeclarationContext context);

    /**
     * Sends every context to {@link #_default}; subclasses override the kinds they care about.
     */
    abstract class Default<T> implements AnnotationContextVisitor<T> {
        /**
         * Gets the context as the common AnnotationContext type, so a visitor that needs the
         * specific kind must override that overload.
         */
        protected abstract T _default(AnnotationContext context);

        @Override
        public T visit(MethodContext context) {
            return _default(context);
        }

        @Override
        public T visit(FieldContext context) {
            return _default(context);
        }

        @Override
        public T visit(AnnotationParameterContext context) {
            return _default(context);
        }

        @Override
        public T visit(DeclarationContext context) {
            return _default(context);
        }
    }
}
