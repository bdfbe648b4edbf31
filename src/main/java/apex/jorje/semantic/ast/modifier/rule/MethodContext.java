/*
 * A method or constructor context derives both its element kind and its defining type from the
 * method symbol, so its element always matches the symbol.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;
import apex.jorje.services.Version;

/**
 * The context of a method or constructor declaration.
 */
public class MethodContext extends AnnotationContext {
    private final MethodInfo methodInfo;

    public MethodContext(SymbolResolver symbols, Errors errors, Version version, MethodInfo methodInfo,
                         AstNode node, AstNode modifierNode) {
        // isConstructor picks CONSTRUCTOR or METHOD, so allowedElements rules can accept one and
        // reject the other.
        super(symbols, errors, version, methodInfo.isConstructor() ? Element.CONSTRUCTOR : Element.METHOD,
              methodInfo.getDefiningType(), node, modifierNode);
        this.methodInfo = methodInfo;
    }

    /**
     * ContextRules.method reads this to give the context rules the signature.
     */
    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    @Override
    public <R> R accept(AnnotationContextVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
