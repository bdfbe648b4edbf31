package apex.jorje.parser.impl;

import com.google.common.base.Strings;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;

/**
 * A char stream that lets the lexer match keywords in any case: {@link #LA(int)} folds A-Z to lower
 * case, so the grammar writes its keywords in lower case. Token text is taken from the source as
 * written.
 */
public final class CaseInsensitiveReaderStream extends ANTLRStringStream {
    private CaseInsensitiveReaderStream(String input) {
        super(input);
    }

    public static CharStream create(String sourceBody) {
        // A null source lexes as empty input.
        return new CaseInsensitiveReaderStream(Strings.nullToEmpty(sourceBody));
    }

    @Override
    public int LA(int i) {
        int c = super.LA(i);
        // Only ASCII A-Z are folded, for example 'Q' (81) to 'q' (113). Other letters and EOF (-1)
        // pass through unchanged.
        return c >= 'A' && c <= 'Z' ? c + ('a' - 'A') : c;
    }
}
