package apex.jorje.parser.impl;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.UserError;
import apex.jorje.services.exception.InternalException;
import apex.jorje.services.exception.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedNotSetException;
import org.antlr.runtime.MismatchedRangeException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

/**
 * The superclass of the generated lexer: lexical errors are collected as {@link ParseException}s
 * rather than printed, and date and time literals are emitted as {@link DateTimeToken}s.
 */
public abstract class BaseApexLexer extends Lexer implements ErrorLogger, TokenSourceDecorator {
    /**
     * What kind of literal is being lexed; {@link DateTimeToken} reads it to pick the token type.
     */
    enum Lexing {
        DEFAULT,
        DATE,
        DATE_TIME,
        TIME
    }

    /**
     * The token factory reads this while a temporal literal is emitted. It stays DEFAULT at every
     * other time.
     */
    Lexing lexing = Lexing.DEFAULT;

    private final List<ParseException> parseErrors = new ArrayList<>();

    protected BaseApexLexer() {}

    protected BaseApexLexer(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

    /**
     * The span of the token being lexed, up to the current character.
     */
    Location createCurrentLoc() {
        // The end is the index of the next character, so it is exclusive. ANTLR columns are
        // 0-based, hence the +1: a token starting at index 10, column 4, with the lexer at 14,
        // gives 10..14, column 5.
        return Locations.loc(state.tokenStartCharIndex, getCharIndex(), state.tokenStartLine,
                state.tokenStartCharPositionInLine + 1);
    }

    /**
     * Emits the date, date-time or time literal just matched. An invalid value is reported, and the
     * token is then emitted as a plain token of the rule's type.
     */
    void emitTemporal(Lexing mode) {
        lexing = mode;
        try {
            // getCharIndex() - 1 is the last character of the literal, the inclusive stop index
            // ANTLR tokens carry.
            emit(DateTimeToken.create(this, input, state, getCharIndex() - 1));
        } catch (CustomRecognitionException e) {
            // reportError hands the exception to displayRecognitionError, which records its
            // UserError unchanged.
            reportError(e);
        } finally {
            // Reset in finally, so a failed literal cannot make later tokens be typed as dates or
            // times.
            lexing = Lexing.DEFAULT;
        }
    }

    /**
     * Skips the rest of a block comment, whose start has been matched.
     */
    void blockComment() {
        while (input.LA(1) != CharStream.EOF && !(input.LA(1) == '*' && input.LA(2) == '/')) {
            input.consume();
        }
        if (input.LA(1) == CharStream.EOF) {
            // At end of input the location runs from the comment start to the end of the source.
            report(LexicalError._UnterminatedComment(createCurrentLoc()));
        } else {
            input.consume();
            input.consume();
        }
    }

    void report(LexicalError error) {
        // Errors the lexer finds itself have no RecognitionException to attach as the cause.
        parseErrors.add(ParseException.create(UserError._Lexical(error), null));
    }

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        if (e instanceof CustomRecognitionException) {
            parseErrors.add(ParseException.create(((CustomRecognitionException) e).getError(), e));
            return;
        }
        // A one-character span at the failing index, with a 1-based column as in createCurrentLoc.
        Location loc = Locations.loc(e.index, e.index + 1, e.line, e.charPositionInLine + 1);
        String symbol = getCharErrorDisplay(e.c);
        LexicalError error;
        if (e instanceof NoViableAltException) {
            // Characters 0 to 31 are reported as control characters. Anything else, including EOF
            // (-1), is an unrecognized symbol.
            error = e.c >= 0 && e.c < ' '
                    ? LexicalError._InvalidControlChar(loc, symbol)
                    : LexicalError._UnrecognizedSymbol(loc, symbol);
        } else if (e instanceof MismatchedNotSetException) {
            error = LexicalError._SymbolInUnexpectedSet(loc, symbol);
        } else if (e instanceof MismatchedSetException) {
            error = LexicalError._SymbolNotInExpectedSet(loc, symbol);
        } else if (e instanceof MismatchedRangeException) {
            MismatchedRangeException range = (MismatchedRangeException) e;
            error = LexicalError._SymbolNotInRange(loc, symbol, getCharErrorDisplay(range.a),
                    getCharErrorDisplay(range.b));
        } else if (e instanceof MismatchedTokenException) {
            error = LexicalError._UnexpectedSymbol(loc, symbol,
                    getCharErrorDisplay(((MismatchedTokenException) e).expecting));
        } else {
            // Other exception kinds fall back to ANTLR's own message.
            error = LexicalError._UnexpectedLexicalError(loc, getErrorMessage(e, tokenNames));
        }
        parseErrors.add(ParseException.create(UserError._Lexical(error), e));
    }

    @Override
    public List<ParseException> getParseErrors() {
        // Returns the live list, so callers see errors added after the call.
        return parseErrors;
    }

    @Override
    public List<InternalException> getInternalErrors() {
        // The lexer never records internal errors.
        return Collections.emptyList();
    }

    /**
     * The plain lexer collects no comments.
     */
    @Override
    public NavigableMap<Integer, HiddenToken> getHiddenTokenMap() {
        return Collections.emptyNavigableMap();
    }
}
