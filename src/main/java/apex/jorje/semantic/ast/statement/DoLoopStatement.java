package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.condition.StandardCondition;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.Optional;

/**
 * A do-while loop: the body runs once before the Boolean condition is first tested.
 */
public class DoLoopStatement extends Statement {
    private final BlockStatement body;
    private final StandardCondition condition;
    private final boolean isConstantTrue;
    private final Location loc;

    public DoLoopStatement(AstNode definingNode, Stmnt.DoLoop stmnt) {
        super(definingNode);
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(stmnt.stmnt)).build();
        this.condition = new StandardCondition(this, stmnt.condition);
        this.isConstantTrue = isConstantTrue(stmnt.condition);
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                body.traverse(visitor, scope);
                condition.traverse(visitor, scope);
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
            body.validate(symbols, scope);
            condition.validate(symbols, scope);
            if (scope.getErrors().isInvalid(body, condition)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        throw new UnsupportedOperationException("DoLoopStatement.emit");
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * The condition is reached when the body completes or continues; the loop ends there unless
     * the condition is the constant true, and always ends on a break.
     */
    @Override
    public boolean canCompleteNormally() {
        boolean reachesCondition = body.canCompleteNormally() || body.hasJump(ContinueStatement.class);
        return reachesCondition && !isConstantTrue || body.hasJump(BreakStatement.class);
    }
}
