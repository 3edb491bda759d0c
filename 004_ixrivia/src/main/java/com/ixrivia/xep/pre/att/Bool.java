/*
 * Boolean property whose words true and false are aliased to the shared Attr boolean values;
 * normalize accepts only Attr.Bool values and throws a type mismatch for anything else.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class Bool extends Parsed {

    public Bool(String n, String defvalue) throws ParserException {
        super(n);
        defaultValue = Attr.Word.create(defvalue);
        addAlias("true",Attr.trueval);
        addAlias("false",Attr.falseval);
    }

    /**
     * Same as the two-argument form, plus extra keywords accepted besides true and false.
     */
    public Bool(String n, String defvalue, String []kws) throws ParserException {
        this(n,defvalue);
        addKeywords(kws);
    }

    protected Attr normalize(Attr a, ParserContext context) throws ParserException {
        if (a instanceof Attr.Bool)
            return a;
        else
            throw new ParserException("Attribute type mismatch: " + name + " cannot have value of type " + a.getTypeName());
    }
}
