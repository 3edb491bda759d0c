package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** MarginSide represents a length component of a margin shorthand. */
public class MarginSide extends Typed {
	private Attn correspondingIndent = null;
   	public MarginSide(String name, String defvalue, String indentProp) throws ParserException {
		super(name, defvalue, 12);
		correspondingIndent = byName(indentProp);
	}
	public void process(Attr val, ParserContext context) throws ParserException {
		// An indent specified on the element wins; otherwise a non-auto margin removes any indent
		// attribute before it is stored.
		if (context.specified.get(correspondingIndent) != null) {
			// margins have no effect if xxx-indent is in effect
			return;
		}
		// "auto" margins are ignored
		if (val instanceof Attr.Word && val.word().equals("auto")) {
			return;
		}
		context.removeAttribute(correspondingIndent);
		super.process(val, context);
	}
}
