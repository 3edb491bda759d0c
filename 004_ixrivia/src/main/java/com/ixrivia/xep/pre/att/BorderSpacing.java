/*
 * Splits border-spacing into its inline- and block-progression components. Inherit goes to both.
 * One token of type 8192 sets both to that value, and two tokens set inline then block in that
 * order. Zero tokens, or more than two, throw. resolveAlias names the block component as the one
 * that stands for this property.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Stack;

public class BorderSpacing extends Attn implements Alias {
    private final Parsed ip = (Parsed)Attn.$border_separation_inline_progression_direction;
    private final Parsed bp = (Parsed)Attn.$border_separation_block_progression_direction;

    public BorderSpacing(String n) throws ParserException {
        super(n);
    }

    public void process(String s, ParserContext context) throws ParserException {

        if (s.trim().equals("inherit")) {
            ip.process("inherit",context);
            bp.process("inherit",context);
        } else {
            Token t1 = null;
            Token t2 = null;
            Stack stack = AttributeParser.parseShorthand(s);
            switch (stack.size()) {
                // "2pt" sets both separations to 2pt, while "2pt 4pt" gives inline 2pt and block
                // 4pt.
                case 1:
                    t1 = (Token)stack.elementAt(0);
                    if (t1.type != 8192)
                        throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + s + "\"");
                    ip.process(t1.value,context);
                    bp.process(t1.value,context);
                    break;

                case 2:
                    t1 = (Token)stack.elementAt(0);
                    t2 = (Token)stack.elementAt(1);
                    if (t1.type != 8192 || t2.type != 8192)
                        throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + s + "\"");
                    ip.process(t1.value,context);
                    bp.process(t2.value,context);
                    break;

                default:
                    throw new ParserException("Too many tokens in shorthand: " + name + "=\"" + s + "\"");
            }
        }
    }

    /**
     * Independent of the context; the block-progression component is always returned.
     */
    public Attn resolveAlias(ParserContext context) {
        return bp;
    }

}
