/*
 * Splits background-position into its horizontal and vertical components. The value must be
 * inherit, or one or two tokens of type 8192. Both components start at 50%, and each token then
 * adjusts one of them through processToken. processToken applies a keyword by its meaning and any
 * other value to the component for the token's place.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Stack;

public class BackgroundPosition extends Attn {
    private final Parsed horz = (Parsed)Attn.$background_position_horizontal;
    private final Parsed vert = (Parsed)Attn.$background_position_vertical;

    public BackgroundPosition(String n) throws ParserException {
        super(n);
    }

    public void process(String s, ParserContext context) throws ParserException {

        if (s.trim().equals("inherit")) {
            horz.process("inherit",context);
            vert.process("inherit",context);
        } else {
            Token t1 = null;
            Token t2 = null;
            Stack stack = AttributeParser.parseShorthand(s);
            // Zero tokens, or more than two, fall to the default branch and throw.
            switch (stack.size()) {
                case 1:
                    t1 = (Token)stack.elementAt(0);
                    if (t1.type != 8192)
                        throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + s + "\"");
                    // Both components start at 50% so that one no token names stays centered;
                    // "top" alone gives 50% horizontal and 0% vertical.
                    horz.process("50%",context);
                    vert.process("50%",context);
                    processToken(t1,horz,context);
                    break;

                case 2:
                    t1 = (Token)stack.elementAt(0);
                    t2 = (Token)stack.elementAt(1);
                    if (t1.type != 8192 || t2.type != 8192)
                        throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + s + "\"");
                    // Two tokens must both be keywords or both be values; "left 10pt" is rejected.
                    if ((t1.value instanceof Attr.Word) != (t2.value instanceof Attr.Word))
                        throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + s + "\"");
                    horz.process("50%",context);
                    vert.process("50%",context);
                    processToken(t1,horz,context);
                    processToken(t2,vert,context);
                    break;

                default:
                    throw new ParserException("Too many tokens in shorthand: " + name + "=\"" + s + "\"");
            }
        }
    }

    private void processToken(Token t, Parsed a, ParserContext context) throws ParserException {
        // A keyword sets the component it names, whatever its place, so "top left" and "left top"
        // give the same result; center leaves the 50% in place.
        if (t.value instanceof Attr.Word) {
            String w = t.value.word();
            if ("center".equals(w)) {
                return;
            } else if ("top".equals(w)) {
                vert.process("0%",context);
            } else if ("bottom".equals(w)) {
                vert.process("100%",context);
            } else if ("left".equals(w)) {
                horz.process("0%",context);
            } else if ("right".equals(w)) {
                horz.process("100%",context);
            } else {
                context.session.warning("Ignored unexpected token in " + name + ": \"" + w + "\"");
            }
        } else {
            // A non-keyword value goes to the component for its place: in "10pt 20%" horizontal is
            // 10pt and vertical is 20%.
            a.process(t.value,context);
        }
    }
}
