/*
 * Expands a position shorthand into $relative_position and $absolute_position: "inherit" is
 * forwarded to both, "relative" goes to the first, "fixed" and "absolute" go to the second, and
 * "static" sets neither.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class Position extends Attn {

    public Position(String name) throws ParserException {
        super(name);
    }

    public void process(String value, ParserContext pc) throws ParserException {
        if (value.trim().equals("inherit")) {
            $relative_position.process("inherit", pc);
            $absolute_position.process("inherit", pc);
            return;
        }
        // Values other than these keywords, whether unknown words or non-word values such as
        // lengths, end in ParserException.
        Attr attr = AttributeParser.parse(value).evaluate(pc, this);
        if (attr instanceof Attr.Word) {
            String val = attr.word();
            if (val.equals("static")) {
                // do nothing
            } else if (val.equals("relative")) {
                // The keyword itself is passed on, so the target property receives the same word
                // that was given here.
                $relative_position.process(val, pc);
            } else if (val.equals("fixed") || val.equals("absolute")) {
                $absolute_position.process(val, pc);
            } else {
                throw new ParserException("Invalid keyword in property value: " + name + "=\"" + value + "\"");
            }
        } else {
            throw new ParserException("Invalid property value: " + name + "=\"" + value + "\"");
        }
    }

}
