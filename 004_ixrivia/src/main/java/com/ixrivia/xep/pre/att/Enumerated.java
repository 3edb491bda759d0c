/*
 * Builds an attribute parser limited to a fixed keyword list, storing its default as a word; any
 * value handed to normalize is rejected.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** Enumerated represents an attribute with enumerated set value. */
public class Enumerated extends Parsed {
    public Enumerated(String name, String defvalue, String[] keywords) throws ParserException {
    	super(name);
    	defaultValue = Attr.Word.create(defvalue);
    	addKeywords(keywords);
    }
	/**
	 * Never returns: a word gets an invalid-value error, and any other type gets a mismatch error
	 * naming that type.
	 */
	protected Attr normalize(Attr val, ParserContext context) throws ParserException {
		if (val instanceof Attr.Word) {
			throw new ParserException("Invalid attribute value: "+name+"=\""+val+"\"");
		} else {
			throw new ParserException("Attribute type mismatch: "+name+" cannot have value '"
				+val+"' of type "+val.getTypeName());
		}
	}
}
