/*
 * Builds an SObject and sets named fields on it. The constructor turns each parsed name/value pair
 * into a NameValueParameter in source order; validation checks every value, resolves the written
 * type, requires it to be an SObject, then has each pair look up its field and check its value,
 * which stores the field on the pair. Emit relies on those stored fields, so it works only after
 * validation succeeded, and sets each field through the SObject put call on the new object.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.ObjectEmitMethods;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * {@code new Account(Name = 'x', Phone = p)}: an SObject with the named fields set; each name must
 * be a field of the SObject type and each value must fit it.
 */
public class NewKeyValueObjectExpression extends Expression {

    private final Location loc;
    private final TypeRef typeRef;
    /**
     * Immutable and in source order; field values are set in this order when emitted.
     */
    private final List<NameValueParameter> parameters;

    public NewKeyValueObjectExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewKeyValue creator) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = creator.type;
        ImmutableList.Builder<NameValueParameter> builder = ImmutableList.builder();
        for (apex.jorje.data.ast.NameValueParameter keyValue : creator.keyValues) {
            builder.add(new NameValueParameter(keyValue.name, AstNodes.get().create(this, keyValue.value)));
        }
        this.parameters = builder.build();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                for (NameValueParameter parameter : parameters) {
                    parameter.expression.traverse(visitor, scope);
                }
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
            boolean valuesValid = true;
            for (NameValueParameter parameter : parameters) {
                parameter.expression.validate(symbols, scope);
                // The &= keeps the loop going after a failure, so every value is validated and
                // reports its own errors.
                valuesValid &= !scope.getErrors().isInvalid(parameter.expression);
            }
            TypeInfo type = ExpressionChecks.resolveType(this, typeRef, symbols, scope);
            // The type is resolved even when a value failed, so an unknown type is reported as
            // well.
            if (type == null || !valuesValid) {
                scope.getErrors().markInvalid(this);
                return;
            }
            if (type.getBasicType() != BasicType.SOBJECT) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("new.key.value.requires.sobject", type));
                return;
            }
            boolean valid = true;
            for (NameValueParameter parameter : parameters) {
                // resolve runs for every pair even after one fails, since &= does not
                // short-circuit, so each unknown field or bad value is reported; the type is set
                // only if all pairs resolved.
                valid &= parameter.resolve(type, scope);
            }
            if (valid) {
                setType(type);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        emitter.emitType(loc, Opcodes.NEW, getType());
        emitter.emit(loc, Opcodes.DUP);
        // After the constructor call the stack holds the object once, [obj].
        emitter.emit(loc, ObjectEmitMethods.constructor(getType()));
        for (NameValueParameter parameter : parameters) {
            // Per field: [obj] becomes [obj, obj, name, value], the put consumes three values and
            // leaves a result that the POP drops, back to [obj]; for Name = 'x' the converted 'x'
            // is put under the Name field's bytecode name.
            emitter.emit(loc, Opcodes.DUP);
            emitter.push(loc, parameter.field.getBytecodeName());
            parameter.expression.emit(emitter);
            TypeConversion.emit(loc, emitter, parameter.expression.getType(), parameter.field.getType());
            emitter.emit(loc, VariableExpression.SOBJECT_PUT);
            emitter.emit(loc, Opcodes.POP);
        }
        // A new object used as a statement of its own leaves its reference unused, so it is
        // dropped.
        if (isTopLevel()) {
            emitter.emit(loc, Opcodes.POP);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    /** The name = value pairs, in source order. */
    public List<NameValueParameter> getParameters() {
        return parameters;
    }

    /**
     * One {@code Name = value} pair; its field is known once validation resolves it.
     */
    public final class NameValueParameter {
        /**
         * The name as written, with its location, which the error for an unknown field points at.
         */
        private final Identifier name;
        private final Expression expression;
        /**
         * Set by resolve only when the lookup yields an SObject field, even if the value then
         * fails the assignability check.
         */
        private SObjectFieldInfo field;

        NameValueParameter(Identifier name, Expression expression) {
            this.name = name;
            this.expression = expression;
        }

        /** Finds the field on the SObject type and checks the value against it. */
        private boolean resolve(TypeInfo type, ValidationScope scope) {
            FieldInfo found = VariableExpression.lookupField(type, name.getValue());
            if (!(found instanceof SObjectFieldInfo)) {
                // A lookup that finds nothing, or finds a field that is not an SObject field, is
                // reported on the outer expression at the name's location.
                ExpressionChecks.markInvalid(NewKeyValueObjectExpression.this, name.getLoc(), scope,
                        I18nSupport.getLabel("field.does.not.exist", name.getValue(), type));
                return false;
            }
            field = (SObjectFieldInfo) found;
            return ExpressionChecks.checkAssignable(NewKeyValueObjectExpression.this, expression, field.getType(), scope);
        }

        public Identifier getName() {
            return name;
        }

        public Expression getExpression() {
            return expression;
        }

        /** The field the name denotes; null until validation resolves it. */
        public SObjectFieldInfo getSObjectField() {
            return field;
        }
    }
}
