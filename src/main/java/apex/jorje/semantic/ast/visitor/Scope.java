/*
 * Declares push and pop hooks for a wide range of syntax tree node classes, and every hook here
 * has an empty body. A subclass therefore overrides only the hooks for the node kinds it handles
 * and inherits do-nothing behaviour for the rest. The class holds no state and no hook calls
 * another, so nothing here enforces any pairing or order between a push and its pop; that is left
 * to the code that calls them. Because every hook is an overload of one of two names, Java chooses
 * which one runs from the declared type of the argument at the call site, not from the node's
 * runtime class.
 */
package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.compilation.AnonymousClass;
import apex.jorje.semantic.ast.compilation.ConstructorPreamble;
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
import apex.jorje.semantic.ast.expression.ClassRefExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.JavaMethodCallExpression;
import apex.jorje.semantic.ast.expression.JavaVariableExpression;
import apex.jorje.semantic.ast.expression.LiteralExpression;
import apex.jorje.semantic.ast.expression.MapEntryNode;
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
import apex.jorje.semantic.ast.expression.SoqlExpression;
import apex.jorje.semantic.ast.expression.SoslExpression;
import apex.jorje.semantic.ast.expression.TernaryExpression;
import apex.jorje.semantic.ast.expression.TriggerVariableExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.member.bridge.BridgeMethodCreator;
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
import apex.jorje.semantic.ast.statement.ThrowStatement;
import apex.jorje.semantic.ast.statement.TryCatchFinallyBlockStatement;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.VariableDeclarationStatements;
import apex.jorje.semantic.ast.statement.WhileLoopStatement;

/**
 * Abstract even though it declares no abstract methods, so it cannot be instantiated directly.
 * Getting an instance needs a subclass, even an empty anonymous one that overrides nothing.
 */
public abstract class Scope {
    /**
     * Hooks for type-level nodes: anonymous classes, user classes, enums, interfaces and triggers.
     * An override must use exactly the same parameter type. A subclass method that takes a
     * different node type is a new overload rather than an override, and a call made through a
     * Scope-typed reference never reaches it, because overload resolution happens against Scope's
     * own declarations at compile time.
     */
    public void push(AnonymousClass node) {}
    public void pop(AnonymousClass node) {}
    public void push(UserClass node) {}
    public void pop(UserClass node) {}

    public void push(UserEnum node) {}
    public void pop(UserEnum node) {}

    public void push(UserInterface node) {}
    public void pop(UserInterface node) {}
    public void push(UserTrigger node) {}
    public void pop(UserTrigger node) {}

    /**
     * Expression hooks, including the condition and trigger-variable nodes further down. Each
     * overload is independent of the others, so overriding the hook for one expression class
     * changes nothing for any other class, even closely related ones such as the list, set and map
     * init and literal variants.
     */
    public void push(ArrayLoadExpression node) {}
    public void pop(ArrayLoadExpression node) {}
    public void push(ArrayStoreExpression node) {}
    public void pop(ArrayStoreExpression node) {}
    public void push(AssignmentExpression node) {}
    public void pop(AssignmentExpression node) {}
    public void push(BinaryExpression node) {}
    public void pop(BinaryExpression node) {}
    public void push(BooleanExpression node) {}
    public void pop(BooleanExpression node) {}
    public void push(ClassRefExpression node) {}
    public void pop(ClassRefExpression node) {}
    public void push(InstanceOfExpression node) {}
    public void pop(InstanceOfExpression node) {}
    public void push(JavaMethodCallExpression node) {}
    public void pop(JavaMethodCallExpression node) {}
    public void push(JavaVariableExpression node) {}
    public void pop(JavaVariableExpression node) {}
    public void push(LiteralExpression node) {}
    public void pop(LiteralExpression node) {}
    public void push(MethodCallExpression node) {}
    public void pop(MethodCallExpression node) {}
    public void push(NestedExpression node) {}
    public void pop(NestedExpression node) {}
    public void push(NewListInitExpression node) {}
    public void pop(NewListInitExpression node) {}
    public void push(NewMapInitExpression node) {}
    public void pop(NewMapInitExpression node) {}
    public void push(NewSetInitExpression node) {}
    public void pop(NewSetInitExpression node) {}
    public void push(NewListLiteralExpression node) {}
    public void pop(NewListLiteralExpression node) {}
    public void push(NewObjectExpression node) {}
    public void pop(NewObjectExpression node) {}
    public void push(NewSetLiteralExpression node) {}
    public void pop(NewSetLiteralExpression node) {}
    public void push(NewKeyValueObjectExpression node) {}
    public void pop(NewKeyValueObjectExpression node) {}
    public void push(PackageVersionExpression node) {}
    public void pop(PackageVersionExpression node) {}
    public void push(PostfixExpression node) {}
    public void pop(PostfixExpression node) {}
    public void push(PrefixExpression node) {}
    public void pop(PrefixExpression node) {}
    public void push(TernaryExpression node) {}
    public void pop(TernaryExpression node) {}
    public void push(NullCoalescingExpression node) {}
    public void pop(NullCoalescingExpression node) {}
    /**
     * StandardCondition has its own pair among the expression hooks. A subclass that wants to
     * react to conditions overrides this pair directly rather than relying on the hooks of any
     * expression class.
     */
    public void push(StandardCondition node) {}
    public void pop(StandardCondition node) {}
    public void push(TriggerVariableExpression node) {}
    public void pop(TriggerVariableExpression node) {}
    public void push(VariableExpression node) {}

    /**
     * Statement hooks, covering blocks, break and continue, the six DML statement kinds, loops, if
     * blocks, return, throw, run-as blocks, and field and variable declarations. A subclass that
     * overrides only push for a statement kind keeps the empty pop for it, and the reverse also
     * holds.
     */
    public void push(BlockStatement node) {}
    public void pop(BlockStatement node) {}
    public void push(BreakStatement node) {}
    public void pop(BreakStatement node) {}
    public void push(ContinueStatement node) {}
    public void pop(ContinueStatement node) {}
    public void push(DmlDeleteStatement node) {}
    public void pop(DmlDeleteStatement node) {}
    public void push(DmlInsertStatement node) {}
    public void pop(DmlInsertStatement node) {}
    public void push(DmlMergeStatement node) {}
    public void pop(DmlMergeStatement node) {}
    public void push(DmlUndeleteStatement node) {}
    public void pop(DmlUndeleteStatement node) {}
    public void push(DmlUpdateStatement node) {}
    public void pop(DmlUpdateStatement node) {}
    public void push(DmlUpsertStatement node) {}
    public void pop(DmlUpsertStatement node) {}
    public void push(DoLoopStatement node) {}
    public void pop(DoLoopStatement node) {}
    public void push(ExpressionStatement node) {}
    public void pop(ExpressionStatement node) {}
    /**
     * ForEachStatement and ForLoopStatement, like DoLoopStatement and WhileLoopStatement, are
     * separate overloads. Code that must see every loop has to override each loop kind's hooks.
     */
    public void push(ForEachStatement node) {}
    public void pop(ForEachStatement node) {}
    public void push(ForLoopStatement node) {}
    public void pop(ForLoopStatement node) {}
    /**
     * A single FieldDeclaration and the FieldDeclarationStatements node have separate hooks. The
     * same is true of VariableDeclaration and VariableDeclarationStatements, so a subclass can act
     * on the grouping node, on each declaration, or on both.
     */
    public void push(FieldDeclaration node) {}
    public void pop(FieldDeclaration node) {}
    public void push(FieldDeclarationStatements node) {}
    public void pop(FieldDeclarationStatements node) {}
    public void push(IfBlockStatement node) {}
    public void pop(IfBlockStatement node) {}
    public void push(IfElseBlockStatement node) {}
    public void pop(IfElseBlockStatement node) {}
    public void push(ReturnStatement node) {}
    public void pop(ReturnStatement node) {}
    public void push(RunAsBlockStatement node) {}
    public void pop(RunAsBlockStatement node) {}
    public void push(ThrowStatement node) {}
    public void pop(ThrowStatement node) {}
    public void push(VariableDeclaration node) {}
    public void pop(VariableDeclaration node) {}
    public void push(VariableDeclarationStatements node) {}
    public void pop(VariableDeclarationStatements node) {}
    public void push(WhileLoopStatement node) {}
    public void pop(WhileLoopStatement node) {}
    /**
     * Hooks for query-related expressions (bind expressions, SOQL and SOSL) and for map literals.
     * NewMapLiteralExpression and MapEntryNode each get their own pair, so a subclass can handle a
     * whole literal and a single entry separately.
     */
    public void push(BindExpressions node) {}
    public void pop(BindExpressions node) {}
    public void push(SoqlExpression node) {}
    public void pop(SoqlExpression node) {}
    public void push(SoslExpression node) {}
    public void pop(SoslExpression node) {}
    public void push(NewMapLiteralExpression node) {}
    public void pop(NewMapLiteralExpression node) {}
    public void push(MapEntryNode node) {}
    public void pop(MapEntryNode node) {}
    /**
     * CatchBlockStatement and TryCatchFinallyBlockStatement are distinct overloads. Overriding the
     * try pair alone leaves catch blocks on the empty defaults.
     */
    public void push(CatchBlockStatement node) {}
    public void pop(CatchBlockStatement node) {}
    public void push(TryCatchFinallyBlockStatement node) {}
    public void pop(TryCatchFinallyBlockStatement node) {}
    /**
     * Member-level hooks for properties, fields, methods and BridgeMethodCreator. Overloads are
     * picked by declared argument type, so a call whose argument is typed as BridgeMethodCreator
     * goes to its own pair below and is not caught by an override of the Method pair.
     */
    public void push(Property node) {}
    public void pop(Property node) {}
    public void push(Field node) {}
    public void pop(Field node) {}
    public void push(Method node) {}
    public void pop(Method node) {}
    public void push(BridgeMethodCreator node) {}
    public void pop(BridgeMethodCreator node) {}
    /**
     * UserClassMethods and UserExceptionMethods take different parameter types despite sharing a
     * parameter name. They are separate overloads, and overriding one does not catch calls for the
     * other.
     */
    public void push(UserClassMethods userClassMethods) {}
    public void pop(UserClassMethods userClassMethods) {}
    public void push(UserExceptionMethods userClassMethods) {}
    public void pop(UserExceptionMethods userClassMethods) {}
    /**
     * ConstructorPreamble pair; like every hook in this class, it ignores its argument.
     */
    public void push(ConstructorPreamble node) {}
    public void pop(ConstructorPreamble node) {}
    /**
     * TypeWhenBlock pair, the last one declared. Supporting another node class means adding a new
     * push and pop overload to this class, so that subclasses have a declaration to override and
     * Scope-typed callers can resolve to it.
     */
    public void push(TypeWhenBlock typeLabelBlock) {}
    public void pop(TypeWhenBlock typeLabelBlock) {}
}
