/*
 * Supplies one shared, stateless worker that parses a type or trigger file through the parser's
 * compilationUnit rule, and substitutes an invalid-declaration unit when no tree results.
 */
package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.parser.impl.ApexParser;

import org.antlr.runtime.RecognitionException;

/**
 * Parses a class, interface, enum or trigger file.
 */
final class NamedParser implements ParserWorker {
    private static final NamedParser INSTANCE = new NamedParser();

    private NamedParser() {}

    static ParserWorker get() {
        return INSTANCE;
    }

    @Override
    public CompilationUnit parse(ApexParser parser) {
        CompilationUnit unit = null;
        try {
            unit = parser.compilationUnit();
        } catch (RecognitionException e) {
            parser.reportError(e);
        }
        // This covers both a thrown recognition error and a rule that returned null, so callers
        // never see a null unit from here.
        return unit == null ? CompilationUnit._InvalidDeclUnit() : unit;
    }
}
