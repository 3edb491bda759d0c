/*
 * Implements from-parent(), which takes the property's value on the immediate parent context.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

// from-parent(<expr>)
public class FromParent extends PropertyValue {

    public FromParent() {
    }

    public FromParent(Attr arg) {
        super(arg);
    }

    protected String getName() {
        return "from-parent";
    }

    protected Attr calculate(ParserContext pc, Attn key) throws ParserException {
        // At the root there is no parent, so the property default is used.
        ParserContext p = pc.prev;
        if (p == null) {
            return key.defaultValue;
        }
        // The parent's specified value wins. Failing that, its inherited value is used, and then
        // the default.
        Attr attr = (Attr) p.specified.get(key);
        if (attr == null) {
            attr = (Attr) p.inherited.get(key);
        }
        if (attr == null) {
            attr = key.defaultValue;
        }
        return attr;
    }
}
