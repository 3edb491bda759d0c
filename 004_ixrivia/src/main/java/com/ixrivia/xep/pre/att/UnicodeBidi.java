/*
 * Enumerated property limited to normal, embed and bidi-override. Its own process stores a keyword
 * value and, for elements with id 22, also sets pc.bidiOverride from it.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class UnicodeBidi extends Enumerated {

    public UnicodeBidi(String name, String defvalue) throws ParserException
    {
        super(name, defvalue, new String[] {
                "normal",
                "embed",
                "bidi-override"
        });
    }

    public void process(Attr value, ParserContext pc) throws ParserException
    {
        // Unlike Parsed.process, no alias lookup is done here; values that are not keywords are
        // handed to normalize, which comes from Enumerated.
        Attr attr = value.evaluate(pc, this);
        if (attr instanceof Expr) {
            throw new ParserException("Could not evaluate expression " +
                                      attr.toString() + " in attribute " + name);
        } else if (keywords.containsKey(attr)) {
            pc.addAttribute(this, attr);
            if (pc.element.id == 22) {
                pc.bidiOverride = attr.word().equals("bidi-override");
            }
        } else {
            normalize(attr, pc);
        }
    }

    protected Attr normalize(Attr value, ParserContext pc)
        throws ParserException
    {
        return super.normalize(value, pc);
    }

}
