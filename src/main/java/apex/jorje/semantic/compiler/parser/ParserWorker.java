package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.parser.impl.ApexParser;

/**
 * Chooses the grammar's entry rule for a kind of source.
 */
interface ParserWorker {
    /**
     * Parses the whole input; errors are collected by the parser, never thrown.
     */
    CompilationUnit parse(ApexParser parser);
}
