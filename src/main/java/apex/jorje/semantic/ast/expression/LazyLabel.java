package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.context.Emitter;

import org.objectweb.asm.Label;

/**
 * A label that exists only once a jump asks for it, such as the end of a safe-navigation chain.
 */
public class LazyLabel {
    private Label label;

    public LazyLabel() {
    }

    /** The label, created on the first request. */
    public Label get() {
        if (label == null) {
            label = new Label();
        }
        return label;
    }

    public boolean isPresent() {
        return label != null;
    }

    /** Places the label, if anything jumps to it. */
    public void emit(Emitter emitter) {
        // Call this after every jump has asked for the label. A label first requested after emit
        // is never placed.
        if (label != null) {
            emitter.emit(label);
        }
    }
}
