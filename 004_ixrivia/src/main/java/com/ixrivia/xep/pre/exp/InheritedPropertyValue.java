package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

// inherited-property-value(<expr>)
public class InheritedPropertyValue extends PropertyValue {

    public InheritedPropertyValue() {
    }

    public InheritedPropertyValue(Attr arg) {
        super(arg);
    }

    protected String getName() {
        return "inherited-property-value";
    }

    /**
     * The value this element inherits, that is the parent's computed value; non-inherited
     * properties are not read. The root and missing entries both yield the property default.
     */
    protected Attr calculate(ParserContext pc, Attn key) throws ParserException {
        ParserContext p = pc.prev;
        if (p == null) {
            return key.defaultValue;
        }
        Attr attr = (Attr) pc.inherited.get(key);
        if (attr == null) {
            attr = key.defaultValue;
        }
        return attr;
    }
}
