/*
 * Decides when it is built whether the owning class gets a compiler-made no-argument constructor.
 * When it does, traverse, validate and emit are passed on to that constructor; otherwise all three
 * do nothing. UserClass reads getDefaultConstructor to add the constructor's MethodInfo to its
 * method table.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Optional;

/**
 * The compiler-made members every class has: the no-argument constructor of a class that
 * declares no constructor.
 */
public class UserClassMethods implements AstNode {
    private final TypeInfo type;
    private final Optional<Method> defaultConstructor;

    UserClassMethods(AstNode owner, boolean needsDefaultConstructor) {
        this.type = owner.getDefiningType();
        // The constructor's visibility follows the class. A global class gets a global constructor
        // and any other class gets a public one.
        this.defaultConstructor = needsDefaultConstructor
            ? Optional.of(Method.createDefaultConstructor(owner, ModifierGroup.builder()
                .addModifiers(type.getModifiers().has(ModifierTypeInfos.GLOBAL) ? ModifierTypeInfos.GLOBAL : ModifierTypeInfos.PUBLIC)
                .build()))
            : Optional.empty();
    }

    public Optional<Method> getDefaultConstructor() {
        return defaultConstructor;
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                // visitEnd runs even when visit returns false.
                defaultConstructor.ifPresent(method -> method.traverse(visitor, scope));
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
            defaultConstructor.ifPresent(method -> method.validate(symbols, scope));
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Unlike traverse and validate, emit pushes no scope.
        defaultConstructor.ifPresent(method -> method.emit(emitter));
    }
}
