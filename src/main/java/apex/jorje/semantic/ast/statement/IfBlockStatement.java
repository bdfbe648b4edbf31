/*
 * Models one conditional branch. It builds a StandardCondition from the parsed expression and a
 * BlockStatement body, then runs traversal, validation and bytecode emission over the two.
 * Traversal and validation push this node on the scope and pop it in a finally, so the scope stays
 * balanced even when a child throws. Inside a chain, emission goes through emit(Emitter, Label)
 * with the chain's shared end label; the standalone emit makes its own label. Reachability and
 * jump queries look only at the body.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.IfBlock;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.condition.StandardCondition;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import java.util.Optional;

/**
 * One {@code if (condition) body} branch of an if/else chain; built by its
 * {@link IfElseBlockStatement}.
 */
public class IfBlockStatement extends Statement {
    private final StandardCondition condition;
    private final BlockStatement body;
    private final Location loc;

    IfBlockStatement(AstNode definingNode, IfBlock ifBlock) {
        super(definingNode);
        this.condition = new StandardCondition(this, ifBlock.expr);
        // Optional.ofNullable turns a missing parsed statement into an empty body rather than a
        // null field.
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(ifBlock.stmnt)).build();
        this.loc = ifBlock.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            // When visit returns false the condition and body are skipped, but visitEnd still
            // runs.
            if (visitor.visit(this, scope)) {
                condition.traverse(visitor, scope);
                body.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // Both children are validated before the check below, so errors in the condition and
            // in the body are all reported.
            condition.validate(symbols, scope);
            body.validate(symbols, scope);
            if (scope.getErrors().isInvalid(condition, body)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // On its own the branch has nothing after it, so the false label and the end label fall on
        // the same spot.
        Label end = new Label();
        emit(emitter, end);
        emitter.emit(end);
    }

    /**
     * Emits the branch of a chain: when the condition is false control goes on after the body,
     * else the body runs and jumps to the end of the chain.
     */
    void emit(Emitter emitter, Label end) {
        // This is called before the body is emitted, so the condition's test code comes first; the
        // returned label is placed only after the body's jump.
        Label falseLabel = condition.getFalseLabel(emitter);
        body.emit(emitter);
        // Without this jump a true branch would run its body and then fall into the next branch's
        // test.
        emitter.emitJump(loc, Opcodes.GOTO, end);
        emitter.emit(falseLabel);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        // The condition plays no part: a branch completes normally exactly when its body does.
        return body.canCompleteNormally();
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        return body.hasJump(jumpType);
    }
}
