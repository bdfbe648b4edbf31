/*
 * Makes one depth-first pass over a code unit and feeds CodeActionScope's selection matching. Each
 * listed expression pushes its located span when entered. When it is left, that span has already
 * been widened by every sub-expression that left before it; it is then merged into the enclosing
 * expression's span and offered to the scope. Listed statements push their line onto a second
 * stack, so every offer carries the line of the innermost statement around it. Offers arrive inner
 * first, which lets the scope keep the widest match: an outer expression with an equal or larger
 * end replaces an inner one.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.expression.ArrayLoadExpression;
import apex.jorje.semantic.ast.expression.AssignmentExpression;
import apex.jorje.semantic.ast.expression.BinaryExpression;
import apex.jorje.semantic.ast.expression.BooleanExpression;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.ClassRefExpression;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.LiteralExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NestedExpression;
import apex.jorje.semantic.ast.expression.NewKeyValueObjectExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.NullCoalescingExpression;
import apex.jorje.semantic.ast.expression.PackageVersionExpression;
import apex.jorje.semantic.ast.expression.PostfixExpression;
import apex.jorje.semantic.ast.expression.PrefixExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SoqlExpression;
import apex.jorje.semantic.ast.expression.SoslExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.TernaryExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.TriggerVariableExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.statement.DmlDeleteStatement;
import apex.jorje.semantic.ast.statement.DmlInsertStatement;
import apex.jorje.semantic.ast.statement.DmlMergeStatement;
import apex.jorje.semantic.ast.statement.DmlUndeleteStatement;
import apex.jorje.semantic.ast.statement.DmlUpdateStatement;
import apex.jorje.semantic.ast.statement.DmlUpsertStatement;
import apex.jorje.semantic.ast.statement.DoLoopStatement;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.IfElseBlockStatement;
import apex.jorje.semantic.ast.statement.ReturnStatement;
import apex.jorje.semantic.ast.statement.RunAsBlockStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.statement.SwitchStatement;
import apex.jorje.semantic.ast.statement.ThrowStatement;
import apex.jorje.semantic.ast.statement.VariableDeclarationStatements;
import apex.jorje.semantic.ast.statement.WhileLoopStatement;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Offers each expression of a code unit to its {@link CodeActionScope} with the span of its text
 * (its own location widened by its sub-expressions') and the line of the statement holding it.
 */
public class CodeActionVisitor extends AstVisitor<CodeActionScope> {
    /**
     * Spans of the expressions being visited, innermost on top, as {start, end} offsets; the
     * arrays are mutable so a child can widen its parent in place before the parent is offered.
     */
    private final Deque<int[]> spans = new ArrayDeque<>();
    /**
     * Lines of the statements being visited, innermost on top, with 0 for a statement that has no
     * real location.
     */
    private final Deque<Integer> statementLines = new ArrayDeque<>();

    /**
     * Node types not overridden below are still descended into, so expressions inside class
     * bodies, blocks and unlisted statements are reached. An unlisted expression type pushes no
     * span and is never offered, but its sub-expressions widen the nearest listed ancestor.
     */
    @Override
    protected boolean defaultVisit() {
        return true;
    }

    /**
     * Every expression visit is paired with the visitEnd that pops what it pushed; adding one
     * without its partner leaves the span stack out of step and makes later offers merge into the
     * wrong parent. Overload resolution on the node's declared type sends each of these to
     * enter(Expression).
     */
    @Override public boolean visit(ArrayLoadExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ArrayLoadExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(AssignmentExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(AssignmentExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(BinaryExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(BinaryExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(BooleanExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(BooleanExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(CastExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(CastExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(ClassRefExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ClassRefExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(InstanceOfExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(InstanceOfExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(LiteralExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(LiteralExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(MethodCallExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(MethodCallExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NestedExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NestedExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NewKeyValueObjectExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NewKeyValueObjectExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NewListInitExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NewListInitExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NewListLiteralExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NewListLiteralExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NewMapInitExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NewMapInitExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NewMapLiteralExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NewMapLiteralExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NewObjectExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NewObjectExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NewSetInitExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NewSetInitExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NewSetLiteralExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NewSetLiteralExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(NullCoalescingExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(NullCoalescingExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(PackageVersionExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(PackageVersionExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(PostfixExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(PostfixExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(PrefixExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(PrefixExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(ReferenceExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ReferenceExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(SoqlExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(SoqlExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(SoslExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(SoslExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(SuperMethodCallExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(SuperMethodCallExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(TernaryExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(TernaryExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(ThisMethodCallExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ThisMethodCallExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(TriggerVariableExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(TriggerVariableExpression node, CodeActionScope scope) { leave(node, scope); }
    @Override public boolean visit(VariableExpression node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(VariableExpression node, CodeActionScope scope) { leave(node, scope); }

    /**
     * Statements only track the enclosing line: visit pushes through enter(Statement), and
     * visitEnd pops the statement stack, never the span stack, so the two stacks stay independent.
     * An expression is tied to the innermost listed statement around it, so a call inside an if
     * body takes the line of its own statement rather than the if.
     */
    @Override public boolean visit(DmlDeleteStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(DmlDeleteStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(DmlInsertStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(DmlInsertStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(DmlMergeStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(DmlMergeStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(DmlUndeleteStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(DmlUndeleteStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(DmlUpdateStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(DmlUpdateStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(DmlUpsertStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(DmlUpsertStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(DoLoopStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(DoLoopStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(ExpressionStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ExpressionStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(ForEachStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ForEachStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(ForLoopStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ForLoopStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(IfElseBlockStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(IfElseBlockStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(ReturnStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ReturnStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(RunAsBlockStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(RunAsBlockStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(SwitchStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(SwitchStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(ThrowStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(ThrowStatement node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(VariableDeclarationStatements node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(VariableDeclarationStatements node, CodeActionScope scope) { statementLines.pop(); }
    @Override public boolean visit(WhileLoopStatement node, CodeActionScope scope) { return enter(node); }
    @Override public void visitEnd(WhileLoopStatement node, CodeActionScope scope) { statementLines.pop(); }

    /**
     * Records the statement's line for every expression under it; the node's children are still
     * visited.
     */
    private boolean enter(Statement node) {
        Location loc = node.getLoc();
        // A null or synthetic location pushes 0, which the scope reads as outside a statement, so
        // it falls back to the expression's own line.
        statementLines.push(loc != null && Locations.isReal(loc) ? loc.getLine() : 0);
        return true;
    }

    /**
     * Starts an expression's span from its own location; the children visited next can only widen
     * it.
     */
    private boolean enter(Expression node) {
        Location loc = node.getLoc();
        // Without a real location the span starts as the sentinel {Integer.MAX_VALUE, -1}, so the
        // first child merged in replaces both ends through min and max; an expression with no
        // located sub-expression keeps end -1.
        spans.push(loc != null && Locations.isReal(loc)
                ? new int[] {loc.getStartIndex(), loc.getEndIndex()}
                : new int[] {Integer.MAX_VALUE, -1});
        return true;
    }

    /**
     * Closes an expression: the popped span now covers its own text and that of all its
     * sub-expressions.
     */
    private void leave(Expression node, CodeActionScope scope) {
        int[] span = spans.pop();
        // An end still at -1 means neither the expression nor any sub-expression had a real
        // location; it is neither merged into its parent nor offered, since there is no text to
        // match.
        if (span[1] < 0) {
            return;
        }
        // peek returns the enclosing listed expression, which is still open on the stack, or null
        // at the top of an expression tree.
        int[] parent = spans.peek();
        if (parent != null) {
            // For example, a parent whose own location is [20, 21], with children that left at
            // [16, 19] and [22, 25], is offered as [16, 25], so its start matches a selection that
            // begins at the left operand.
            parent[0] = Math.min(parent[0], span[0]);
            parent[1] = Math.max(parent[1], span[1]);
        }
        int statementLine = statementLines.isEmpty() ? 0 : statementLines.peek();
        // The offer comes after merging, so the parent gets this span even if the scope rejects
        // it; the offset range, not the node's own location, decides whether the node matches.
        scope.offer(node, span[0], span[1], statementLine, node.getLoc().getLine());
    }
}
