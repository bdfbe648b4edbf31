package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilerContext;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * The scope of the passes that declare and resolve symbols (symbols, parents, members, post type
 * resolution, references): the compile's symbol resolver and the errors of the unit walked.
 */
public class SymbolScope extends Scope {
    private final SymbolResolver symbols;
    private final Errors errors;

    private SymbolScope(SymbolResolver symbols, Errors errors) {
        this.symbols = symbols;
        this.errors = errors;
    }

    /**
     * The resolver is shared by the whole compile, but the errors belong to one unit, so each unit
     * walked gets its own scope.
     */
    public static SymbolScope create(CompilerContext context, CodeUnit codeUnit) {
        return new SymbolScope(context.getSymbolResolver(), codeUnit.getErrors());
    }

    public SymbolResolver getSymbols() {
        return symbols;
    }

    public Errors getErrors() {
        return errors;
    }
}
