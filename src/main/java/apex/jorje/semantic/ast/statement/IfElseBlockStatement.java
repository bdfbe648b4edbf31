/*
 * Represents a whole if / else if / else chain, holding one IfBlockStatement per condition in
 * source order and an optional else body. Emission shares one end label across the chain. Each
 * branch jumps there after its body, and its false label falls into the next branch's test. The
 * else body, when present, follows the last test. Validation visits every branch and the else
 * before marking the chain invalid. Reachability and jump queries combine the answers of all the
 * parts.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Label;

import java.util.List;
import java.util.Optional;

/**
 * An if / else if / else chain: one {@link IfBlockStatement} per condition and an optional else.
 */
public class IfElseBlockStatement extends Statement {
    private final List<IfBlockStatement> ifBlocks;
    private final Optional<BlockStatement> elseBlock;
    private final Location loc;

    public IfElseBlockStatement(AstNode definingNode, Stmnt.IfElseBlock stmnt) {
        super(definingNode);
        // The list keeps source order, which is also the order the tests are emitted and run.
        this.ifBlocks = stmnt.ifBlocks.stream()
                .map(ifBlock -> new IfBlockStatement(this, ifBlock))
                .collect(ImmutableList.toImmutableList());
        this.elseBlock = stmnt.elseBlock.map(x ->
                BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(x.stmnt)).build());
        // The location spans the whole parsed statement, not only its first branch.
        this.loc = Locations.from(stmnt);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                ifBlocks.forEach(ifBlock -> ifBlock.traverse(visitor, scope));
                elseBlock.ifPresent(block -> block.traverse(visitor, scope));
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
            // Every branch is validated even after one fails, so all errors in the chain surface
            // in one pass.
            ifBlocks.forEach(ifBlock -> ifBlock.validate(symbols, scope));
            elseBlock.ifPresent(block -> block.validate(symbols, scope));
            if (scope.getErrors().isInvalid(ifBlocks)
                    || elseBlock.isPresent() && scope.getErrors().isInvalid(elseBlock.get())) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        Label end = new Label();
        // For if (a) X else if (b) Y else Z this emits: test a, X, GOTO end, falseA: test b, Y,
        // GOTO end, falseB: Z, end.
        ifBlocks.forEach(ifBlock -> ifBlock.emit(emitter, end));
        elseBlock.ifPresent(block -> block.emit(emitter));
        emitter.emit(end);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * Without an else the chain may fall through; with one, it ends abruptly only when every
     * branch does.
     */
    @Override
    public boolean canCompleteNormally() {
        // Example: if (a) return 1; else return 2; has an else that can't complete and no branch
        // that can, so the result is false. if (a) return; with no else gives true.
        return !elseBlock.isPresent()
                || elseBlock.get().canCompleteNormally()
                || ifBlocks.stream().anyMatch(Statement::canCompleteNormally);
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        // A break in any branch or in the else leaves the loop around the whole chain.
        return ifBlocks.stream().anyMatch(ifBlock -> ifBlock.hasJump(jumpType))
                || elseBlock.isPresent() && elseBlock.get().hasJump(jumpType);
    }
}
