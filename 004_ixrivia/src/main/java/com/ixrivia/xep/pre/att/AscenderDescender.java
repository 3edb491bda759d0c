/*
 * Length-typed property that also accepts the keyword use-font-metrics; percentages are resolved
 * against the current font size from the parser context.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class AscenderDescender extends Typed implements ResolvablePercents {
    public AscenderDescender(String n, String defvalue) throws ParserException {
        super(n,defvalue,8);
        addKeyword("use-font-metrics");
    }

    public Attr.Scalable getPercentBase(ParserContext context) {
        return context.fontSize;
    }
}
