/*
 * Computes a text decoration as a space-separated word combining underline, overline, line-through
 * and blink. process starts from the flags found in the inherited value and applies each keyword
 * token in turn, setting a flag or clearing it with the no- forms. It then stores the rebuilt
 * word; a lone "none" instead removes the inherited entry.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Enumeration;
import java.util.Stack;

public class TextDecoration extends Attn
{
    public TextDecoration(String name, String value) 
    {
        super(name);
        // A "none" default is stored as an empty word, matching the empty string process builds
        // when no flag is set.
        if (value.equals("none")) {
            value = "";
        }
        defaultValue = Attr.Word.create(value);
    }

    public void process(String value, ParserContext pc) throws ParserException
    {
        boolean u, o, t, l;
        u = o = t = l = false;

        // Flags are read back by substring search, which matches words built by this method from
        // the four plain names.
        Attr oldvalue = (Attr)pc.inherited.get(this);
        if (oldvalue != null) {
            String oldWord = oldvalue.word();
            u = oldWord.indexOf("underline") != -1;
            o = oldWord.indexOf("overline") != -1;
            t = oldWord.indexOf("line-through") != -1;
            l = oldWord.indexOf("blink") != -1;
        }

        Stack stack = AttributeParser.parseShorthand(value);
        Enumeration tokens = stack.elements();
        while (tokens.hasMoreElements()) {
            Token token = (Token)tokens.nextElement();
            // Tokens of another type, and evaluated values that are not words, are reported as
            // warnings and skipped rather than failing the whole value.
            if (token.type != 8192) {
                pc.session.warning("Unexpected token in " + name + ": "
                        + token.getTypeName());
                continue;
            }
            Attr attr = token.value.evaluate(pc, this);
            if (!(attr instanceof Attr.Word)) {
                pc.session.warning("Unexpected token in " + name + ": "
                        + attr.toString());
                continue;
            }
            String keyword = attr.word();
            // "none" clears the decoration only when it is the sole token; among other tokens it
            // matches none of the substring tests and so has no effect.
            if (stack.size() == 1 && "none".equals(keyword)) {
                pc.inherited.remove(this);
                return;
            } else if ("no-underline".equals(keyword)){
                u = false;
            } else if (keyword.indexOf("underline") != -1) {
                u = true;
            }
            if ("no-overline".equals(keyword)){
                o = false;
            } else if (keyword.indexOf("overline") != -1) {
                o = true;
            }
            if ("no-line-through".equals(keyword)){
                t = false;
            } else if (keyword.indexOf("line-through") != -1) {
                t = true;
            }
            if ("no-blink".equals(keyword)){
                l = false;
            } else if (keyword.indexOf("blink") != -1) {
                l = true;
            }
        }
        // Example: inherited "underline " with value "no-underline overline" gives "overline ";
        // each name keeps a trailing space.
        String result = (u ? "underline " : "") +
                        (o ? "overline " : "") +
                        (t ? "line-through " : "") +
                        (l ? "blink " : "");
        pc.addAttribute(this, Attr.Word.create(result));
    }

}
