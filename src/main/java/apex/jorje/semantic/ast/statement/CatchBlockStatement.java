/*
 * Models one catch clause. Construction gives the exception variable an unresolved type.
 * Validation resolves the written type, checks that it is an exception, rebuilds the variable with
 * the resolved type, adds it to the current scope, and validates the body. Emission stores the
 * caught exception into a new local slot and then emits the body. Because validation replaces the
 * variable, emission must come after validation to use the resolved type.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.CatchBlock;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

import java.util.Optional;

/**
 * One {@code catch (Type name) body} clause. Its scope holds the exception variable, which the
 * body sees and nothing else does.
 */
public class CatchBlockStatement extends Statement {
    private final TypeRef typeRef;
    private final Identifier variableName;
    private final BlockStatement body;
    private final Location loc;
    /**
     * This field is not final because validate replaces it once the written type resolves.
     */
    private LocalInfo variable;

    CatchBlockStatement(AstNode definingNode, CatchBlock catchBlock) {
        super(definingNode);
        this.typeRef = catchBlock.type;
        this.variableName = catchBlock.variableName;
        // A missing body gives an empty block, whose defining node is this clause.
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(Optional.ofNullable(catchBlock.stmnt)).build();
        this.loc = catchBlock.loc;
        // This placeholder with an unresolved type means getVariable has a variable to return even
        // before validation.
        this.variable = createVariable(UnresolvedTypeInfoFactory.get());
    }

    private LocalInfo createVariable(TypeInfo type) {
        return new LocalInfo(getDefiningType(), variableName.getValue(), type, ModifierGroup.builder().build(),
                variableName.getLoc());
    }

    /**
     * The exception variable; its type stays unresolved until validation resolves the written type.
     */
    public LocalInfo getVariable() {
        return variable;
    }

    public TypeRef getTypeRef() {
        return typeRef;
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
            // When resolveType yields null, the exception check and the rebuild below are both
            // skipped, and the variable keeps its unresolved type.
            TypeInfo type = resolveType(symbols, scope, this, typeRef);
            // A type that resolves but is not an exception marks the clause invalid, yet the
            // variable is still rebuilt with that type.
            if (type != null && !ExceptionTypeInfoUtil.isException(type)) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("catch.requires.exception", type));
            }
            // Declared even when the type is unknown, so uses of the name raise no second error.
            if (type != null) {
                variable = createVariable(type);
            }
            // The variable is added while this clause is pushed, so it lives in the clause's scope
            // and the body sees it. Any error from addLocal is reported at the location of the
            // variable name.
            scope.getErrors().addIfError(this, variableName.getLoc(), scope.addLocal(variable));
            body.validate(symbols, scope);
            // An invalid body also marks the clause invalid, just as a block is marked invalid
            // when its statements are.
            if (scope.getErrors().isInvalid(body)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The handler starts with the caught exception on the stack.
        int slot = emitter.getMethodStack().peek().getLocalVariables().add(variable);
        // Each emitted catch adds a new local slot for its variable, and this store moves the
        // exception off the stack into that slot before the body runs.
        emitter.emitVar(loc, Opcodes.ASTORE, slot);
        body.emit(emitter);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        // The clause completes normally exactly when its body does.
        return body.canCompleteNormally();
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        // A jump counts only if it is inside the body, since the clause adds no jumps of its own.
        return body.hasJump(jumpType);
    }
}
