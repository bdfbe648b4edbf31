package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;
import apex.jorje.services.Version;

/**
 * The context of a value inside an annotation parameter, where there is no annotated member to
 * inspect; rules that read the member skip it.
 */
public class AnnotationParameterContext extends AnnotationContext {
    public AnnotationParameterContext(SymbolResolver symbols, Errors errors, Version version, Element element,
                                      TypeInfo definingType, AstNode node) {
        // The node doubles as the modifier node, so addError and addNodeError both report at the
        // parameter value. ContextRules.method and field return null for this context.
        super(symbols, errors, version, element, definingType, node, node);
    }

    @Override
    public <R> R accept(AnnotationContextVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
