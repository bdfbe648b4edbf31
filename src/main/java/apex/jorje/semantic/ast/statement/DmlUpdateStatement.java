/*
 * Represents an update of one record or a list of records and compiles it to a call to the shared
 * update runtime method. The constructor wraps the parsed operand as a child node. Traverse and
 * validate push this node on the scope before they reach the operand. Emit pushes the operand's
 * value and then emits the call that takes it.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * The update DML statement on an SObject or a list of SObjects.
 */
public class DmlUpdateStatement extends Statement {
    /**
     * Created once and shared by every update statement. The single OBJECT parameter lets either a
     * single record or a list pass as the operand.
     */
    private static final AsmMethod UPDATE = DmlChecks.method(DmlOperation.UPDATE, TypeInfos.OBJECT);

    private final Expression expression;
    private final Location loc;

    public DmlUpdateStatement(AstNode definingNode, Stmnt.DmlUpdateStmnt stmnt) {
        super(definingNode);
        this.expression = AstNodes.get().create(this, stmnt.expr);
        this.loc = stmnt.loc;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The finally block pops this node even when a visitor throws, which keeps the scope stack
        // balanced. visitEnd runs even if visit skipped the operand.
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                expression.traverse(visitor, scope);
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
            expression.validate(symbols, scope);
            DmlChecks.checkOperand(this, expression, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        expression.emit(emitter);
        emitter.emit(loc, UPDATE);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
