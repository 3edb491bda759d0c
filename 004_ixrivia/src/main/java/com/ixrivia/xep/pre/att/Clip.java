/*
 * Clip property handled entirely by Literal, with the given default value.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.ParserException;

public class Clip extends Literal {
    public Clip(String n, String defvalue) throws ParserException {
        super(n,defvalue);
    }
}
