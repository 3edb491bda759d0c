/*
 * Parsed property that checks values against a set of allowed types given as bit flags, casting
 * non-keyword values and a non-word default to those types.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class Typed extends Parsed 
{
    int types = 0;

    /**
     * Flags are combined with |; for example LENGTH | PERCENTAGE | STRING is 8 + 4 + 32 = 44.
     */
    public static final int INTEGER = 1;
    public static final int REALNUMBER = 2;
    public static final int PERCENTAGE = 4;
    public static final int LENGTH = 8;
    public static final int ANGLE = 16;
    public static final int STRING = 32;

    public Typed(String name, String def, int type) throws ParserException
    {
        super(name);
        types = type;
        setDefault(def);
    }

    public Typed(String name, String def, int type, String[] words) throws ParserException
    {
        this(name, def, type);
        addKeywords(words);
    }

    protected Attr normalize(Attr value, ParserContext pc) throws ParserException
    {
        // cast returns null when the value fits none of the allowed types, which is reported as a
        // mismatch naming the value's own type.
        Attr attr = value.cast(types);
        if (attr == null) {
            throw new ParserException("Attribute type mismatch: " + name
                    + " cannot have value '" + value + "' of type " +
                    value.getTypeName());
        } else {
            return attr;
        }
    }

    protected void setDefault(String a) throws ParserException
    {
        defaultValue = AttributeParser.parse(a);
        if (!(defaultValue instanceof Attr.Word)) {
            defaultValue = defaultValue.cast(types);
        }
    }

}
