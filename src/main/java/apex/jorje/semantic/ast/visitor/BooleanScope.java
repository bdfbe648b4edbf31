package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.AstNode;

/**
 * A scope holding one boolean that a visitor sets while it walks a node.
 */
public class BooleanScope extends Scope {
    private boolean value;

    private BooleanScope(boolean value) {
        this.value = value;
    }

    /**
     * Walks the node with the visitor, starting from the initial value, and returns the value the
     * walk left.
     */
    public static boolean evaluate(AstNode node, AstVisitor<BooleanScope> visitor, boolean initial) {
        BooleanScope scope = new BooleanScope(initial);
        node.traverse(visitor, scope);
        return scope.value;
    }

    /**
     * This overwrites rather than combines, so the last node to set the value decides what
     * evaluate returns.
     */
    public void setValue(boolean value) {
        this.value = value;
    }
}
