package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * Base class for URL-type attributes, including a parser common for them.
 */
public abstract class URLAttr extends Attn 
{
    protected URLAttr(String name) 
    {
        super(name);
        defaultValue = Attr.Word.create("none");
    }

    public abstract void process(String value, ParserContext pc)
    throws ParserException;

    /**
     * Process a "FO form" of the URL: either just the URL string, or the url(...) designation, with optional
     * quotes around the address inside the brackets.
     */
    protected static String parseURL(String value) {
        // For example, url('a.png') gives a.png, and "x" gives x. Without a closing ")", the url(
        // prefix is kept.
        value = value.trim();
        if (value.startsWith("url(") && (value.charAt(value.length() - 1) == ')')) {
            value = value.substring(4, value.length() - 1).trim();
        }
        // Quotes are removed only as a matching pair; a single quote character is kept.
        if ((value.length() >= 2) && ((value.charAt(0) == '\'') && (value.charAt(value.length() - 1) == '\'')
                || (value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"'))) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

}
