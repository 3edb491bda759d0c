/*
 * Turns a shorthand value into the list of allowed scales and stores it as a Composite attribute,
 * also keeping the array in values. Each token of type 8192 is evaluated. Percentages are added
 * with cons and the keyword any with snoc. Other words are ignored without a warning. An evaluated
 * Composite replaces the whole result at once. Any other token or value type produces a warning
 * and is skipped.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.util.List;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Enumeration;
import java.util.Stack;

public class AllowedScale extends Attn {
    Attr[] values = null;

    public AllowedScale(String s, String defval) throws ParserException {
        super(s);
        // The default is parsed from its string once, when the attribute is constructed.
        defaultValue = AttributeParser.parse(defval);
    }

    public void process(String s, ParserContext context) throws ParserException {
        List scales = new List();
        Stack tk = AttributeParser.parseShorthand(s);
        for (Enumeration enm = tk.elements(); enm.hasMoreElements(); ) {
            Token tok = (Token)enm.nextElement();
            if (tok.type == 8192) {
                Attr attist = tok.value.evaluate(context, this);
                if (attist instanceof Attr.Percentage)
                    scales.cons(attist);
                else if (attist instanceof Attr.Word) {
                    if ("any".equals(attist.word())) {
                        // A repeated keyword is caught only when it sits at the end of the list:
                        // "any any" keeps one any and warns once.
                        if (!scales.isEmpty() && scales.last() instanceof Attr.Word) {
                            context.session.warning("Invalid keyword in " + name + ": " + attist.word());
                        } else {
                            scales.snoc(attist);
                        }
                    }
                } else if (attist instanceof Attr.Composite) {
                    // A Composite ends processing right away, and scales collected from earlier
                    // tokens are discarded.
                    values = ((Attr.Composite)attist).vector;
                    context.addAttribute(this, new Attr.Composite(values));
                    return;
                } else
                    context.session.warning("Invalid token type in " + name + ": " + attist.getTypeName());

            } else
                context.session.warning("Unexpected token in " + name + ": " + tok.getTypeName());
        }
        // The array is sized before the list is drained, and shift fills it from the head of the
        // list.
        values = new Attr[scales.length()];
        for (int q = 0; q < values.length; q++)
            values[q] = (Attr)scales.shift();
        context.addAttribute(this, new Attr.Composite(values));
    }
}
