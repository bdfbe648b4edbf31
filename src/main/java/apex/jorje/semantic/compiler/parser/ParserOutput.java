package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.parser.impl.ApexLexer;
import apex.jorje.parser.impl.ApexParser;
import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.services.exception.ParseException;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.NavigableMap;

/**
 * What one parse produced: the tree, the lexical and syntax errors, and the hidden tokens. Outputs
 * are cached and shared between compilations, so the errors are copied when it is made.
 */
public final class ParserOutput {
    private final ApexParser parser;
    private final ApexLexer lexer;
    private final CompilationUnit unit;
    private final List<ParseException> parseErrors;
    private final NavigableMap<Integer, HiddenToken> hiddenTokenMap;

    /**
     * The errors are copied once, here, so errors reported later are not in this output. Guava's
     * builder throws NullPointerException on a null error.
     */
    private ParserOutput(ApexParser parser, ApexLexer lexer, CompilationUnit unit,
            NavigableMap<Integer, HiddenToken> hiddenTokenMap) {
        this.parser = parser;
        this.lexer = lexer;
        this.unit = unit;
        // Lexical errors come first: a bad token is usually what the syntax errors follow from.
        this.parseErrors = ImmutableList.<ParseException>builder()
            .addAll(lexer.getParseErrors())
            .addAll(parser.getParseErrors())
            .build();
        this.hiddenTokenMap = hiddenTokenMap;
    }

    public static ParserOutput createFromAntlr(ApexParser parser, ApexLexer lexer, CompilationUnit unit,
            NavigableMap<Integer, HiddenToken> hiddenTokenMap) {
        return new ParserOutput(parser, lexer, unit, hiddenTokenMap);
    }

    public CompilationUnit getUnit() {
        return unit;
    }

    /**
     * Immutable: changing the list throws UnsupportedOperationException.
     */
    public List<ParseException> getParseErrors() {
        return parseErrors;
    }

    /**
     * This is the map passed in, not a copy, so changes to it show in every output that shares it.
     */
    public NavigableMap<Integer, HiddenToken> getHiddenTokenMap() {
        return hiddenTokenMap;
    }
}
