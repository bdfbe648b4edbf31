package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.AstNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A scope with a stack of printed values. A visitor marks the stack when it enters a node, its
 * children push their values, and when it leaves the node it takes them back and pushes the node's
 * own value in their place.
 */
public class StackScope extends Scope {
    private final Deque<String> values = new ArrayDeque<>();
    private final Deque<Integer> marks = new ArrayDeque<>();

    private StackScope() {
    }

    /**
     * Walks the node with the visitor and returns the value the walk left on top, or the empty
     * string when it left none.
     */
    public static String evaluate(AstNode node, AstVisitor<StackScope> visitor) {
        StackScope scope = new StackScope();
        node.traverse(visitor, scope);
        // The top of the stack is the walk's final value. An empty stack gives the empty string,
        // never null.
        return scope.values.isEmpty() ? "" : scope.values.peek();
    }

    /** Marks the start of a node's values. */
    public void mark() {
        // This records the stack size, not a value, so each nested mark takes back only its own
        // node's children.
        marks.push(values.size());
    }

    /** Takes the values pushed since the last mark, in the order they were pushed. */
    public List<String> popToMark() {
        // Calling this without a matching mark throws, because the marks deque is empty.
        int mark = marks.pop();
        List<String> popped = new ArrayList<>();
        while (values.size() > mark) {
            // Inserting at index 0 undoes the stack order: children pushed a, b, c come back as
            // [a, b, c].
            popped.add(0, values.pop());
        }
        return popped;
    }

    public void pushValue(String value) {
        values.push(value);
    }
}
