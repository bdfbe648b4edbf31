/*
 * Turns a parser UserError into a CompilationException. The constructor derives the location from
 * the error and builds the message by matching the error against MESSAGE. MESSAGE sends lexical
 * errors to LEXICAL_MESSAGE and syntax errors to SYNTAX_MESSAGE. Each case picks a label key and
 * passes the error's fields, in order, as the {0}, {1}… arguments that I18nSupport.getLabel fills
 * in. Instances are built only through create.
 */
package apex.jorje.services.exception;

import apex.jorje.data.Locations;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;
import apex.jorje.services.I18nSupport;

import org.antlr.runtime.RecognitionException;

/**
 * A lexical or syntax error, located where the error is and worded from its label. The
 * recognition exception behind it is kept as the cause but takes no part in equality.
 */
public class ParseException extends CompilationException {
    private ParseException(UserError userError, RecognitionException cause) {
        // The message match runs inside the super call and reads only the static match blocks,
        // which class initialization sets up before create can run. Because getLabel throws for an
        // unknown key, a missing label fails here, when the exception is built.
        super(Locations.from(userError), userError.match(MESSAGE), cause);
    }

    public static ParseException create(UserError error, RecognitionException cause) {
        return new ParseException(error, cause);
    }

    /**
     * Argument order decides which field lands in each placeholder: the first argument fills {0},
     * the next {1}.
     */
    private static final LexicalError.MatchBlock<String> LEXICAL_MESSAGE = new LexicalError.MatchBlock<String>() {
        @Override
        public String _case(LexicalError.UnexpectedLexicalError x) {
            return I18nSupport.getLabel("lexical.unexpected.error", x.message);
        }

        @Override
        public String _case(LexicalError.UnrecognizedSymbol x) {
            return I18nSupport.getLabel("lexical.unrecognized.symbol", x.symbol);
        }

        @Override
        public String _case(LexicalError.UnexpectedSymbol x) {
            // Actual fills {0} and expected fills {1}.
            return I18nSupport.getLabel("lexical.unexpected.symbol", x.actual, x.expected);
        }

        @Override
        public String _case(LexicalError.SymbolNotInExpectedSet x) {
            return I18nSupport.getLabel("lexical.symbol.not.in.expected.set", x.actual);
        }

        @Override
        public String _case(LexicalError.SymbolInUnexpectedSet x) {
            return I18nSupport.getLabel("lexical.symbol.in.unexpected.set", x.actual);
        }

        @Override
        public String _case(LexicalError.SymbolNotInRange x) {
            // Three arguments: actual as {0}, low as {1}, high as {2}.
            return I18nSupport.getLabel("lexical.symbol.not.in.range", x.actual, x.low, x.high);
        }

        @Override
        public String _case(LexicalError.UnterminatedString x) {
            // No arguments are passed, so any {n} in this label stays as literal text; getLabel
            // replaces only an index below the argument count.
            return I18nSupport.getLabel("lexical.unterminated.string");
        }

        @Override
        public String _case(LexicalError.UnterminatedComment x) {
            return I18nSupport.getLabel("lexical.unterminated.comment");
        }

        @Override
        public String _case(LexicalError.InvalidIdentifier x) {
            return I18nSupport.getLabel("lexical.invalid.identifier", x.identifier);
        }

        @Override
        public String _case(LexicalError.InvalidControlChar x) {
            return I18nSupport.getLabel("lexical.invalid.control.char", x.character);
        }

        @Override
        public String _case(LexicalError.InvalidSymbol x) {
            return I18nSupport.getLabel("lexical.invalid.symbol", x.symbol);
        }

        @Override
        public String _case(LexicalError.InvalidTime x) {
            return I18nSupport.getLabel("lexical.invalid.time", x.input);
        }

        @Override
        public String _case(LexicalError.InvalidDate x) {
            return I18nSupport.getLabel("lexical.invalid.date", x.input);
        }

        @Override
        public String _case(LexicalError.InvalidDateTime x) {
            return I18nSupport.getLabel("lexical.invalid.datetime", x.input);
        }
    };

    /**
     * Maps each syntax error case to its label, or to its own text for illegal string literals.
     */
    private static final SyntaxError.MatchBlock<String> SYNTAX_MESSAGE = new SyntaxError.MatchBlock<String>() {
        @Override
        public String _case(SyntaxError.MismatchedSyntax x) {
            return I18nSupport.getLabel("syntax.mismatched", x.actual, x.expected);
        }

        @Override
        public String _case(SyntaxError.MissingSyntax x) {
            // Unlike the mismatched and unmatched cases, this one passes expected before actual,
            // so its label's {0} is the expected text.
            return I18nSupport.getLabel("syntax.missing", x.expected, x.actual);
        }

        @Override
        public String _case(SyntaxError.UnmatchedSyntax x) {
            return I18nSupport.getLabel("syntax.unmatched", x.actual, x.expected);
        }

        @Override
        public String _case(SyntaxError.UnexpectedSyntaxError x) {
            return I18nSupport.getLabel("syntax.unexpected.error", x.message);
        }

        @Override
        public String _case(SyntaxError.UnexpectedToken x) {
            return I18nSupport.getLabel("syntax.unexpected.token", x.token);
        }

        @Override
        public String _case(SyntaxError.UnexpectedEof x) {
            return I18nSupport.getLabel("syntax.unexpected.eof");
        }

        @Override
        public String _case(SyntaxError.IllegalStringLiteral x) {
            // The message is returned as it is, with no label lookup and no placeholder
            // substitution.
            return x.message;
        }

        @Override
        public String _case(SyntaxError.IllegalIntegerLiteral x) {
            return I18nSupport.getLabel("syntax.illegal.integer");
        }

        @Override
        public String _case(SyntaxError.IllegalLongLiteral x) {
            return I18nSupport.getLabel("syntax.illegal.long");
        }

        @Override
        public String _case(SyntaxError.IllegalDoubleLiteral x) {
            return I18nSupport.getLabel("syntax.illegal.double");
        }

        @Override
        public String _case(SyntaxError.IllegalDecimalLiteral x) {
            return I18nSupport.getLabel("syntax.illegal.decimal");
        }
    };

    /**
     * Each UserError is either lexical or syntax, and this block forwards its inner error to the
     * matching block.
     */
    private static final UserError.MatchBlock<String> MESSAGE = new UserError.MatchBlock<String>() {
        @Override
        public String _case(UserError.Lexical x) {
            return x.error.match(LEXICAL_MESSAGE);
        }

        @Override
        public String _case(UserError.Syntax x) {
            return x.error.match(SYNTAX_MESSAGE);
        }
    };
}
