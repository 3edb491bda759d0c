/*
 * Implements from-nearest-specified-value() by walking outward through the ancestor contexts.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

// from-nearest-specified-value(<expr>)
public class FromNearestSpecifiedValue extends PropertyValue {

    public FromNearestSpecifiedValue() {
    }

    public FromNearestSpecifiedValue(Attr arg) {
        super(arg);
    }

    protected String getName() {
        return "from-nearest-specified-value";
    }

    protected Attr calculate(ParserContext pc, Attn key) throws ParserException {
        // The search starts at the parent rather than the current element and reads only specified
        // values, never inherited ones. If no ancestor specified the property, its default is
        // returned.
        for (ParserContext p = pc.prev; p != null; p = p.prev) {
            Attr attr = (Attr) p.specified.get(key);
            if (attr != null) {
                return attr;
            }
        }
        return key.defaultValue;
    }
}
