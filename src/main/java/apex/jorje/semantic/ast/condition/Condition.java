package apex.jorje.semantic.ast.condition;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;

import org.objectweb.asm.Label;

/**
 * A test that decides a branch: an if, a loop or a ternary condition.
 */
public interface Condition extends AstNode {

    /**
     * Emits the test and returns a new label that is jumped to when it is false; the code emitted
     * next is the true path.
     */
    Label getFalseLabel(Emitter emitter);
}
