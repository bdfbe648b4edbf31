/*
 * Gives every node type of the semantic tree a pair of hooks that do nothing, so a concrete
 * visitor overrides only what it needs. The nodes drive the walk: in their traverse methods they
 * push themselves on the scope, call visit, walk their children only if visit returned true,
 * always call visitEnd, and pop in a finally block. The type parameter lets a visitor carry its
 * own scope through the walk, such as the errors that AdditionalPassScope holds for a pass that
 * runs after validation.
 */
package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.compilation.AnonymousClass;
import apex.jorje.semantic.ast.compilation.ConstructorPreamble;
import apex.jorje.semantic.ast.compilation.InvalidDependentCompilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserClassMethods;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserExceptionMethods;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.condition.StandardCondition;
import apex.jorje.semantic.ast.expression.ArrayLoadExpression;
import apex.jorje.semantic.ast.expression.ArrayStoreExpression;
import apex.jorje.semantic.ast.expression.AssignmentExpression;
import apex.jorje.semantic.ast.expression.BinaryExpression;
import apex.jorje.semantic.ast.expression.BindExpressions;
import apex.jorje.semantic.ast.expression.BooleanExpression;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.ClassRefExpression;
import apex.jorje.semantic.ast.expression.EmptyReferenceExpression;
import apex.jorje.semantic.ast.expression.IllegalStoreExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.JavaMethodCallExpression;
import apex.jorje.semantic.ast.expression.JavaVariableExpression;
import apex.jorje.semantic.ast.expression.LiteralExpression;
import apex.jorje.semantic.ast.expression.MapEntryNode;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NestedExpression;
import apex.jorje.semantic.ast.expression.NestedStoreExpression;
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
import apex.jorje.semantic.ast.expression.SuperVariableExpression;
import apex.jorje.semantic.ast.expression.TernaryExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisVariableExpression;
import apex.jorje.semantic.ast.expression.TriggerVariableExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.member.bridge.BridgeMethodCreator;
import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.BreakStatement;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.ContinueStatement;
import apex.jorje.semantic.ast.statement.DmlDeleteStatement;
import apex.jorje.semantic.ast.statement.DmlInsertStatement;
import apex.jorje.semantic.ast.statement.DmlMergeStatement;
import apex.jorje.semantic.ast.statement.DmlUndeleteStatement;
import apex.jorje.semantic.ast.statement.DmlUpdateStatement;
import apex.jorje.semantic.ast.statement.DmlUpsertStatement;
import apex.jorje.semantic.ast.statement.DoLoopStatement;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.FieldDeclarationStatements;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.IfBlockStatement;
import apex.jorje.semantic.ast.statement.IfElseBlockStatement;
import apex.jorje.semantic.ast.statement.ReturnStatement;
import apex.jorje.semantic.ast.statement.RunAsBlockStatement;
import apex.jorje.semantic.ast.statement.SwitchStatement;
import apex.jorje.semantic.ast.statement.ThrowStatement;
import apex.jorje.semantic.ast.statement.TryCatchFinallyBlockStatement;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.VariableDeclarationStatements;
import apex.jorje.semantic.ast.statement.WhenCases;
import apex.jorje.semantic.ast.statement.WhileLoopStatement;

/**
 * The base of every visitor of the semantic tree. Each node calls {@code visit} before its children
 * and {@code visitEnd} after them, with its own concrete type, so a subclass overrides only the
 * overloads of the node types it cares about. {@code visit} decides whether the node's children are
 * walked; by default it answers {@link #defaultVisit()}, which is false, so a visitor that has to
 * reach nested nodes returns true there or from the overloads on the way down.
 */
public abstract class AstVisitor<T extends Scope> {

    /**
     * The answer of every {@code visit} that a subclass doesn't override: whether to descend.
     */
    protected boolean defaultVisit() {
        // Overriding this to return true makes every overload that isn't overridden descend, which
        // suits a visitor that must reach all nodes. An overload that returns false then cuts off
        // only the subtree below its own node.
        return false;
    }

    // Compilation nodes
    public boolean visit(AnonymousClass node, T scope) { return defaultVisit(); }
    /**
     * visitEnd is called even when visit returned false, so bookkeeping done here runs for every
     * node reached, whether or not its children were walked.
     */
    public void visitEnd(AnonymousClass node, T scope) {}
    /**
     * The overload is chosen by the static type of the node at the call inside its traverse, so a
     * visitor must override the overload for the node's exact class. There is no overload for a
     * shared supertype such as Statement that could catch several kinds of node.
     */
    public boolean visit(ConstructorPreamble node, T scope) { return defaultVisit(); }
    /**
     * The node is pushed on the scope before visit and popped after visitEnd, so in both hooks the
     * scope already includes the node.
     */
    public void visitEnd(ConstructorPreamble node, T scope) {}
    public boolean visit(InvalidDependentCompilation node, T scope) { return defaultVisit(); }
    public void visitEnd(InvalidDependentCompilation node, T scope) {}
    /**
     * A node deep in the tree is reached only if the visit of every one of its ancestors returned
     * true. With the default of false, the walk stops at the first node whose overload isn't
     * overridden.
     */
    public boolean visit(UserClass node, T scope) { return defaultVisit(); }
    public void visitEnd(UserClass node, T scope) {}
    public boolean visit(UserClassMethods node, T scope) { return defaultVisit(); }
    public void visitEnd(UserClassMethods node, T scope) {}
    public boolean visit(UserEnum node, T scope) { return defaultVisit(); }
    public void visitEnd(UserEnum node, T scope) {}
    public boolean visit(UserExceptionMethods node, T scope) { return defaultVisit(); }
    public void visitEnd(UserExceptionMethods node, T scope) {}
    public boolean visit(UserInterface node, T scope) { return defaultVisit(); }
    public void visitEnd(UserInterface node, T scope) {}
    public boolean visit(UserTrigger node, T scope) { return defaultVisit(); }
    public void visitEnd(UserTrigger node, T scope) {}

    // Members
    public boolean visit(Field node, T scope) { return defaultVisit(); }
    public void visitEnd(Field node, T scope) {}
    public boolean visit(Method node, T scope) { return defaultVisit(); }
    public void visitEnd(Method node, T scope) {}
    public boolean visit(Property node, T scope) { return defaultVisit(); }
    public void visitEnd(Property node, T scope) {}
    public boolean visit(BridgeMethodCreator node, T scope) { return defaultVisit(); }
    public void visitEnd(BridgeMethodCreator node, T scope) {}

    // Modifiers and annotations
    public boolean visit(Annotation node, T scope) { return defaultVisit(); }
    public void visitEnd(Annotation node, T scope) {}
    public boolean visit(AnnotationParameter node, T scope) { return defaultVisit(); }
    public void visitEnd(AnnotationParameter node, T scope) {}
    public boolean visit(ModifierNode node, T scope) { return defaultVisit(); }
    public void visitEnd(ModifierNode node, T scope) {}

    // Conditions
    public boolean visit(StandardCondition node, T scope) { return defaultVisit(); }
    /**
     * A while loop walks its condition before its body, so for the condition, visitEnd comes
     * before any node of the body is visited.
     */
    public void visitEnd(StandardCondition node, T scope) {}

    // Expressions
    public boolean visit(ArrayLoadExpression node, T scope) { return defaultVisit(); }
    /**
     * Expression overloads are reached from statements, such as the value of a throw or the
     * initializer of a declaration, only when that statement's visit returned true.
     */
    public void visitEnd(ArrayLoadExpression node, T scope) {}
    public boolean visit(ArrayStoreExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ArrayStoreExpression node, T scope) {}
    public boolean visit(AssignmentExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(AssignmentExpression node, T scope) {}
    public boolean visit(BinaryExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(BinaryExpression node, T scope) {}
    public boolean visit(BindExpressions node, T scope) { return defaultVisit(); }
    public void visitEnd(BindExpressions node, T scope) {}
    public boolean visit(BooleanExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(BooleanExpression node, T scope) {}
    public boolean visit(CastExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(CastExpression node, T scope) {}
    public boolean visit(ClassRefExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ClassRefExpression node, T scope) {}
    public boolean visit(EmptyReferenceExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(EmptyReferenceExpression node, T scope) {}
    public boolean visit(IllegalStoreExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(IllegalStoreExpression node, T scope) {}
    public boolean visit(InstanceOfExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(InstanceOfExpression node, T scope) {}
    public boolean visit(JavaMethodCallExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(JavaMethodCallExpression node, T scope) {}
    public boolean visit(JavaVariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(JavaVariableExpression node, T scope) {}
    public boolean visit(LiteralExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(LiteralExpression node, T scope) {}
    public boolean visit(MapEntryNode node, T scope) { return defaultVisit(); }
    public void visitEnd(MapEntryNode node, T scope) {}
    public boolean visit(MethodCallExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(MethodCallExpression node, T scope) {}
    public boolean visit(NestedExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NestedExpression node, T scope) {}
    public boolean visit(NestedStoreExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NestedStoreExpression node, T scope) {}
    public boolean visit(NewKeyValueObjectExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewKeyValueObjectExpression node, T scope) {}
    public boolean visit(NewListInitExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewListInitExpression node, T scope) {}
    public boolean visit(NewListLiteralExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewListLiteralExpression node, T scope) {}
    public boolean visit(NewMapInitExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewMapInitExpression node, T scope) {}
    public boolean visit(NewMapLiteralExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewMapLiteralExpression node, T scope) {}
    public boolean visit(NewObjectExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewObjectExpression node, T scope) {}
    public boolean visit(NewSetInitExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewSetInitExpression node, T scope) {}
    public boolean visit(NewSetLiteralExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewSetLiteralExpression node, T scope) {}
    public boolean visit(NullCoalescingExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NullCoalescingExpression node, T scope) {}
    public boolean visit(PackageVersionExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(PackageVersionExpression node, T scope) {}
    public boolean visit(PostfixExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(PostfixExpression node, T scope) {}
    public boolean visit(PrefixExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(PrefixExpression node, T scope) {}
    public boolean visit(ReferenceExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ReferenceExpression node, T scope) {}
    public boolean visit(SoqlExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(SoqlExpression node, T scope) {}
    public boolean visit(SoslExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(SoslExpression node, T scope) {}
    public boolean visit(SuperMethodCallExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(SuperMethodCallExpression node, T scope) {}
    public boolean visit(SuperVariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(SuperVariableExpression node, T scope) {}
    public boolean visit(TernaryExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(TernaryExpression node, T scope) {}
    public boolean visit(ThisMethodCallExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ThisMethodCallExpression node, T scope) {}
    public boolean visit(ThisVariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ThisVariableExpression node, T scope) {}
    public boolean visit(TriggerVariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(TriggerVariableExpression node, T scope) {}
    public boolean visit(VariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(VariableExpression node, T scope) {}

    // Statements
    public boolean visit(BlockStatement node, T scope) { return defaultVisit(); }
    /**
     * The try, finally, type when and while bodies shown here are all BlockStatements, so this
     * single overload sees each of them. The visit of the owning statement has always run before
     * it is called.
     */
    public void visitEnd(BlockStatement node, T scope) {}
    public boolean visit(BreakStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(BreakStatement node, T scope) {}
    public boolean visit(CatchBlockStatement node, T scope) { return defaultVisit(); }
    /**
     * Each catch is created with the try statement as its defining node and is walked after the
     * whole try block.
     */
    public void visitEnd(CatchBlockStatement node, T scope) {}
    public boolean visit(ContinueStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ContinueStatement node, T scope) {}
    public boolean visit(DmlDeleteStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DmlDeleteStatement node, T scope) {}
    public boolean visit(DmlInsertStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DmlInsertStatement node, T scope) {}
    public boolean visit(DmlMergeStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DmlMergeStatement node, T scope) {}
    public boolean visit(DmlUndeleteStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DmlUndeleteStatement node, T scope) {}
    public boolean visit(DmlUpdateStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DmlUpdateStatement node, T scope) {}
    public boolean visit(DmlUpsertStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DmlUpsertStatement node, T scope) {}
    public boolean visit(DoLoopStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DoLoopStatement node, T scope) {}
    public boolean visit(ExpressionStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ExpressionStatement node, T scope) {}
    public boolean visit(FieldDeclaration node, T scope) { return defaultVisit(); }
    public void visitEnd(FieldDeclaration node, T scope) {}
    public boolean visit(FieldDeclarationStatements node, T scope) { return defaultVisit(); }
    public void visitEnd(FieldDeclarationStatements node, T scope) {}
    public boolean visit(ForEachStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ForEachStatement node, T scope) {}
    public boolean visit(ForLoopStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ForLoopStatement node, T scope) {}
    public boolean visit(IfBlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(IfBlockStatement node, T scope) {}
    public boolean visit(IfElseBlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(IfElseBlockStatement node, T scope) {}
    public boolean visit(ReturnStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ReturnStatement node, T scope) {}
    public boolean visit(RunAsBlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(RunAsBlockStatement node, T scope) {}
    public boolean visit(SwitchStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(SwitchStatement node, T scope) {}
    public boolean visit(ThrowStatement node, T scope) { return defaultVisit(); }
    /**
     * A throw has a single child, its value expression, walked between these two calls.
     */
    public void visitEnd(ThrowStatement node, T scope) {}
    public boolean visit(TryCatchFinallyBlockStatement node, T scope) { return defaultVisit(); }
    /**
     * The parts are walked in the order try block, catches in source order, then the finally if it
     * is present.
     */
    public void visitEnd(TryCatchFinallyBlockStatement node, T scope) {}
    public boolean visit(TypeWhenBlock node, T scope) { return defaultVisit(); }
    /**
     * Only the body is walked; the type reference and the bound name are not nodes of the walk, so
     * a visitor reads them through getTypeRef and getType. Before validation, getType returns the
     * unresolved type.
     */
    public void visitEnd(TypeWhenBlock node, T scope) {}
    public boolean visit(VariableDeclaration node, T scope) { return defaultVisit(); }
    /**
     * The only child is the initializer, so for a name declared without one these two calls come
     * back to back.
     */
    public void visitEnd(VariableDeclaration node, T scope) {}
    public boolean visit(VariableDeclarationStatements node, T scope) { return defaultVisit(); }
    /**
     * For example, a visitor that returns true only from this overload reaches each
     * VariableDeclaration; that node's visit answers false by default, so its initializer is never
     * walked.
     */
    public void visitEnd(VariableDeclarationStatements node, T scope) {}
    public boolean visit(WhileLoopStatement node, T scope) { return defaultVisit(); }
    /**
     * Because visitEnd is paired with visit even when the visitor does not descend, a visitor can
     * count loop nesting by adding one in visit and subtracting one here.
     */
    public void visitEnd(WhileLoopStatement node, T scope) {}
    /**
     * Its traverse ignores what visit returns, since it has no children, and pushes nothing on the
     * scope, so here the scope's innermost entry is an enclosing node.
     */
    public boolean visit(WhenCases.IdentifierCase node, T scope) { return defaultVisit(); }
    public void visitEnd(WhenCases.IdentifierCase node, T scope) {}
}
