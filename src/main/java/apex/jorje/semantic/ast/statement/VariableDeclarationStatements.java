/*
 * Represents a local declaration statement. It holds the written type and modifiers once and
 * creates one VariableDeclaration for each name the filter accepts. Validation resolves the type
 * before it validates the declarations, because each declaration reads the type back to build its
 * local. Emission emits the declarations one after another in source order.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * A local variable declaration statement, {@code Type a = 1, b;}: the type is resolved once for
 * all its {@link VariableDeclaration}s.
 */
public class VariableDeclarationStatements extends Statement {
    private final TypeRef typeRef;
    private final ModifierGroup modifiers;
    private final List<VariableDeclaration> variableDeclarations;
    private final Location loc;
    /**
     * Not final: it starts unresolved and is replaced when validate resolves typeRef.
     */
    private TypeInfo type;

    public VariableDeclarationStatements(AstNode definingNode, Stmnt.VariableDeclStmnt stmnt) {
        super(definingNode);
        this.typeRef = stmnt.variableDecls.type;
        this.modifiers = ModifierGroup.builder().addModifiers(stmnt.variableDecls.modifiers).build();
        // Must be set before the declarations are created, since each one builds its LocalInfo
        // from getType in its constructor.
        this.type = UnresolvedTypeInfoFactory.get();
        this.variableDeclarations = stmnt.variableDecls.decls.stream()
                .filter(AstNodes.VARIABLE_DECLS_FILTER)
                .map(decl -> new VariableDeclaration(this, decl))
                .collect(ImmutableList.toImmutableList());
        // From the type to the last declared name.
        this.loc = variableDeclarations.isEmpty()
                ? Locations.from(typeRef)
                : Locations.from(Locations.from(typeRef), Iterables.getLast(variableDeclarations).getLoc());
    }

    TypeRef getTypeRef() {
        return typeRef;
    }

    ModifierGroup getModifiers() {
        return modifiers;
    }

    /**
     * The declared type; unresolved until validation, and when it does not resolve.
     */
    TypeInfo getType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                variableDeclarations.forEach(declaration -> declaration.traverse(visitor, scope));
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
            // A null result keeps the unresolved type, and the declarations then build their
            // locals with it.
            TypeInfo resolved = resolveType(symbols, scope, this, typeRef);
            if (resolved != null) {
                type = resolved;
            }
            // Declarations are validated in order, and each adds its local as it goes. For
            // example, in Integer a = 1, b = a; the initializer of b can see a.
            variableDeclarations.forEach(declaration -> declaration.validate(symbols, scope));
            if (scope.getErrors().isInvalid(variableDeclarations)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Emitted in order, so each initializer runs after the stores for the names declared
        // before it.
        variableDeclarations.forEach(declaration -> declaration.emit(emitter));
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
