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

/**
 * A while loop: a Boolean condition tested before each pass of the body.
 */
public class WhileLoopStatement extends Statement {
    private final StandardCondition condition;
    private final BlockStatement body;
    private final boolean isConstantTrue;
    private final Location loc;

    public WhileLoopStatement(AstNode definingNode, Stmnt.WhileLoop stmnt) {
        super(definingNode);
        this.condition = new StandardCondition(this, stmnt.condition);
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(stmnt.stmnt).build();
        this.isConstantTrue = isConstantTrue(stmnt.condition);
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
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
        throw new UnsupportedOperationException("WhileLoopStatement.emit");
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        return !isConstantTrue || body.hasJump(BreakStatement.class);
    }
}
