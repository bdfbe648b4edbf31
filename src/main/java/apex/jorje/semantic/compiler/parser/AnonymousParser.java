/*
 * Supplies one shared, stateless worker that parses anonymous code through the parser's
 * anonymousUnit rule, and substitutes an invalid-declaration unit when the parse yields no tree.
 */
package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.parser.impl.ApexParser;

import org.antlr.runtime.RecognitionException;

/**
 * Parses anonymous code: statements and member declarations outside any class.
 */
final class AnonymousParser implements ParserWorker {
    private static final AnonymousParser INSTANCE = new AnonymousParser();

    private AnonymousParser() {}

    static ParserWorker get() {
        return INSTANCE;
    }

    @Override
    public CompilationUnit parse(ApexParser parser) {
        CompilationUnit unit = null;
        try {
            unit = parser.anonymousUnit();
        } catch (RecognitionException e) {
            // The failure is handed to the parser's own error reporting instead of propagating,
            // and unit stays null.
            parser.reportError(e);
        }
        return unit == null ? CompilationUnit._InvalidDeclUnit() : unit;
    }
}
