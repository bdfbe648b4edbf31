package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.compilation.AnonymousClass;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserClassMethods;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserExceptionMethods;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;

/**
 * The member pass: resolves the declared types of every field and property and the signature of
 * every method of each declared type, so that the type's field and method tables are complete
 * before any body is validated. Bodies are not walked.
 */
public class MemberResolveVisitor extends AstVisitor<SymbolScope> {

    /**
     * Each type visit returns true so the walk goes on into the type's members and its inner
     * types.
     */
    @Override
    public boolean visit(UserClass node, SymbolScope scope) {
        return true;
    }

    @Override
    public boolean visit(UserInterface node, SymbolScope scope) {
        return true;
    }

    @Override
    public boolean visit(UserEnum node, SymbolScope scope) {
        return true;
    }

    @Override
    public boolean visit(UserTrigger node, SymbolScope scope) {
        return true;
    }

    @Override
    public boolean visit(AnonymousClass node, SymbolScope scope) {
        return true;
    }

    /**
     * Method containers hold members too, so the walk has to enter them to reach those members.
     */
    @Override
    public boolean visit(UserClassMethods node, SymbolScope scope) {
        return true;
    }

    @Override
    public boolean visit(UserExceptionMethods node, SymbolScope scope) {
        return true;
    }

    /**
     * Returning false keeps the walk out of the initializer; only the declared type is resolved
     * here.
     */
    @Override
    public boolean visit(Field node, SymbolScope scope) {
        node.resolve(scope.getSymbols(), scope.getErrors());
        return false;
    }

    @Override
    public boolean visit(Property node, SymbolScope scope) {
        node.resolve(scope.getSymbols(), scope.getErrors());
        return false;
    }

    /**
     * Only the signature is resolved, and returning false keeps the walk out of the method body.
     */
    @Override
    public boolean visit(Method node, SymbolScope scope) {
        node.resolve(scope.getSymbols(), scope.getErrors());
        return false;
    }
}
