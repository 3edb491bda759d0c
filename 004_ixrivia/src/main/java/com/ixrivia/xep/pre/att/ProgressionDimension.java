/*
 * Typed length, percentage or string property whose percentages resolve against the nearest
 * enclosing sized area. From that area's specified values it takes either this property or its
 * perpendicular counterpart, depending on writing mode and reference orientation.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class ProgressionDimension 
    extends Typed
    implements ResolvablePercents
{
    public Attn perpendicular;

    public ProgressionDimension(String name, String defvalue) throws ParserException 
    {
        super(name, defvalue, Typed.LENGTH | Typed.PERCENTAGE | Typed.STRING);
    }

    public Attr.Scalable getPercentBase(ParserContext pc) throws ParserException
    {
        // Find the closest enclosing sized area.
        ParserContext parent;
        for (parent = pc.prev; (parent != null) && !parent.element.isSizedArea; parent = parent.prev);

        if ((parent == null) || (parent.prev == null)) {
            return null;
        }

        // Example: both writing modes horizontal (equMode true) and refOrientation 90 (evenTurns
        // false) selects perpendicular, since a quarter turn swaps the dimensions.
        boolean equMode = parent.prev.activeMode.isHorizontal == pc.prev.activeMode.isHorizontal;
        boolean evenTurns = pc.refOrientation % 180 == 0;
        Attn key = ((equMode == evenTurns) ? this : perpendicular);
        Attr resized = (Attr) parent.specified.get(key);
        return ((resized instanceof Attr.Length)
                ? (Attr.Length) resized
                : null);
    }

}
