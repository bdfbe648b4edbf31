/*
 * Turns the raw text of a string literal into its value by resolving backslash escapes, and
 * rejects raw line breaks, a trailing backslash, bad unicode escapes and unknown escapes by
 * throwing CustomRecognitionException wrapping a syntax error at the given location. The
 * four-argument escape forwards to the five-argument one with the SOQL flag off, and
 * replacementChar supplies the character for the letter and quote escapes. With isLike set, the
 * escapes \_, \% and, from V172 on, \\ are left in the text as written.
 */
package apex.jorje.parser.impl;

import apex.common.base.WeakStringInterner;
import apex.jorje.data.Location;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.Version;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

class StringToken {
    /**
     * Matches a line feed or a carriage return; a literal holding either is rejected before any
     * escape is examined.
     */
    private static final CharMatcher HAS_NEW_LINE =
            CharMatcher.is('\n').or(CharMatcher.is('\r'));

    /**
     * Always runs the full check and unescape, since the new-SOQL-parser flag is passed as false.
     */
    static String escape(Location loc, String input, Version version, boolean isLike)
            throws CustomRecognitionException {
        return escape(loc, input, version, isLike, false);
    }

    static String escape(Location loc, String input, Version version, boolean isLike, boolean isNewSoqlParserEnabled)
            throws CustomRecognitionException {
        // Null and empty input come back unchanged, and with the new SOQL parser enabled no
        // checking or unescaping is done here at all.
        if (Strings.isNullOrEmpty(input) || isNewSoqlParserEnabled) {
            return input;
        }
        if (HAS_NEW_LINE.matchesAnyOf(input)) {
            final String errorMsg = I18nSupport.getLabel("invalid.string.literal.illegal.linebreaks", input);
            SyntaxError error = SyntaxError._IllegalStringLiteral(loc, errorMsg);
            throw new CustomRecognitionException(UserError._Syntax(error));
        }

        // copyFrom marks the start of input not yet copied to the builder, and curr marks where
        // the next backslash search begins; they differ only after an escape that is kept
        // verbatim.
        StringBuilder builder = new StringBuilder();
        final int length = input.length();
        int copyFrom = 0;

        int curr = 0;
        for (int index = input.indexOf('\\', curr); index != -1; index = input.indexOf('\\', curr)) {
            // A backslash in the last position has nothing to escape, e.g. "ab\" has length 3 and
            // its backslash at index 2.
            if (index >= length - 1) {
                final String errorMsg = I18nSupport.getLabel("invalid.string.literal.illegal.last.character", input);
                SyntaxError error = SyntaxError._IllegalStringLiteral(loc, errorMsg);
                throw new CustomRecognitionException(UserError._Syntax(error));
            }

            char next = input.charAt(index + 1);
            switch (next) {
                case 'b':
                case 'B':
                case 'f':
                case 'F':
                case 'n':
                case 'N':
                case 'r':
                case 'R':
                case 't':
                case 'T':
                case '"':
                case '\'': {
                    builder.append(input.substring(copyFrom, index));
                    builder.append(replacementChar(next));
                    // Both markers skip the two-character escape, e.g. "a\tb": "a" and a tab are
                    // appended, copyFrom and curr become 3, and "b" is copied after the loop.
                    curr = (copyFrom = index + 2);
                    break;
                }
                case 'u':
                case 'U': {
                    if (length < index + 6) {
                        final String errorMsg = I18nSupport.getLabel("invalid.string.literal.illegal.unicode.sequence", input, input.substring(copyFrom, input.length()));
                        SyntaxError error = SyntaxError._IllegalStringLiteral(loc, errorMsg);
                        throw new CustomRecognitionException(UserError._Syntax(error));
                    }
                    final String unicode = input.substring(index + 2, index + 6);
                    try {
                        builder.append(input.substring(copyFrom, index));
                        // Parsed as base 16; a digit outside hex raises NumberFormatException,
                        // reported as an illegal unicode escape.
                        int value = Integer.parseInt(unicode, 16);
                        builder.append((char) value);
                        curr = (copyFrom = index + 6);
                    } catch (NumberFormatException x) {
                        final String errorMsg = I18nSupport.getLabel("invalid.string.literal.illegal.unicode", input, unicode);
                        SyntaxError error = SyntaxError._IllegalStringLiteral(loc, errorMsg);
                        throw new CustomRecognitionException(UserError._Syntax(error));
                    }
                    break;
                }
                case '\\': {
                    // Outside LIKE, or before V172, "\\" collapses to one backslash; otherwise
                    // both characters stay, and moving curr past them keeps the second backslash
                    // from opening a new escape.
                    if (!isLike || version.isLessThan(Version.V172)) {
                        builder.append(input.substring(copyFrom, index));
                        builder.append('\\');
                        curr = (copyFrom = index + 2);
                    } else {
                        curr = index + 2;
                    }
                    break;
                }
                case '_':
                case '%': {
                    // Only a LIKE literal may contain \_ or \%; there they stay as written,
                    // because copyFrom is left where it was.
                    if (!isLike) {
                        final String errorMsg = I18nSupport.getLabel("invalid.string.literal.illegal.character.sequence", input, next);
                        SyntaxError error = SyntaxError._IllegalStringLiteral(loc, errorMsg);
                        throw new CustomRecognitionException(UserError._Syntax(error));
                    }
                    curr = index + 2;
                    break;
                }
                default: {
                    final String errorMsg = I18nSupport.getLabel("invalid.string.literal.illegal.character.sequence", input, next);
                    SyntaxError error = SyntaxError._IllegalStringLiteral(loc, errorMsg);
                    throw new CustomRecognitionException(UserError._Syntax(error));
                }
            }
        }
        // copyFrom is above zero only after some escape was replaced, so otherwise the original
        // String object is returned and only rebuilt text is interned.
        if (copyFrom > 0) {
            builder.append(input.substring(copyFrom));

            return WeakStringInterner.get().intern(builder.toString());
        }
        return input;
    }

    /**
     * Maps b, f, n, r and t in either case to backspace, form feed, newline, carriage return and
     * tab, and each quote character to itself; escape calls it only for exactly these characters.
     */
    private static char replacementChar(char next) {
        switch (next) {
            case 'B':
            case 'b':
                return '\b';
            case 'F':
            case 'f':
                return '\f';
            case 'N':
            case 'n':
                return '\n';
            case 'R':
            case 'r':
                return '\r';
            case 'T':
            case 't':
                return '\t';
            case '"':
                return '"';
            case '\'':
                return '\'';
        }
        throw new IllegalArgumentException("illegal character: " + next);
    }
}
