/*
 * Border style property that records its own value only after, for any style other than none and
 * hidden, filling in its side's color and width when they have no specified value.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class BorderStyle extends Enumerated {
    private ColorSpec sideColor;
    private BorderWidth sideWidth;

    public BorderStyle(String n, String defvalue, String []kws, String colorProp, String widthProp) throws ParserException {
        super(n,defvalue,kws);
        sideColor = (ColorSpec) Attn.byName(colorProp);
        sideWidth = (BorderWidth) Attn.byName(widthProp);
    }

    public void process(Attr a, ParserContext context) throws ParserException {
        String value = a.word();
        if (!("none".equals(value)) && !("hidden".equals(value))) {
            // An unspecified color takes the current color from the context and an unspecified
            // width gets medium, which BorderWidth aliases to 1.5pt; specified values are left
            // alone.
            if (context.specified.get(sideColor) == null)
                sideColor.process(context.color,context);
            if (context.specified.get(sideWidth) == null)
                sideWidth.process("medium",context);
        }
        super.process(a,context);
    }
}
