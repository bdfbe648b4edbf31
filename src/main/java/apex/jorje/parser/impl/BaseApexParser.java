package apex.jorje.parser.impl;

import apex.common.base.MoreStrings;
import apex.common.base.WeakStringInterner;
import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.data.soql.QueryOption;
import apex.jorje.data.soql.UpdateStatsOption;
import apex.jorje.services.Version;
import apex.jorje.services.exception.InternalException;
import apex.jorje.services.exception.ParseException;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MismatchedTreeNodeException;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.UnwantedTokenException;

/**
 * Functionality shared between SOQL and Core parsers.
 */
public abstract class BaseApexParser extends Parser implements ErrorLogger {
    /**
     * Entries are lowercase because isValidUsing lowercases the identifier before the lookup.
     */
    private static final Set<String> VALID_AMBIGUOUS_USING = ImmutableSet.of(
            "scope", "lookup"
    );

    private final List<ParseException> syntaxErrorReporter;
    private final List<InternalException> internalErrorReporter;
    private Version version;
    private boolean isNewSoqlParserEnabled;

    /**
     * Matches "scope" or "lookup" in any case. A null identifier or a null value gives false.
     */
    public boolean isValidUsing(Identifier identifier) {
        if (identifier != null && identifier.getValue() != null) {
            String value = identifier.getValue().toLowerCase();
            return VALID_AMBIGUOUS_USING.contains(value);
        }
        return false;
    }

    /**
     * Static and shared by every parser instance. The first constructor call fills it, and all
     * later parsers reuse that table.
     */
    private static String[] PARAPHRASE_TOKEN_NAMES;

    public BaseApexParser(TokenStream tokens, RecognizerSharedState state) {
        super(tokens, state);
        this.syntaxErrorReporter = new ArrayList<>();
        this.internalErrorReporter = new ArrayList<>();
        this.version = Version.CURRENT;
        // The table is built only once, from the token names of the first parser constructed.
        if (PARAPHRASE_TOKEN_NAMES == null) {
            PARAPHRASE_TOKEN_NAMES = createParaphrase();
        }
    }

    /**
     * Copies the token names, replacing the names of operator and punctuation tokens by their symbols.
     */
    private synchronized String[] createParaphrase() {
        String[] tokenNames = getTokenNames();

        // Works on a copy of the same array type, so the array from getTokenNames() keeps its raw
        // names.
        String[] paraphrase = Arrays.copyOf(tokenNames, tokenNames.length, tokenNames.getClass());
        // Indices are token type numbers of the generated grammar and must match its numbering. An
        // index at or past tokenNames.length throws ArrayIndexOutOfBoundsException.
        paraphrase[108] = "<";
        paraphrase[75] = ">";
        paraphrase[110] = "=>";

        paraphrase[14] = "&";
        paraphrase[15] = "|";
        paraphrase[8] = "&=";
        paraphrase[129] = "|=";

        paraphrase[102] = "&&";
        paraphrase[104] = "||";
        paraphrase[103] = "!";

        paraphrase[16] = "^";

        paraphrase[60] = "=";
        paraphrase[54] = "==";
        paraphrase[120] = "!=";
        paraphrase[6] = "<>";
        paraphrase[174] = "===";
        paraphrase[121] = "!==";

        paraphrase[138] = "?";

        paraphrase[32] = ",";
        paraphrase[53] = ".";
        paraphrase[155] = "/";

        paraphrase[106] = "(";
        paraphrase[144] = ")";
        paraphrase[152] = ";";
        paraphrase[31] = ":";
        paraphrase[107] = "[";
        paraphrase[145] = "]";
        paraphrase[96] = "{";
        paraphrase[139] = "}";
        paraphrase[11] = "@";
        paraphrase[167] = "~";

        paraphrase[132] = "+";
        paraphrase[133] = "+=";
        paraphrase[169] = "*";
        paraphrase[170] = "*=";
        paraphrase[49] = "/";
        paraphrase[50] = "/=";
        paraphrase[112] = "-";
        paraphrase[113] = "-=";
        paraphrase[134] = "++";
        paraphrase[114] = "--";
        return paraphrase;
    }

    /**
     * Creates an {@link Identifier} from a given token.
     */
    Identifier getIdentifier(Token token) {
        // A token with null text gives an identifier with "" as its value. Text is interned, so
        // equal identifier texts share one String.
        return Identifiers.newIdentifier(tokenLoc(token), WeakStringInterner.get().intern(MoreObjects.firstNonNull(token.getText(), "")));
    }

    /**
     * Retrieves a token, handling null if a bad rule has created a pair.
     */
    Token getToken(TokenPair<?> pair) {
        // With no pair, the location comes from the next lookahead token, so an error can still be
        // placed.
        return pair == null ? input.LT(1) : pair.token;
    }

    /**
     * Retrieves a value, handling null if a bad rule has created a pair.
     */
    protected <T> T getValue(TokenPair<T> pair) {
        return pair == null ? null : pair.value;
    }

    @Override
    public List<ParseException> getParseErrors() {
        // Returns the live list itself, so errors reported later still show up in it.
        return syntaxErrorReporter;
    }

    @Override
    public List<InternalException> getInternalErrors() {
        return internalErrorReporter;
    }

    /**
     * Creates a {@link Location} from a token.
     */
    Location tokenLoc(Token token) {
        return tokenLoc(token, token);
    }

    /**
     * Creates a {@link Location} from a token.
     */
    Location tokenLoc(Expr expr, Token endToken) {
        // A null expr gives just the end token's span. Otherwise the span runs from the start of
        // expr to the end of endToken.
        return expr == null ? tokenLoc(endToken) : Locations.from(Locations.from(expr), tokenLoc(endToken));
    }

    /**
     * Creates a string from the tokens.
     */
    String toString(Token start, Token stop) {
        // Both bounds are required. The range runs from start to stop, inclusive.
        if (start == null || stop == null) {
            throw new IllegalArgumentException("Start/stop was null.");
        }
        int i = start.getTokenIndex();
        Token t;
        StringBuilder buf = new StringBuilder();
        // Token texts are joined exactly as they are, with no separator added. Copying stops at
        // EOF, so the EOF token's text is never appended.
        for (; i <= stop.getTokenIndex(); i++) {
            t = input.get(i);
            if (t.getType() == Token.EOF) {
                break;
            }

            // string literal tokens get their quotes back
            if (t.getType() == 159) {
                buf.append("'").append(t.getText()).append("'");
            } else {
                buf.append(t.getText());
            }
        }
        return buf.toString();
    }

    /**
     * Creates a {@link Location} token range.
     */
    public Location tokenLoc(Token startToken, Token endToken) {
        int startRow = startToken.getLine();
        // ANTLR positions in a line count from 0, while Location columns count from 1.
        int startColumn = startToken.getCharPositionInLine() + 1;
        int startIndex = getStartIndex(startToken);

        // A CommonToken's stop index is inclusive, so +1 makes the end exclusive. For example,
        // "abc" starting at 10 stops at 12 and ends at 13. A non-CommonToken gives -1 + 1 = 0.
        int endIndex = getEndIndex(endToken) + 1;

        return Locations.loc(startIndex, endIndex, startRow, startColumn);
    }

    /**
     * @return the start index, -1 if non-CommonToken
     */
    private int getStartIndex(Token startToken) {
        // A non-CommonToken does not throw. It records an internal error and returns -1, so
        // parsing goes on.
        if (startToken instanceof CommonToken) {
            CommonToken ct = (CommonToken) startToken;
            return ct.getStartIndex();
        }
        String message = "Non CommonToken " + getTokenName(startToken.getType()) + " with content '"
                + startToken.getText() + "' on channel " + startToken.getChannel();
        this.internalErrorReporter.add(InternalException.create("unrecognized token on hidden channel", message));
        return -1;
    }

    /**
     * @return the stop index, -1 if non-CommonToken
     */
    private int getEndIndex(Token endToken) {
        if (endToken instanceof CommonToken) {
            CommonToken ct = (CommonToken) endToken;
            return ct.getStopIndex();
        }
        String message = "Non CommonToken " + getTokenName(endToken.getType()) + " with content '" + endToken.getText()
                + "' on channel " + endToken.getChannel();
        this.internalErrorReporter.add(InternalException.create("unrecognized token on hidden channel", message));
        return -1;
    }

    private String getTokenName(int tokenType) {
        // EOF is -1 and cannot index the table, so it gets its own name.
        return tokenType == Token.EOF ? "<EOF>" : PARAPHRASE_TOKEN_NAMES[tokenType];
    }

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException exception) {
        // A CustomRecognitionException already carries its UserError, which is reported unchanged.
        if (exception instanceof CustomRecognitionException) {
            CustomRecognitionException ex = (CustomRecognitionException) exception;
            reportUserError(ex.getError(), ex);
        } else {
            // Null token text counts as empty, which gives a zero-length location. The column is
            // made 1-based.
            String text = Strings.nullToEmpty(exception.token.getText());
            Location loc = Locations.loc(getStartIndex(exception.token), getStartIndex(exception.token) + text.length(),
                    exception.line, exception.charPositionInLine + 1);

            // In ANTLR, UnwantedTokenException and MissingTokenException are subclasses of
            // MismatchedTokenException. They must be tested before it, or they would be reported
            // as plain mismatches.
            if (exception instanceof UnwantedTokenException) {
                UnwantedTokenException unwantedTokenException = (UnwantedTokenException) exception;
                String expectedToken = getTokenName(unwantedTokenException.expecting);
                String input = getTokenErrorDisplay(exception.token);
                reportSyntaxError(SyntaxError._UnmatchedSyntax(loc, input, expectedToken), exception);

            } else if (exception instanceof MissingTokenException) {
                MissingTokenException missingTokenException = (MissingTokenException) exception;
                String expectedToken = getTokenName(missingTokenException.expecting);
                String input = getTokenErrorDisplay(exception.token);
                reportSyntaxError(SyntaxError._MissingSyntax(loc, input, expectedToken), exception);

            } else if (exception instanceof MismatchedTokenException) {
                MismatchedTokenException mismatchedTokenException = (MismatchedTokenException) exception;
                String expectedToken = getTokenName(mismatchedTokenException.expecting);
                String input = getTokenErrorDisplay(exception.token);
                reportSyntaxError(SyntaxError._MismatchedSyntax(loc, input, expectedToken), exception);

            } else if (exception instanceof MismatchedTreeNodeException) {
                MismatchedTreeNodeException mismatchedTreeNodeException = (MismatchedTreeNodeException) exception;
                String expectedToken = getTokenName(mismatchedTreeNodeException.expecting);
                String input = String.valueOf(mismatchedTreeNodeException.node);
                reportSyntaxError(SyntaxError._MismatchedSyntax(loc, input, expectedToken), exception);

            } else if (exception instanceof NoViableAltException) {
                String input = getTokenErrorDisplay(exception.token);
                reportSyntaxError(SyntaxError._UnexpectedToken(loc, input), exception);

            } else if (exception instanceof EarlyExitException) {
                String input = getTokenErrorDisplay(exception.token);
                reportSyntaxError(SyntaxError._UnexpectedToken(loc, input), exception);

            } else {
                // For any other exception type, ANTLR's generic message is used, built with the
                // symbol names from the paraphrase table.
                String message = getErrorMessage(exception, PARAPHRASE_TOKEN_NAMES);
                reportSyntaxError(SyntaxError._UnexpectedSyntaxError(loc, message), exception);
            }
        }
    }

    /**
     * Parses the given identifier into its parts (separated by '.')
     *
     * @param identifier initial identifier to parse, may have '.'
     * @return parsed list of identifiers, or null if the identifier or its value is null.
     */
    List<Identifier> parseIdentifier(Identifier identifier) {
        if (identifier == null || identifier.getValue() == null) {
            return null;
        }

        // Empty parts are kept, so "a..b" gives three parts, one of them empty.
        List<String> split = Splitter.on(".").splitToList(identifier.getValue());
        List<Identifier> identifiers = new ArrayList<>(split.size());

        Location bigLoc = identifier.getLoc();
        // Each part's location assumes the parts sit on one line with one character between them.
        // For example, "Foo.bar" starting at index 100, column 5, gives "Foo" at [100,103) column
        // 5 and "bar" at [104,107) column 9.
        for (int i = 0, offset = 0; i < split.size(); i++) {
            String value = split.get(i);
            int length = value.length();
            Location loc = Locations.loc(bigLoc.getStartIndex() + offset, bigLoc.getStartIndex() + offset + length,
                    bigLoc.getLine(), bigLoc.getColumn() + offset);
            identifiers.add(Identifiers.newIdentifier(loc, WeakStringInterner.get().intern(value)));

            // Take the length of the current part and add 1 for the '.'
            offset += length + 1;
        }

        return identifiers;
    }

    /**
     * Returns the given identifier if valid otherwise throws an exception
     *
     * @param identifier initial identifier to parse, may be null
     * @return identifier if valid
     * @throws CustomRecognitionException if identifier is not valid
     */
    Identifier validateSingleIdentifier(Identifier identifier) throws CustomRecognitionException {
        // An identifier with no '.' is returned unchanged, and so is a null identifier or null
        // value. A dotted name is rejected at the identifier's location.
        if (identifier == null || identifier.getValue() == null || identifier.getValue().indexOf('.') <= -1) {
            return identifier;
        }

        throw new CustomRecognitionException(UserError._Syntax(SyntaxError._UnexpectedToken(identifier.getLoc(), "'.'")));
    }

    /**
     * Returns the given identifier if valid otherwise throws an exception
     *
     * @param identifier initial identifier to parse, may be null
     * @return identifier if valid
     * @throws CustomRecognitionException if identifier is not valid
     */
    Identifier validateInheritedIdentifier(Identifier identifier) throws CustomRecognitionException {
        // Only "inherited" (in any case) or null is accepted. Any other value is reported as an
        // unexpected token.
        if (identifier == null || MoreStrings.equalsIgnoreCase(identifier.getValue(), "inherited")) {
            return identifier;
        }
        throw new CustomRecognitionException(UserError._Syntax(SyntaxError._UnexpectedToken(identifier.getLoc(), identifier.getValue())));
    }

    /**
     * A null identifier gives an empty Optional. Otherwise only "user" or "system" (in any case)
     * is accepted.
     */
    Optional<Identifier> validateDmlRunAsIdentifier(Identifier identifier) throws CustomRecognitionException {
        if (identifier != null && !MoreStrings.equalsIgnoreCase(identifier.getValue(), "user") && !MoreStrings.equalsIgnoreCase(identifier.getValue(), "system")) {
            throw new CustomRecognitionException(UserError._Syntax(SyntaxError._UnexpectedToken(identifier.getLoc(), identifier.getValue())));
        } else {
            return Optional.ofNullable(identifier);
        }
    }

    /**
     * Parses the given identifier into its parts and returns a {@link FieldIdentifier}.
     */
    FieldIdentifier parseFieldIdentifier(Identifier identifier) {
        // Builds a chain where each part has the previous part as its parent. For "a.b.c", the
        // result is c, whose parent is b, whose parent is a.
        List<Identifier> identifiers = parseIdentifier(identifier);
        if (identifiers == null || identifiers.isEmpty()) {
            return null;
        }

        FieldIdentifier field = null;
        for (int i = 0; i < identifiers.size(); i++) {
            field = FieldIdentifier._FieldIdentifier(Optional.ofNullable(field), identifiers.get(i));
        }
        return field;
    }

    /**
     * Tries to parse the value of the token as an integer.
     */
    Integer parseInteger(Token t) throws CustomRecognitionException {
        // Malformed text and values outside the int range both surface as an illegal integer
        // literal at the token's location.
        try {
            return parseInteger(t.getText());
        } catch (NumberFormatException x) {
            throw new CustomRecognitionException(UserError._Syntax(SyntaxError._IllegalIntegerLiteral(tokenLoc(t))));
        }
    }

    /**
     * Tries to parse the value of the token as an integer.
     */
    public static Integer parseInteger(String stringValue) {
        return Integer.valueOf(stringValue);
    }

    /**
     * Tries to parse the value of the token as a long.
     */
    Long parseLong(Token t) throws CustomRecognitionException {
        try {
            return parseLong(t.getText());
        } catch (NumberFormatException x) {
            throw new CustomRecognitionException(UserError._Syntax(SyntaxError._IllegalLongLiteral(tokenLoc(t))));
        }
    }

    /**
     * Tries to parse the value of the token as a long.
     */
    public static Long parseLong(String stringValue) {
        // The last character of the literal is dropped before parsing, so "123L" parses as 123.
        // The text must not be empty, or substring throws StringIndexOutOfBoundsException rather
        // than NumberFormatException.
        return Long.valueOf(stringValue.substring(0, stringValue.length() - 1));
    }

    /**
     * Tries to parse the value of the token as a double.
     */
    Double parseDouble(Token t) throws CustomRecognitionException {
        try {
            return parseDouble(t.getText());
        } catch (NumberFormatException x) {
            throw new CustomRecognitionException(UserError._Syntax(SyntaxError._IllegalDoubleLiteral(tokenLoc(t))));
        }
    }

    /**
     * Tries to parse the value of the token as a double.
     */
    public static Double parseDouble(String stringValue) {
        // As with longs, the final suffix character is dropped before parsing.
        return Double.valueOf(stringValue.substring(0, stringValue.length() - 1));
    }

    /**
     * The go/no-go for BigDecimal in field types, and therefore in literal.
     */
    Expr.LiteralExpr createDecimal(Token t) throws RecognitionException {
        try {
            // The parser's version decides whether the literal becomes a DECIMAL or a DOUBLE.
            return createDecimal(getVersion(), tokenLoc(t), t.getText());
        } catch (NumberFormatException x) {
            throw new CustomRecognitionException(UserError._Syntax(SyntaxError._IllegalDecimalLiteral(tokenLoc(t))));
        }
    }

    /**
     * The go/no-go for BigDecimal in field types, and therefore in literal.
     *
     * @throws NumberFormatException if the string does not contain a parsable number, or, from {@link Version#V162}
     *                               on, is longer than the limit for {@link BigDecimal} literals.
     */
    public static Expr.LiteralExpr createDecimal(Version version, Location location, String stringValue) throws NumberFormatException {
        // From V162 on, the literal is an exact BigDecimal and is subject to the 50-character
        // limit. Before that, it is parsed as a Double with no length check.
        assert version != null;
        return version.isGreaterThanOrEqual(Version.V162)
                ? new Expr.LiteralExpr(location, LiteralType.DECIMAL, parseDecimal(stringValue))
                : new Expr.LiteralExpr(location, LiteralType.DOUBLE, Double.valueOf(stringValue));
    }

    /**
     * Tries to parse the value of the token into a BigDecimal.
     */
    BigDecimal parseDecimal(Token t) throws CustomRecognitionException {
        try {
            return parseDecimal(t.getText());
        } catch (NumberFormatException x) {
            throw new CustomRecognitionException(UserError._Syntax(SyntaxError._IllegalDecimalLiteral(tokenLoc(t))));
        }
    }

    /**
     * Parses the given string into a {@link BigDecimal}.
     *
     * @throws NumberFormatException if the string does not contain a parsable number, or its size exceeds the
     *                               limit for {@link BigDecimal} literals.
     */
    static BigDecimal parseDecimal(String stringValue) throws NumberFormatException {
        // Decimal literals are limited to 50 characters
        if (stringValue.length() > 50) {
            throw new NumberFormatException();
        }
        // BigDecimal keeps the scale as written, so "1.50" and "1.5" are different values. The
        // 50-character limit counts sign, point and exponent characters too.
        return new BigDecimal(stringValue);
    }

    /**
     * Resolves a java or apex type. Java types must not have type arguments.
     */
    TypeRef parseType(List<Identifier> names, List<TypeRef> typeArguments, boolean isJavaRef) throws CustomRecognitionException {
        // Type arguments on a Java reference are reported as an unexpected '<' spanning the names.
        if (isJavaRef) {
            if (typeArguments.isEmpty()) {
                return TypeRefs.newJavaTypeRef(names);
            } else {
                throw new CustomRecognitionException(UserError._Syntax(SyntaxError._UnexpectedToken(Locations.from(names), "'<'")));
            }
        } else {
            return TypeRefs.newClassTypeRef(names, typeArguments);
        }
    }

    /**
     * Parses the update stats option.
     */
    UpdateStatsOption parseUpdateStatsOption(Identifier name) throws CustomRecognitionException {
        // Matches in any case. Any other name is reported, quoted, as an unexpected token.
        if (MoreStrings.equalsIgnoreCase("viewstat", name.getValue())) {
            return UpdateStatsOption._UpdateViewStat(name.getLoc());

        } else if (MoreStrings.equalsIgnoreCase("tracking", name.getValue())) {
            return UpdateStatsOption._UpdateTracking(name.getLoc());

        } else {
            throw new CustomRecognitionException(UserError._Syntax(SyntaxError._UnexpectedToken(name.getLoc(), "'" + name.getValue() + "'")));
        }
    }

    /**
     * Parses the include deleted clause.
     */
    QueryOption parseIncludeDeleted(Identifier all, Identifier rows) throws CustomRecognitionException {
        // Both words must match in any case. The option's location spans from the first word
        // through the second.
        if (MoreStrings.equalsIgnoreCase("all", all.getValue())) {
            if (MoreStrings.equalsIgnoreCase("rows", rows.getValue())) {
                return QueryOption._IncludeDeleted(Locations.from(all.getLoc(), rows.getLoc()));
            } else {
                UserError error = UserError._Syntax(SyntaxError._UnexpectedToken(rows.getLoc(), "'" + rows.getValue() + "'"));
                throw new CustomRecognitionException(error);
            }
        } else {
            UserError error = UserError._Syntax(SyntaxError._UnexpectedToken(all.getLoc(), "'" + all.getValue() + "'"));
            throw new CustomRecognitionException(error);
        }
    }

    /**
     * Errors are collected rather than thrown, so one parse can report several.
     */
    private void reportUserError(UserError error, RecognitionException cause) {
        this.syntaxErrorReporter.add(ParseException.create(error, cause));
    }

    private void reportSyntaxError(SyntaxError error, RecognitionException cause) {
        reportUserError(UserError._Syntax(error), cause);
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Defaults to Version.CURRENT. The version changes how decimal literals are typed.
     */
    public void setVersion(Version version) {
        this.version = version;
    }

    public boolean isNewSoqlParserEnabled() {
        return isNewSoqlParserEnabled;
    }

    public void setNewSoqlParserEnabled(boolean newSoqlParserEnabled) {
        isNewSoqlParserEnabled = newSoqlParserEnabled;
    }

    /**
     * Keeps the token that a rule's value came from, so callers can still build locations for that
     * value.
     */
    protected static class TokenPair<T> {
        public final Token token;
        public final T value;

        public TokenPair(Token token, T value) {
            this.token = token;
            this.value = value;
        }
    }

    static <T> TokenPair<T> tokenPair(Token token, T value) {
        return new TokenPair<>(token, value);
    }
}
