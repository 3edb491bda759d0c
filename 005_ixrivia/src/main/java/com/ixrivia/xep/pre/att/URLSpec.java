/*
 * Base class for attributes whose value is a URL, defaulting to the word none; subclasses
 * implement process, and parseURL normalises the raw text.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public abstract class URLSpec extends Attn {
       
    protected URLSpec(String name) { 
        super(name);
        defaultValue = Attr.Word.create("none");
    }

    public abstract void process(String value, ParserContext ctx) throws ParserException;

    protected static String parseURL(String value) {
        String s = value.trim();
        // Example: " url( 'a.svg' ) " is trimmed and unwrapped to "'a.svg'", then its quotes are
        // removed, giving "a.svg".
        if (s.startsWith("url(") && s.charAt(s.length() - 1) == ')') {
            s = s.substring(4, s.length() - 1).trim();
        }
        // remove supposedly redundant quotes from around URLs
        if (s.length() > 2
                && ((s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') || (s
                        .charAt(0) == '"' && s.charAt(s.length() - 1) == '"'))) {
            // The length check leaves a bare pair of quotes unchanged, and only one matching pair
            // is removed.
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }
}
