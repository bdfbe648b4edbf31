package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

/**
 * The case nodes of a switch's value when clauses. A literal case is its plain expression; an
 * enum value name is an {@link IdentifierCase}.
 */
public final class WhenCases {
    /**
     * Holds case node types only; never instantiated.
     */
    private WhenCases() {
    }

    /**
     * An enum value named in a when clause, resolved against the enum type switched on.
     */
    public static final class IdentifierCase implements AstNode {
        private final SwitchStatement switchStatement;
        private final Identifier identifier;
        private FieldInfo fieldInfo;

        IdentifierCase(SwitchStatement switchStatement, Identifier identifier) {
            // fieldInfo stays null until validate finds the value.
            this.switchStatement = switchStatement;
            this.identifier = identifier;
        }

        /**
         * The enum constant; null until validated, or when the enum has no such value.
         */
        public FieldInfo getFieldInfo() {
            return fieldInfo;
        }

        /**
         * The enum type switched on; unresolved until validated, or when the switch expression is
         * invalid.
         */
        public TypeInfo getType() {
            TypeInfo type = switchStatement.getSwitchType();
            // Never returns null, so callers need no check.
            return type == null ? UnresolvedTypeInfoFactory.get() : type;
        }

        @Override
        public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
            // A leaf: the answer of visit is not used and the node is not pushed on the scope.
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        }

        @Override
        public void validate(SymbolResolver symbols, ValidationScope scope) {
            TypeInfo type = switchStatement.getSwitchType();
            // No switch type means the switch expression is invalid and carries its own error;
            // this case is marked without another message.
            if (type == null) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // A switch on a non-enum type also ends with a null field, so it gets the same
            // value-not-found error as an unknown name.
            fieldInfo = type.getUnitType() == UnitType.ENUM ? type.fields().get(identifier.getValue()) : null;
            if (fieldInfo == null) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("switch.enum.value.not.found", type, identifier.getValue()));
            }
        }

        @Override
        public void emit(Emitter emitter) {
            // Pushes the enum constant read from its static field; fieldInfo is set only by a
            // validate that found the value.
            emitter.emitField(getLoc(), Opcodes.GETSTATIC, fieldInfo);
        }

        @Override
        public TypeInfo getDefiningType() {
            return switchStatement.getDefiningType();
        }

        @Override
        public Location getLoc() {
            return identifier.getLoc();
        }
    }
}
