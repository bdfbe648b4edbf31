/*
 * Builds date, time and date-time tokens that are parsed into a Temporal as soon as they are
 * lexed. A lexer calls create with its char stream, shared state and the end index of the scanned
 * literal. create cuts out the literal text and picks the token type from the lexer's lexing mode.
 * The constructor then parses the text with the matching function from TYPE_TO_FORMAT, and
 * getTemporal hands back the result. A parse failure becomes a lexical CustomRecognitionException.
 */
package apex.jorje.parser.impl;

import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.UserError;
import apex.jorje.services.datetimes.DateTimeFormats;

import com.google.common.collect.ImmutableMap;

import java.time.DateTimeException;
import java.time.temporal.Temporal;
import java.util.Map;
import java.util.function.Function;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognizerSharedState;

/**
 * A date or time token that has already been parsed into a {@link Temporal}.
 */
public class DateTimeToken extends CommonToken {

    // token types: 39 date, 168 time, 41 date time
    static final Map<Integer, Function<String, Temporal>> TYPE_TO_FORMAT = ImmutableMap.<Integer, Function<String, Temporal>>builder()
            .put(39, DateTimeFormats::fromDate)
            .put(168, DateTimeFormats::fromTime)
            .put(41, DateTimeFormats::fromDateTime)
            .build();

    private static final long serialVersionUID = 4308356384614685354L;

    private final Temporal temporal;

    private DateTimeToken(CharStream input, int type, RecognizerSharedState state, int tokenEndCharIndex, String tokenInput) {
        // Channel 0 is used, and the start and stop character indexes bound the same span that
        // create extracts as tokenInput.
        super(input, type, 0, state.tokenStartCharIndex, tokenEndCharIndex);

        // The line and column come from where the lexer recorded the token start, because this
        // super constructor does not set them.
        setLine(state.tokenStartLine);
        setCharPositionInLine(state.tokenStartCharPositionInLine);

        // Parsing happens here, so a malformed literal fails while the token is constructed. The
        // map lookup relies on type being one of its three keys, which create ensures.
        this.temporal = TYPE_TO_FORMAT.get(type).apply(tokenInput);
    }

    public static DateTimeToken create(BaseApexLexer lexer, CharStream input, RecognizerSharedState state, int tokenEndCharIndex) throws CustomRecognitionException {
        // ANTLR's CharStream.substring includes both bounds, so tokenEndCharIndex is the last
        // character of the literal.
        String tokenInput = input.substring(state.tokenStartCharIndex, tokenEndCharIndex);

        switch (lexer.lexing) {
            case DATE:
                try {
                    return new DateTimeToken(input, 39, state, tokenEndCharIndex, tokenInput);
                } catch (DateTimeException x) {
                    // Only DateTimeException is turned into a user error, located at the lexer's
                    // current position rather than the token span.
                    throw new CustomRecognitionException(UserError._Lexical(LexicalError._InvalidDate(lexer.createCurrentLoc(), tokenInput)));
                }
            case DATE_TIME:
                try {
                    return new DateTimeToken(input, 41, state, tokenEndCharIndex, tokenInput);
                } catch (DateTimeException x) {
                    throw new CustomRecognitionException(UserError._Lexical(LexicalError._InvalidDateTime(lexer.createCurrentLoc(), tokenInput)));
                }
            case TIME:
                try {
                    return new DateTimeToken(input, 168, state, tokenEndCharIndex, tokenInput);
                } catch (DateTimeException x) {
                    throw new CustomRecognitionException(UserError._Lexical(LexicalError._InvalidTime(lexer.createCurrentLoc(), tokenInput)));
                }
            default:
                // Any other lexing mode is a caller error and is not reported as a recognition
                // exception.
                throw new IllegalArgumentException("Invalid type.");
        }
    }

    Temporal getTemporal() {
        return temporal;
    }
}
