/*
 * Declares z-index, with the keyword auto mapped to the value 0.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.ParserException;

public class ZIndex extends Typed {

    public ZIndex(String name, String defvalue) throws ParserException {
        super(name, defvalue, 1);
        addAlias("auto", "0");
    }
}
