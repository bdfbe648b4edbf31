/*
 * Turns an expression subtree into text through a shared StackScope: each visit marks the stack,
 * the children push their texts above that mark, and each visitEnd pops those texts, combines them
 * with what it reads from the node and pushes one string back. When the walk finishes, the root's
 * text is the single value it pushed. Node kinds with no override here go through defaultVisit and
 * never call enter or leave, so they neither mark nor replace anything on the stack.
 */
package apex.jorje.semantic.common;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.expression.ArrayLoadExpression;
import apex.jorje.semantic.ast.expression.ArrayStoreExpression;
import apex.jorje.semantic.ast.expression.AssignmentExpression;
import apex.jorje.semantic.ast.expression.BinaryExpression;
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
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.StackScope;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;


import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Prints an expression tree as Apex-like source text, for {@code Expression.toString()}. Each
 * expression marks the stack when entered; when left, it replaces its children's texts with its
 * own.
 */
public final class PrintVisitor extends AstVisitor<StackScope> {
    /**
     * Holds no state of its own; all working data lives in the StackScope passed in, so this one
     * instance serves every print.
     */
    private static final PrintVisitor INSTANCE = new PrintVisitor();

    private PrintVisitor() {
    }

    public static PrintVisitor get() {
        return INSTANCE;
    }

    @Override
    protected boolean defaultVisit() {
        return true;
    }

    /**
     * Marks where this node's child texts will start and returns true so the children are visited;
     * it must pair with a leave in the matching visitEnd, or the mark stays behind and an outer
     * node pops the wrong span.
     */
    private static boolean enter(StackScope scope) {
        scope.mark();
        return true;
    }

    /**
     * Pops every text pushed since the last mark, index 0 being the first child, and pushes the
     * one combined string; for a + b the list is [a, b] and binary turns it into "a + b".
     */
    private static void leave(StackScope scope, Function<List<String>, String> print) {
        scope.pushValue(print.apply(scope.popToMark()));
    }

    /**
     * An index past the end gives an empty string instead of an exception, so a node with a
     * missing child still prints; a ternary with only two child texts x and y prints "x ? y : ".
     */
    private static String child(List<String> children, int index) {
        return index < children.size() ? children.get(index) : "";
    }

    /**
     * Puts the operator between the first two children with single spaces; the operator's toString
     * supplies the symbol, and any further children are dropped.
     */
    private static String binary(List<String> children, Object op) {
        return child(children, 0) + " " + op + " " + child(children, 1);
    }

    private static String call(String receiver, String name, List<String> arguments) {
        // An empty receiver drops the dot, so an unqualified foo(x, y) and a.foo(x, y) share this
        // path; an empty argument list gives foo().
        return (receiver.isEmpty() ? "" : receiver + ".") + name + "(" + String.join(", ", arguments) + ")";
    }

    private static String dotted(String receiver, String name) {
        // If either side is empty the other is returned without a dot; if both are empty the
        // result is empty.
        return receiver.isEmpty() ? name : name.isEmpty() ? receiver : receiver + "." + name;
    }

    /**
     * Joins identifier values with dots, so [System, debug] becomes System.debug; an empty list
     * gives an empty string.
     */
    private static String names(List<Identifier> names) {
        return names.stream().map(Identifier::getValue).collect(Collectors.joining("."));
    }

    private static String type(TypeRef typeRef) {
        // Type references are printed by the shared printer factory in its standard context, not
        // by this visitor.
        return PrinterUtil.get().getFactory().typeRefPrinter().print(typeRef, PrintContexts.standard());
    }

    private static String literal(LiteralExpression node) {
        // Only string literals are quoted, with single quotes around the raw value; null literals
        // print null, and every other kind prints String.valueOf of its value.
        switch (node.getLiteralType()) {
            case STRING:
                return "'" + node.getLiteral() + "'";
            case NULL:
                return "null";
            default:
                return String.valueOf(node.getLiteral());
        }
    }

    @Override
    public boolean visit(ArrayLoadExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(ArrayLoadExpression node, StackScope scope) {
        // The array expression comes first and the index second, so [list, i] prints list[i].
        leave(scope, c -> child(c, 0) + "[" + child(c, 1) + "]");
    }

    @Override
    public boolean visit(ArrayStoreExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(ArrayStoreExpression node, StackScope scope) {
        // Only the first two children are read, so a store prints exactly like a load.
        leave(scope, c -> child(c, 0) + "[" + child(c, 1) + "]");
    }

    @Override
    public boolean visit(AssignmentExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(AssignmentExpression node, StackScope scope) {
        // The operator comes from the node, so this same code serves every assignment operator.
        leave(scope, c -> binary(c, node.getOp()));
    }

    @Override
    public boolean visit(BinaryExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(BinaryExpression node, StackScope scope) {
        leave(scope, c -> binary(c, node.getOp()));
    }

    @Override
    public boolean visit(BooleanExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(BooleanExpression node, StackScope scope) {
        leave(scope, c -> binary(c, node.getOp()));
    }

    @Override
    public boolean visit(NullCoalescingExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NullCoalescingExpression node, StackScope scope) {
        // The ?? symbol is written here rather than read from the node.
        leave(scope, c -> binary(c, "??"));
    }

    @Override
    public boolean visit(TernaryExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(TernaryExpression node, StackScope scope) {
        // The children are taken as condition, then-value and else-value, in that order.
        leave(scope, c -> child(c, 0) + " ? " + child(c, 1) + " : " + child(c, 2));
    }

    @Override
    public boolean visit(PrefixExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(PrefixExpression node, StackScope scope) {
        // The operator is written straight before the operand with no space; postfix below writes
        // it straight after.
        leave(scope, c -> node.getOp() + child(c, 0));
    }

    @Override
    public boolean visit(PostfixExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(PostfixExpression node, StackScope scope) {
        leave(scope, c -> child(c, 0) + node.getOp());
    }

    @Override
    public boolean visit(NestedExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NestedExpression node, StackScope scope) {
        // Parentheses are put back around the single child text.
        leave(scope, c -> "(" + child(c, 0) + ")");
    }

    @Override
    public boolean visit(NestedStoreExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NestedStoreExpression node, StackScope scope) {
        leave(scope, c -> "(" + child(c, 0) + ")");
    }

    @Override
    public boolean visit(IllegalStoreExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(IllegalStoreExpression node, StackScope scope) {
        // Only the inner expression's text survives; nothing in the output shows that the store is
        // illegal.
        leave(scope, c -> child(c, 0));
    }

    @Override
    public boolean visit(EmptyReferenceExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(EmptyReferenceExpression node, StackScope scope) {
        // Any child texts are popped and discarded, so an empty reference contributes an empty
        // string, which call and dotted then leave out along with its dot.
        leave(scope, c -> "");
    }

    @Override
    public boolean visit(ThisVariableExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(ThisVariableExpression node, StackScope scope) {
        leave(scope, c -> "this");
    }

    @Override
    public boolean visit(SuperVariableExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(SuperVariableExpression node, StackScope scope) {
        leave(scope, c -> "super");
    }

    @Override
    public boolean visit(TriggerVariableExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(TriggerVariableExpression node, StackScope scope) {
        // Prints the Trigger prefix and the variable's name; child texts are discarded.
        leave(scope, c -> "Trigger." + node.getVariable().getValue());
    }

    @Override
    public boolean visit(PackageVersionExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(PackageVersionExpression node, StackScope scope) {
        leave(scope, c -> "Package.Version");
    }

    @Override
    public boolean visit(MethodCallExpression node, StackScope scope) {
        return enter(scope);
    }

    /**
     * The first child is the receiver (empty for an unqualified call), the rest are the arguments.
     */
    @Override
    public void visitEnd(MethodCallExpression node, StackScope scope) {
        // Math.min keeps subList valid when no child text was pushed at all: a size of 0 gives
        // subList(0, 0) and an empty argument list, while [a, x, y] prints a.name(x, y).
        leave(scope, c -> call(child(c, 0), node.getMethodName(), c.subList(Math.min(1, c.size()), c.size())));
    }

    @Override
    public boolean visit(ThisMethodCallExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(ThisMethodCallExpression node, StackScope scope) {
        // A this-call or super-call has no receiver child, so every child text is an argument,
        // printed as this(...) or super(...).
        leave(scope, c -> call("", "this", c));
    }

    @Override
    public boolean visit(SuperMethodCallExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(SuperMethodCallExpression node, StackScope scope) {
        leave(scope, c -> call("", "super", c));
    }

    @Override
    public boolean visit(LiteralExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(LiteralExpression node, StackScope scope) {
        leave(scope, c -> literal(node));
    }

    @Override
    public boolean visit(VariableExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(VariableExpression node, StackScope scope) {
        // The variable's first child, if any, is its qualifier: [a] with name b prints a.b, and
        // with no child it prints just b.
        leave(scope, c -> dotted(child(c, 0), node.getName().getValue()));
    }

    @Override
    public boolean visit(ReferenceExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(ReferenceExpression node, StackScope scope) {
        // The whole dotted name list is appended to the optional qualifier, with the same
        // empty-side rules as a single name.
        leave(scope, c -> dotted(child(c, 0), names(node.getNames())));
    }

    @Override
    public boolean visit(JavaVariableExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(JavaVariableExpression node, StackScope scope) {
        // The name path is printed after a Java: tag; child texts are discarded.
        leave(scope, c -> "Java:" + names(node.getNames()));
    }

    @Override
    public boolean visit(JavaMethodCallExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(JavaMethodCallExpression node, StackScope scope) {
        // Passing an empty receiver makes every child text an argument of the Java:-tagged name.
        leave(scope, c -> call("", "Java:" + names(node.getNames()), c));
    }

    @Override
    public boolean visit(CastExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(CastExpression node, StackScope scope) {
        // The type is printed in parentheses before the operand, separated by one space.
        leave(scope, c -> "(" + type(node.getTypeRef()) + ") " + child(c, 0));
    }

    @Override
    public boolean visit(InstanceOfExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(InstanceOfExpression node, StackScope scope) {
        // The operand comes first, then the type taken from the node's type reference.
        leave(scope, c -> child(c, 0) + " instanceof " + type(node.getTypeRef()));
    }

    @Override
    public boolean visit(ClassRefExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(ClassRefExpression node, StackScope scope) {
        // Prints the type followed by .class; child texts are discarded.
        leave(scope, c -> type(node.getTypeRef()) + ".class");
    }

    @Override
    public boolean visit(NewObjectExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NewObjectExpression node, StackScope scope) {
        // Every child text is a constructor argument, joined in order with commas.
        leave(scope, c -> "new " + type(node.getTypeRef()) + "(" + String.join(", ", c) + ")");
    }

    @Override
    public boolean visit(NewKeyValueObjectExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NewKeyValueObjectExpression node, StackScope scope) {
        leave(scope, c -> {
            // Pairs are built by position: the i-th child text goes with the i-th parameter's
            // name, and a missing child leaves "name = " with nothing after it.
            List<String> pairs = new ArrayList<>();
            for (int i = 0; i < node.getParameters().size(); i++) {
                pairs.add(node.getParameters().get(i).getName().getValue() + " = " + child(c, i));
            }
            return "new " + type(node.getTypeRef()) + "(" + String.join(", ", pairs) + ")";
        });
    }

    @Override
    public boolean visit(NewListInitExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NewListInitExpression node, StackScope scope) {
        // Init forms wrap the joined child texts in parentheses; the literal forms below use
        // braces instead.
        leave(scope, c -> "new " + type(node.getTypeRef()) + "(" + String.join(", ", c) + ")");
    }

    @Override
    public boolean visit(NewSetInitExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NewSetInitExpression node, StackScope scope) {
        leave(scope, c -> "new " + type(node.getTypeRef()) + "(" + String.join(", ", c) + ")");
    }

    @Override
    public boolean visit(NewMapInitExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NewMapInitExpression node, StackScope scope) {
        leave(scope, c -> "new " + type(node.getTypeRef()) + "(" + String.join(", ", c) + ")");
    }

    @Override
    public boolean visit(NewListLiteralExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NewListLiteralExpression node, StackScope scope) {
        // All child texts are joined inside braces, so an empty literal prints as new T{}.
        leave(scope, c -> "new " + type(node.getTypeRef()) + "{" + String.join(", ", c) + "}");
    }

    @Override
    public boolean visit(NewSetLiteralExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NewSetLiteralExpression node, StackScope scope) {
        leave(scope, c -> "new " + type(node.getTypeRef()) + "{" + String.join(", ", c) + "}");
    }

    @Override
    public boolean visit(NewMapLiteralExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(NewMapLiteralExpression node, StackScope scope) {
        leave(scope, c -> "new " + type(node.getTypeRef()) + "{" + String.join(", ", c) + "}");
    }

    @Override
    public boolean visit(MapEntryNode node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(MapEntryNode node, StackScope scope) {
        // Each entry prints as key => value, and the map literal above joins these entries with
        // commas.
        leave(scope, c -> binary(c, "=>"));
    }

    /**
     * A query prints as written; its bind expressions are part of that text.
     */
    @Override
    public boolean visit(SoqlExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(SoqlExpression node, StackScope scope) {
        // Any texts pushed by bind expressions are popped and discarded; the raw query text goes
        // inside square brackets in their place.
        leave(scope, c -> "[" + node.getRawQuery() + "]");
    }

    @Override
    public boolean visit(SoslExpression node, StackScope scope) {
        return enter(scope);
    }

    @Override
    public void visitEnd(SoslExpression node, StackScope scope) {
        // SOSL follows the same rule as SOQL: the raw query in square brackets replaces all child
        // texts.
        leave(scope, c -> "[" + node.getRawQuery() + "]");
    }
}
