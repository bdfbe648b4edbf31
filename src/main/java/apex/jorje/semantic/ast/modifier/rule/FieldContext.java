/*
 * A field or property context takes its defining type from the field symbol, so callers do not
 * pass it separately.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;
import apex.jorje.services.Version;

import com.google.common.base.Preconditions;

/**
 * The context of a field or property declaration; a property is validated through its field.
 */
public class FieldContext extends AnnotationContext {
    private final FieldInfo fieldInfo;

    public FieldContext(SymbolResolver symbols, Errors errors, Version version, Element element, FieldInfo fieldInfo,
                        AstNode node, AstNode modifierNode) {
        // fieldInfo is dereferenced here, so a null field throws NullPointerException before the
        // element check runs.
        super(symbols, errors, version, element, fieldInfo.getDefiningType(), node, modifierNode);
        // Any other element, METHOD for example, throws IllegalArgumentException with the element
        // as its message.
        Preconditions.checkArgument(element == Element.FIELD || element == Element.PROPERTY, element);
        this.fieldInfo = fieldInfo;
    }

    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    @Override
    public <R> R accept(AnnotationContextVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
