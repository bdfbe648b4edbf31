package apex.jorje.parser.impl;

import apex.jorje.services.exception.InternalException;
import apex.jorje.services.exception.ParseException;

import java.util.List;

/**
 * Something that collects the errors of a parse instead of throwing them: the lexer and the parser.
 */
public interface ErrorLogger {
    /**
     * The lexical or syntax errors found so far, in the order they were found.
     */
    List<ParseException> getParseErrors();

    /**
     * Errors of the parser itself, such as a token it cannot place.
     */
    List<InternalException> getInternalErrors();
}
