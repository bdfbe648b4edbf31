package apex.jorje.parser.impl;

import java.util.NavigableMap;

import org.antlr.runtime.TokenSource;

/**
 * A token source that may also collect the comments it passes by.
 */
public interface TokenSourceDecorator extends TokenSource {
    /**
     * The comments seen so far, by the index of their first character; empty if none are collected.
     */
    NavigableMap<Integer, HiddenToken> getHiddenTokenMap();
}
