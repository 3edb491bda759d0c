package com.ixrivia.hyphen;

/**
 * Provides the hyphenator for a language.
 */
public interface HyphenatorFactory
{
    /**
     * @param lang the language code, such as "en" or "en-gb"
     * @return the hyphenator for the language; never null
     */
    Hyphenator getHyphenator(String lang);
}
