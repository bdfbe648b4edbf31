package apex.jorje.semantic.ast.compilation;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * The root node of a code unit, or of an inner type. Each one builds its type before its
 * members, so every member knows its defining type when it is created.
 */
public abstract class Compilation implements AstNode {
    /**
     * The node of a unit that couldn't be parsed into a type: no type, no output, nothing to
     * traverse, validate or emit.
     */
    public static final Compilation INVALID = new Compilation() {
        // This node visits nothing, not even itself, so visitors never see an invalid unit.
        @Override
        public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        }

        @Override
        public void validate(SymbolResolver symbols, ValidationScope scope) {
        }

        @Override
        public void emit(Emitter emitter) {
        }

        @Override
        public TypeInfo getDefiningType() {
            // No type was built, so callers must handle a null defining type.
            return null;
        }

        @Override
        public CompilationOutput getOutput() {
            // Nothing is ever emitted, so there is never any output.
            return null;
        }

        @Override
        public String toString() {
            return "Invalid Compilation";
        }
    };

    /**
     * What emit produced: the class bytes and the outputs of the inner types.
     */
    public abstract CompilationOutput getOutput();
}
