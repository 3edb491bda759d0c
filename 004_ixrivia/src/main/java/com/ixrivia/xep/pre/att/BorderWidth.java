/*
 * Length-typed border width that maps thin, medium and thick to 0.5pt, 1.5pt and 4.5pt.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.ParserException;

public class BorderWidth extends Typed {
    public BorderWidth(String n, String defvalue) throws ParserException {
        super(n,defvalue,8);
        addAlias("thin","0.5pt");
        addAlias("medium","1.5pt");
        addAlias("thick","4.5pt");
    }
}
