/*
 * Translates one shorthand keyword into values for two other properties, a keep property and a
 * break property, both looked up by name when the object is built. process either forwards
 * "inherit" to both, or evaluates the value to a keyword and passes a fixed replacement to exactly
 * one of them. Unknown keywords and non-keyword values throw ParserException.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class PageBreak extends Attn {

    private final Attn keepProp;
    private final Attn breakProp;

    public PageBreak(String name, String bProp, String keepProp) throws ParserException {
        super(name);
        this.keepProp = byName(keepProp);
        this.breakProp = byName(bProp);
    }

    /**
     * Example: "left" becomes even-page on the break property, "avoid" becomes always on the keep
     * property, and "auto" sets neither.
     */
    public void process(String value, ParserContext pc) throws ParserException {
        if (value.trim().equals("inherit")) {
            keepProp.process("inherit", pc);
            breakProp.process("inherit", pc);
            return;
        }
        Attr attr = AttributeParser.parse(value).evaluate(pc, this);
        if (attr instanceof Attr.Word) {
            String val = attr.word();
            if (val.equals("always")) {
                breakProp.process("page", pc);
            } else if (val.equals("avoid")) {
                keepProp.process("always", pc);
            } else if (val.equals("left")) {
                breakProp.process("even-page", pc);
            } else if (val.equals("right")) {
                breakProp.process("odd-page", pc);
            } else if (val.equals("auto")) {
                // do nothing
            } else {
                throw new ParserException("Invalid keyword in property value: " + name + "=\"" + value + "\"");
            }
        } else {
            throw new ParserException("Invalid property value: " + name + "=\"" + value + "\"");
        }
    }

}
