package com.ixrivia.hyphen;

/**
 * Marks the places where a phrase may be broken: a soft hyphen (U+00AD) where a hyphen is added
 * at the break, a zero-width space (U+200B) where the line may break as it is.
 */
public interface Hyphenator
{
    /**
     * @param phrase the text to hyphenate
     * @param remainCount the least number of characters left before a break
     * @param pushCount the least number of characters carried over after a break
     * @return the phrase with the break marks inserted
     */
    String hyphenate(String phrase, int remainCount, int pushCount);
}
