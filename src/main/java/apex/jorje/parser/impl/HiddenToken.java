/*
 * Instances are made only through create, which copies the token's text and turns its ANTLR
 * positions into a Location.
 */
package apex.jorje.parser.impl;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;

import com.google.common.base.MoreObjects;

import org.antlr.runtime.CommonToken;

/**
 * A comment, which the lexer puts on the hidden channel, kept with its text and location.
 */
public final class HiddenToken {
    public enum Kind {
        LINE_COMMENT,
        BLOCK_COMMENT
    }

    private final Kind kind;
    private final String text;
    private final Location loc;

    private HiddenToken(Kind kind, String text, Location loc) {
        this.kind = kind;
        this.text = text;
        this.loc = loc;
    }

    static HiddenToken create(Kind kind, CommonToken token) {
        // ANTLR's stop index is inclusive and its column is 0-based, hence the two +1s: a comment
        // on characters 10 to 14 at column 3 gets the span 10 to 15 at column 4.
        return new HiddenToken(kind, token.getText(), Locations.loc(token.getStartIndex(), token.getStopIndex() + 1,
                token.getLine(), token.getCharPositionInLine() + 1));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("kind", kind).add("text", text).add("loc", loc).toString();
    }
}
