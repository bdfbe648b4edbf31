package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;
import apex.jorje.services.Version;

import com.google.common.base.Preconditions;

/**
 * Where the modifiers and annotations of one declaration are validated: the kind of declaration,
 * the type it is declared in, the code version, and where errors go. Subclasses carry the symbol
 * of the declaration.
 */
public abstract class AnnotationContext {
    private final SymbolResolver symbols;
    private final Errors errors;
    private final Version version;
    private final Element element;
    private final TypeInfo definingType;
    private final AstNode node;
    private final AstNode modifierNode;

    /**
     * @param definingType the type the declaration sits in; for a type declaration, the type itself
     * @param node the annotated declaration
     * @param modifierNode the node of the declaration's modifiers, where annotation errors are reported
     */
    protected AnnotationContext(SymbolResolver symbols, Errors errors, Version version, Element element,
                                TypeInfo definingType, AstNode node, AstNode modifierNode) {
        // Every argument but node and modifierNode is required; a null one fails here with a
        // NullPointerException.
        this.symbols = Preconditions.checkNotNull(symbols);
        this.errors = Preconditions.checkNotNull(errors);
        this.version = Preconditions.checkNotNull(version);
        this.element = Preconditions.checkNotNull(element);
        this.definingType = Preconditions.checkNotNull(definingType);
        this.node = node;
        // Without a separate modifier node, addError reports at the declaration, the same place as
        // addNodeError.
        this.modifierNode = modifierNode != null ? modifierNode : node;
    }

    public abstract <R> R accept(AnnotationContextVisitor<R> visitor);

    public SymbolResolver getSymbols() {
        return symbols;
    }

    /**
     * Rule groups compare the size of this error list before and after their rules to decide
     * whether later rules run.
     */
    public Errors getErrors() {
        return errors;
    }

    public Version getVersion() {
        return version;
    }

    public Element getElement() {
        return element;
    }

    public TypeInfo getDefiningType() {
        return definingType;
    }

    /**
     * Reports an error at the modifiers and annotations of the declaration.
     */
    public void addError(String message) {
        // Most structural rules report here; the context rules report through addNodeError.
        errors.markInvalid(modifierNode, message);
    }

    /**
     * Reports an error on the annotated declaration itself.
     */
    public void addNodeError(String message) {
        errors.markInvalid(node, message);
    }
}
