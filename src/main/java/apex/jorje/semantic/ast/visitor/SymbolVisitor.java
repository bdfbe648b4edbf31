package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.compilation.AnonymousClass;
import apex.jorje.semantic.ast.compilation.InvalidDependentCompilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;

/**
 * The symbols pass: registers every type a unit declares, top-level and inner, with the symbol
 * resolver, so that other units can name them before their members are resolved.
 */
public class SymbolVisitor extends AstVisitor<SymbolScope> {

    /**
     * Each type visit returns true so that inner types declared below it get registered as well.
     */
    @Override
    public boolean visit(UserClass node, SymbolScope scope) {
        scope.getSymbols().add(node.getDefiningType());
        return true;
    }

    @Override
    public boolean visit(UserInterface node, SymbolScope scope) {
        scope.getSymbols().add(node.getDefiningType());
        return true;
    }

    @Override
    public boolean visit(UserEnum node, SymbolScope scope) {
        scope.getSymbols().add(node.getDefiningType());
        return true;
    }

    @Override
    public boolean visit(UserTrigger node, SymbolScope scope) {
        scope.getSymbols().add(node.getDefiningType());
        return true;
    }

    /**
     * Anonymous classes are registered like named types so that they resolve by their defining
     * type.
     */
    @Override
    public boolean visit(AnonymousClass node, SymbolScope scope) {
        scope.getSymbols().add(node.getDefiningType());
        return true;
    }

    /**
     * A unit that failed to parse still registers its placeholder type, so references to it resolve.
     */
    @Override
    public boolean visit(InvalidDependentCompilation node, SymbolScope scope) {
        scope.getSymbols().add(node.getDefiningType());
        // Returning false skips the node's children, so only the placeholder type is registered.
        return false;
    }
}
