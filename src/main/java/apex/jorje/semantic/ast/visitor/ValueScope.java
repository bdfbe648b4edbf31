package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.AstNode;

/**
 * A scope holding one value that a visitor sets while it walks a node.
 */
public class ValueScope<V> extends Scope {
    private V value;

    private ValueScope(V value) {
        this.value = value;
    }

    /**
     * Walks the node with the visitor, starting from the initial value, and returns the value the
     * walk left.
     */
    public static <V> V evaluate(AstNode node, AstVisitor<ValueScope<V>> visitor, V initial) {
        ValueScope<V> scope = new ValueScope<>(initial);
        // The visitor may replace the value through setValue during the walk; the result is
        // whatever it last set, or the initial value if it set none.
        node.traverse(visitor, scope);
        return scope.value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
