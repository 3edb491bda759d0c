/*
 * Integer property that accepts only multiples of 90, reduces them to 0, 90, 180 or 270, and
 * records the result in pc.refOrientation, where percentage resolution reads it.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class ReferenceOrientation extends Typed {

    public ReferenceOrientation(String name) throws ParserException {
        super(name, "0", INTEGER);
    }

    protected Attr normalize(Attr a, ParserContext pc) throws ParserException 
    {
        int count = super.normalize(a, pc).count();
        // Java's remainder keeps the sign of the dividend, so -90 % 360 is -90 and is shifted to
        // 270; 450 becomes 90, while 45 throws.
        int reduced = count % 360;
        switch (reduced) {
            case -270:
            case -180:
            case -90:
                reduced += 360;
                break;
            case  0:
            case  90:
            case 180:
            case 270:
                break;
            default: 
                throw new ParserException("Invalid value for reference orientation: " + count + " (not a multiple of 90)");
        }
        pc.refOrientation = reduced;
        return Attr.Count.create(reduced);
    }

}
