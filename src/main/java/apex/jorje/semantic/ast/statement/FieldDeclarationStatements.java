package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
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
 * The initialization code of one field declaration, {@code Type a = 1, b;}, which runs in the
 * static or instance initializer of the class. The fields themselves are the member nodes'.
 */
public class FieldDeclarationStatements extends Statement {
    private final TypeRef typeRef;
    private final List<FieldDeclaration> fieldDeclarations;
    private final Location loc;
    /**
     * Starts unresolved and is replaced in validate only when the lookup succeeds. The declarators
     * read it for their assignment check.
     */
    private TypeInfo type;

    public FieldDeclarationStatements(AstNode definingNode, Stmnt.VariableDeclStmnt stmnt) {
        super(definingNode);
        this.typeRef = stmnt.variableDecls.type;
        this.type = UnresolvedTypeInfoFactory.get();
        // Declarators the filter rejects get no node. If none remain, the location covers only the
        // type.
        this.fieldDeclarations = stmnt.variableDecls.decls.stream()
                .filter(AstNodes.VARIABLE_DECLS_FILTER)
                .map(decl -> new FieldDeclaration(this, decl))
                .collect(ImmutableList.toImmutableList());
        // From the type to the last declared name.
        this.loc = fieldDeclarations.isEmpty()
                ? Locations.from(typeRef)
                : Locations.from(Locations.from(typeRef), Iterables.getLast(fieldDeclarations).getLoc());
    }

    TypeRef getTypeRef() {
        return typeRef;
    }

    TypeInfo getType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                fieldDeclarations.forEach(declaration -> declaration.traverse(visitor, scope));
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * An unknown field type is reported once, by the field member; here it only marks the
     * declaration invalid so the initializers are not checked against it.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // The type name is resolved in the context of the defining type.
            TypeInfo resolved = symbols.lookupTypeInfo(getDefiningType(), typeRef);
            if (resolved != null && resolved.isResolved()) {
                type = resolved;
            } else {
                scope.getErrors().markInvalid(this);
            }
            // Runs after type is set or the statement is marked invalid, since each declarator
            // reads both.
            fieldDeclarations.forEach(declaration -> declaration.validate(symbols, scope));
            // Any failing declarator marks the whole statement invalid.
            if (scope.getErrors().isInvalid(fieldDeclarations)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Initializers are stored in source order, first declarator first.
        fieldDeclarations.forEach(declaration -> declaration.emit(emitter));
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
