package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;

/**
 * Visits every class of a code unit, inner ones included, and offers each to its
 * {@link InnerUserClassScope}.
 */
public class InnerUserClassVisitor extends AstVisitor<InnerUserClassScope> {

    @Override
    public boolean visit(UserClass node, InnerUserClassScope scope) {
        scope.offer(node);
        // Returning true walks into the class body, so inner classes are offered too.
        return true;
    }
}
