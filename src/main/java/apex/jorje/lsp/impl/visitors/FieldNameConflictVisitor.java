/*
 * Follows Apex scoping while walking a unit, so FieldNameConflictScope can judge a rename at one
 * offset. Classes push their type. Methods, blocks, for loops, for-each loops and catch blocks
 * each open a frame that their visitEnd closes, so declarations land in the innermost open frame
 * and are dropped when it ends. References are checked after their children, and only one whose
 * name location holds the offset is reported.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;

/**
 * Walks a code unit keeping the locals in scope, and reports to its {@link FieldNameConflictScope}
 * the reference whose name holds the scope's offset.
 */
public class FieldNameConflictVisitor extends AstVisitor<FieldNameConflictScope> {

    @Override
    protected boolean defaultVisit() {
        return true;
    }

    @Override
    public boolean visit(UserClass node, FieldNameConflictScope scope) {
        scope.enterType(node.getDefiningType());
        return true;
    }

    @Override
    public void visitEnd(UserClass node, FieldNameConflictScope scope) {
        scope.leaveType();
    }

    @Override
    public boolean visit(Method node, FieldNameConflictScope scope) {
        scope.openFrame();
        // A method without method info still opens a frame, which keeps the closeFrame in visitEnd
        // paired.
        if (node.getMethodInfo() != null) {
            for (Parameter parameter : node.getMethodInfo().getParameters()) {
                scope.declare(parameter.getName().getValue());
            }
        }
        return true;
    }

    @Override
    public void visitEnd(Method node, FieldNameConflictScope scope) {
        scope.closeFrame();
    }

    @Override
    public boolean visit(BlockStatement node, FieldNameConflictScope scope) {
        scope.openFrame();
        return true;
    }

    @Override
    public void visitEnd(BlockStatement node, FieldNameConflictScope scope) {
        scope.closeFrame();
    }

    @Override
    public boolean visit(ForLoopStatement node, FieldNameConflictScope scope) {
        // The loop gets its own frame, so variables declared in its header go out of scope with
        // the loop rather than with the enclosing block.
        scope.openFrame();
        return true;
    }

    @Override
    public void visitEnd(ForLoopStatement node, FieldNameConflictScope scope) {
        scope.closeFrame();
    }

    @Override
    public boolean visit(ForEachStatement node, FieldNameConflictScope scope) {
        scope.openFrame();
        // For-each variables are declared before the body is visited, so a reference anywhere in
        // the body sees them.
        node.getLocals().all().forEach(local -> scope.declare(local.getName()));
        return true;
    }

    @Override
    public void visitEnd(ForEachStatement node, FieldNameConflictScope scope) {
        scope.closeFrame();
    }

    @Override
    public boolean visit(CatchBlockStatement node, FieldNameConflictScope scope) {
        scope.openFrame();
        LocalInfo variable = node.getVariable();
        if (variable != null) {
            scope.declare(variable.getName());
        }
        return true;
    }

    @Override
    public void visitEnd(CatchBlockStatement node, FieldNameConflictScope scope) {
        scope.closeFrame();
    }

    @Override
    public void visitEnd(VariableDeclaration node, FieldNameConflictScope scope) {
        // The local is declared at visitEnd, after its initializer has been walked, so in Integer
        // x = y the reference y is checked before x is in scope; a later statement in the same
        // frame does see x.
        if (node.getLocalInfo() != null) {
            scope.declare(node.getLocalInfo().getName());
        }
    }

    @Override
    public void visitEnd(VariableExpression node, FieldNameConflictScope scope) {
        // The name's own location is used when present, so only an offset inside the name, not
        // elsewhere in the expression, triggers the check.
        Location loc = node.getName() != null ? node.getName().getLoc() : node.getLoc();
        check(node, loc, scope);
    }

    @Override
    public void visitEnd(ReferenceExpression node, FieldNameConflictScope scope) {
        // Each part of a dotted reference is checked at its own location, so with a.b.c the offset
        // may fall on any of the three names.
        for (Identifier name : node.getNames()) {
            check(node, name.getLoc(), scope);
        }
    }

    private static void check(AstNode node, Location loc, FieldNameConflictScope scope) {
        if (VisitorLocations.contains(loc, scope.getOffset())) {
            scope.reference(node);
        }
    }
}
