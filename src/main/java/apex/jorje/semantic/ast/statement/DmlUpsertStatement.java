/*
 * Represents an upsert, optionally matched on a named key field, and compiles it to a call that
 * takes the records and the key field name. Validation checks the operand first. Only when that
 * check passes and a key field is given does it confirm that a concrete record type declares the
 * field. Emission pushes the records and then the field name or null, which matches the call's
 * OBJECT and STRING parameters.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;
import apex.jorje.services.I18nSupport;

import java.util.Optional;

/**
 * The upsert DML statement, optionally keyed on an external id field of the record type.
 */
public class DmlUpsertStatement extends Statement {
    private static final AsmMethod UPSERT = DmlChecks.method(DmlOperation.UPSERT, TypeInfos.OBJECT, TypeInfos.STRING);

    private final Expression expression;
    /**
     * Holds the raw parsed identifier rather than a child node, so traverse never visits it. It is
     * empty when no key field is written.
     */
    private final Optional<FieldIdentifier> fieldIdentifier;
    private final Location loc;

    public DmlUpsertStatement(AstNode definingNode, Stmnt.DmlUpsertStmnt stmnt) {
        super(definingNode);
        this.expression = AstNodes.get().create(this, stmnt.expr);
        this.fieldIdentifier = stmnt.id;
        this.loc = stmnt.loc;
    }

    public Expression getExpression() {
        return expression;
    }

    public Optional<FieldIdentifier> getFieldIdentifier() {
        return fieldIdentifier;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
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
            // A failed operand check returns early, so no key-field error is piled on top of it.
            // Without a key field there is nothing more to check.
            if (!DmlChecks.checkOperand(this, expression, scope) || !fieldIdentifier.isPresent()) {
                return;
            }
            // The key field is looked up on a concrete record type; a generic SObject has no fields.
            TypeInfo entityType = DmlChecks.getEntityType(expression.getType());
            String fieldName = fieldIdentifier.get().field.getValue();
            // For a record type that is not concrete, the field name cannot be checked here and is
            // accepted as written.
            if (SObjectTypeInfoUtil.isConcreteSObject(entityType) && entityType.fields().get(fieldName) == null) {
                scope.getErrors().markInvalid(this);
                // Two marks are made here. The statement becomes invalid, and the error is placed
                // at the field name's own location, so the message points at the key field rather
                // than at the whole statement.
                scope.getErrors().markInvalid(new SemanticException(fieldIdentifier.get().field.getLoc(),
                        I18nSupport.getLabel("dml.upsert.field.not.found", fieldName, entityType)));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The key field travels by name; null upserts on the record id.
        expression.emit(emitter);
        emitter.push(loc, fieldIdentifier.map(identifier -> identifier.field.getValue()).orElse(null));
        emitter.emit(loc, UPSERT);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
