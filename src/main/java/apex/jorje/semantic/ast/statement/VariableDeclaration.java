/*
 * Represents one name in a local declaration; the type and modifiers come from its parent
 * statement. The LocalInfo is built at construction and built again during validation, after the
 * parent has resolved the type, so the local added to the scope and later emitted carries the
 * resolved type. Emission registers the local and stores in its slot either the converted
 * initializer value or null.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

import java.util.Optional;

/**
 * One declared local, {@code name [= initializer]}: declares the local in the current scope and
 * checks that the initializer can be assigned to the declared type.
 */
public class VariableDeclaration implements AstNode {
    private final VariableDeclarationStatements declarations;
    private final Identifier name;
    private final Optional<Expression> initializer;
    /**
     * Not final: validate replaces it once the parent has resolved the type.
     */
    private LocalInfo localInfo;

    VariableDeclaration(VariableDeclarationStatements declarations, VariableDecl decl) {
        // Must be assigned first, because createLocal, called at the end of the constructor, reads
        // the defining type, the type and the modifiers through it.
        this.declarations = declarations;
        this.name = decl.name;
        this.initializer = decl.expr.map(expr -> AstNodes.get().create(this, expr));
        // The parent sets its type to unresolved before it creates its declarations, so this first
        // LocalInfo carries that unresolved type.
        this.localInfo = createLocal();
    }

    private LocalInfo createLocal() {
        return new LocalInfo(getDefiningType(), name.getValue(), declarations.getType(),
                declarations.getModifiers(), name.getLoc());
    }

    public LocalInfo getLocalInfo() {
        return localInfo;
    }

    public TypeRef getTypeNameUsed() {
        return declarations.getTypeRef();
    }

    public TypeInfo getTypeInfoUsed() {
        return declarations.getType();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                initializer.ifPresent(value -> value.traverse(visitor, scope));
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * The initializer is validated before the local is declared, so it cannot read the variable it
     * initializes. The local is declared even when its type is unknown, so later uses of the name
     * raise no second error.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            initializer.ifPresent(value -> value.validate(symbols, scope));
            // Rebuilt here because the parent resolves its type before validating its
            // declarations; keeping the constructor's copy would declare the local with the
            // unresolved type.
            localInfo = createLocal();
            scope.getErrors().addIfError(this, name.getLoc(), scope.addLocal(localInfo));
            // If the parent statement is already marked invalid, no assignment message is added,
            // so a bad declared type is reported only once.
            if (scope.getErrors().isInvalid(declarations) || !initializer.isPresent()) {
                return;
            }
            Expression value = initializer.get();
            TypeInfo type = declarations.getType();
            // An invalid initializer only marks this node, because canAssign needs a valid value
            // type.
            if (scope.getErrors().isInvalid(value)) {
                scope.getErrors().markInvalid(this);
            } else if (!Distance.get().canAssign(getDefiningType(), value.getType(), type)) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("illegal.assignment", value.getType(), type));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Without an initializer the local starts as null, so every later read finds it set.
        int slot = emitter.getMethodStack().peek().getLocalVariables().add(localInfo);
        if (initializer.isPresent()) {
            initializer.get().emit(emitter);
            // The value is converted from the initializer's type to the declared type before the
            // store.
            TypeConversion.emit(getLoc(), emitter, initializer.get().getType(), declarations.getType());
        } else {
            emitter.emit(getLoc(), Opcodes.ACONST_NULL);
        }
        emitter.emitVar(getLoc(), Opcodes.ASTORE, slot);
    }

    @Override
    public TypeInfo getDefiningType() {
        return declarations.getDefiningType();
    }

    @Override
    public Location getLoc() {
        // The location is the declared name, which also bounds the end of the parent statement's
        // location.
        return name.getLoc();
    }
}
