package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;
import apex.jorje.services.Version;

import com.google.common.base.Preconditions;

/**
 * The context of a type, trigger, local variable or parameter declaration. For a type or trigger
 * the defining type is the declared type itself.
 */
public class DeclarationContext extends AnnotationContext {
    public DeclarationContext(SymbolResolver symbols, Errors errors, Version version, Element element,
                              TypeInfo definingType, AstNode node, AstNode modifierNode) {
        super(symbols, errors, version, element, definingType, node, modifierNode);
        // Methods, constructors, fields and properties need MethodContext or FieldContext. Created
        // here, ContextRules.method and field would return null for them, and their context rules
        // would check nothing.
        Preconditions.checkArgument(!isMember(element), element);
    }

    private static boolean isMember(Element element) {
        return element == Element.METHOD || element == Element.CONSTRUCTOR
            || element == Element.FIELD || element == Element.PROPERTY;
    }

    @Override
    public <R> R accept(AnnotationContextVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
