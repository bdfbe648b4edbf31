/*
 * Represents one type-matching branch of a switch. Validation resolves the named type, checks that
 * it can be assigned to the switch's type, declares the bound local and then validates the body.
 * Emission casts the switch value to that type, stores it in the local and emits the body. The
 * type and local fields are set in validate and read by emit, so validation must come first.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

import java.util.Optional;

/**
 * A {@code when Type name { ... }} clause of a switch: matches values of the type and binds them
 * to a local seen only by its body.
 */
public class TypeWhenBlock extends Statement {
    private final SwitchStatement switchStatement;
    private final TypeRef typeRef;
    private final Identifier name;
    private final BlockStatement body;
    private final Location loc;
    /**
     * Not final: it starts unresolved and is replaced only if resolution succeeds.
     */
    private TypeInfo type;
    private LocalInfo local;

    TypeWhenBlock(SwitchStatement switchStatement, WhenBlock.TypeWhen when) {
        super(switchStatement);
        this.switchStatement = switchStatement;
        this.typeRef = when.typeRef;
        this.name = when.name;
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(when.stmnt)).build();
        this.loc = when.loc;
        this.type = UnresolvedTypeInfoFactory.get();
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    /**
     * The matched type; unresolved until validation resolves it.
     */
    public TypeInfo getType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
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
            TypeInfo resolved = resolveType(symbols, scope, this, typeRef);
            TypeInfo switchType = switchStatement.getSwitchType();
            // When resolution fails, type stays unresolved and the mismatch check is skipped. The
            // check is also skipped when the switch type is null.
            if (resolved != null) {
                type = resolved;
                // The when type must be assignable to the switch type. A subtype of the switched
                // type passes; an unrelated type is rejected with a message naming both types.
                if (switchType != null && !Distance.get().canAssign(getDefiningType(), type, switchType)) {
                    scope.getErrors().markInvalid(this,
                            I18nSupport.getLabel("switch.type.when.mismatch", type, switchType));
                }
            }
            // The local is declared even after a mismatch, so the body can still resolve the name.
            // Any error that addLocal returns is reported at the name's location.
            local = new LocalInfo(getDefiningType(), name.getValue(), type, ModifierGroup.builder().build(),
                    name.getLoc());
            scope.getErrors().addIfError(this, name.getLoc(), scope.addLocal(local));
            // The body is validated after the local is added, which is what makes the name visible
            // inside it.
            body.validate(symbols, scope);
            if (scope.getErrors().isInvalid(body)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The switch has tested the value and left it on the stack.
        emitter.emitType(loc, Opcodes.CHECKCAST, type);
        // The cast value is stored in the slot returned when the local is registered with the
        // current method.
        emitter.emitVar(loc, Opcodes.ASTORE, emitter.getMethodStack().peek().getLocalVariables().add(local));
        body.emit(emitter);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        // Completion and jumps depend only on the body; the type test itself belongs to the
        // switch.
        return body.canCompleteNormally();
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        return body.hasJump(jumpType);
    }
}
