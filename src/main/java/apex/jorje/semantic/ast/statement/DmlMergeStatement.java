/*
 * Represents a merge of duplicate records into a master record and compiles it to a call that
 * takes both operands. The two parsed expressions become child nodes. Traverse, validate and emit
 * all handle the master before the duplicates, which matches the order of the call's SOBJECT and
 * OBJECT parameters. Validation requires the master to be a single record and the duplicates to be
 * records, ids or lists of either, and it reports at most one type error.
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
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

/**
 * The merge DML statement: a master record, then the records (or ids) merged into it.
 */
public class DmlMergeStatement extends Statement {
    private static final AsmMethod MERGE = DmlChecks.method(DmlOperation.MERGE, TypeInfos.SOBJECT, TypeInfos.OBJECT);

    private final Expression expression;
    private final Expression mergeExpression;
    private final Location loc;

    public DmlMergeStatement(AstNode definingNode, Stmnt.DmlMergeStmnt stmnt) {
        super(definingNode);
        this.expression = AstNodes.get().create(this, stmnt.expr1);
        this.mergeExpression = AstNodes.get().create(this, stmnt.expr2);
        this.loc = stmnt.loc;
    }

    /**
     * The master record.
     */
    public Expression getExpression() {
        return expression;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                expression.traverse(visitor, scope);
                mergeExpression.traverse(visitor, scope);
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
            mergeExpression.validate(symbols, scope);
            // If either operand has already failed, its type may be unresolved. The statement is
            // then marked invalid with no message of its own, and the type checks are skipped, so
            // one fault never yields two errors.
            if (scope.getErrors().isInvalid(expression, mergeExpression)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo master = expression.getType();
            TypeInfo merged = mergeExpression.getType();
            // A list of records as the master fails here, because only the basic type SOBJECT
            // passes. Because of the else-if, a bad master hides any problem with the duplicates.
            if (master.getBasicType() != BasicType.SOBJECT) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("dml.merge.requires.record", master));
            } else if (!DmlChecks.isSObjectOrList(merged) && !DmlChecks.isIdOrList(merged)) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("dml.merge.invalid.duplicates", merged));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        expression.emit(emitter);
        // Both values stay on the operand stack, with the master below the duplicates, for the
        // MERGE call to consume in parameter order.
        mergeExpression.emit(emitter);
        emitter.emit(loc, MERGE);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
