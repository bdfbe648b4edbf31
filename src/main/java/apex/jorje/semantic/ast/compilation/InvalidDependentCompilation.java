package apex.jorje.semantic.ast.compilation;

import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Stands for a unit whose source didn't parse but whose name is known: it carries a resolved
 * placeholder type so that the units using it still resolve the name. It has no members, and
 * its unit's parse errors keep it from being emitted.
 */
public class InvalidDependentCompilation extends Compilation {
    private final TypeInfo type;

    public InvalidDependentCompilation(TypeInfo type) {
        this.type = type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Unlike the other nodes, it is not pushed onto the scope, and it has no children to
        // visit.
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    @Override
    public void emit(Emitter emitter) {
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public CompilationOutput getOutput() {
        // Nothing is emitted, so there is never any output.
        return null;
    }
}
