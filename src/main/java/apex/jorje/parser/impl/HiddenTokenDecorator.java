/*
 * Sits between the lexer and the parser: each nextToken pulls one token from the lexer and returns
 * it unchanged. On the way, line and block comments are recorded into a TreeMap keyed by start
 * index, so the map reads in source order. Other hidden tokens pass through unrecorded.
 */
package apex.jorje.parser.impl;

import java.util.Collections;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

/**
 * Passes every token of the lexer on, hidden ones included, and records each comment by the index
 * of its first character.
 */
public final class HiddenTokenDecorator implements TokenSourceDecorator {
    private final ApexLexer lexer;
    private final NavigableMap<Integer, HiddenToken> hiddenTokens = new TreeMap<>();

    public HiddenTokenDecorator(ApexLexer lexer) {
        this.lexer = lexer;
    }

    @Override
    public Token nextToken() {
        Token token = lexer.nextToken();
        // Only CommonToken carries the start index used as the map key, so tokens of other classes
        // are never recorded.
        if (token instanceof CommonToken && token.getChannel() == Token.HIDDEN_CHANNEL) {
            CommonToken comment = (CommonToken) token;
            if (token.getType() == ApexLexer.LINE_COMMENT) {
                hiddenTokens.put(comment.getStartIndex(), HiddenToken.create(HiddenToken.Kind.LINE_COMMENT, comment));
            } else if (token.getType() == ApexLexer.BLOCK_COMMENT) {
                hiddenTokens.put(comment.getStartIndex(), HiddenToken.create(HiddenToken.Kind.BLOCK_COMMENT, comment));
            }
        }
        return token;
    }

    @Override
    public String getSourceName() {
        return lexer.getSourceName();
    }

    @Override
    public NavigableMap<Integer, HiddenToken> getHiddenTokenMap() {
        // This is a read-only view of the live map, so it also shows comments lexed after the
        // call.
        return Collections.unmodifiableNavigableMap(hiddenTokens);
    }
}
