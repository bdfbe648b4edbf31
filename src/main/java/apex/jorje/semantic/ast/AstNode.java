package apex.jorje.semantic.ast;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A node of the semantic tree: it is traversed by visitors, validated against the symbols and
 * emitted as bytecode.
 */
public interface AstNode {

    <T extends Scope> void traverse(AstVisitor<T> visitor, T scope);

    /**
     * Resolves and checks this node. The scope holds the enclosing nodes, pushed and popped around
     * children.
     */
    void validate(SymbolResolver symbols, ValidationScope scope);

    /**
     * Writes this node's bytecode through the emitter.
     */
    void emit(Emitter emitter);

    /** The type whose source holds this node. */
    TypeInfo getDefiningType();

    /** The node's place in the source; {@link Locations#NONE} for generated nodes. */
    default Location getLoc() {
        return Locations.NONE;
    }
}
