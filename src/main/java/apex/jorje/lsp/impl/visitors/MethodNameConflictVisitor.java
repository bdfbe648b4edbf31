package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;

/**
 * Walks a code unit keeping the enclosing classes, and reports to its
 * {@link MethodNameConflictScope} the call whose name holds the scope's offset.
 */
public class MethodNameConflictVisitor extends AstVisitor<MethodNameConflictScope> {

    @Override
    protected boolean defaultVisit() {
        // Walks every node so calls at any nesting depth are reached.
        return true;
    }

    @Override
    public boolean visit(UserClass node, MethodNameConflictScope scope) {
        scope.enterClass(node);
        return true;
    }

    @Override
    public void visitEnd(UserClass node, MethodNameConflictScope scope) {
        // Pops the class that visit pushed, keeping the stack matched to the current nesting.
        scope.leaveClass();
    }

    @Override
    public void visitEnd(MethodCallExpression node, MethodNameConflictScope scope) {
        // Checked at visit end, while the call's enclosing class is still on the stack.
        if (VisitorLocations.contains(node.getLoc(), scope.getOffset())) {
            scope.reference();
        }
    }
}
