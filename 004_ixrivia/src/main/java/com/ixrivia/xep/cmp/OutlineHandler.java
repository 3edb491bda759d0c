/*
 * Builds the bookmark tree for the outline from element callbacks. Id 103 opens a bookmark whose
 * parent is the one currently open, appends it to outline and pushes that parent on bstack; its
 * end pops the parent back. Text (id 0) is appended to the label of the innermost open bookmark
 * and throws outside one. Ids 22 and 102 are accepted with no effect, and any other id throws
 * CompilerException.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.Stack;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.ElementHandler;

/**
 * Bookmark handler.
 */

class OutlineHandler implements ElementHandler {
	
	private final Session session;
	private final Outline outline;
	private Stack bstack = new Stack();
	/**
	 * Null at top level, so a first-level bookmark gets a null parent.
	 */
	private Item.Bookmark b = null;
	
	OutlineHandler (Outline outline, Session session) {
		this.outline = outline;
		this.session = session;
	}

	public void startElement (short id, AttList attlist) throws CompilerException {
		switch (id) {
			case 0:
				if (b == null)
					throw new CompilerException("Invalid element "+Elem.getName(id)+" in outline");
				b.label += attlist.get(Attn.$TEXT).word();
				break;
			case 22:
				break;
			case 102:
				break;
			case 103:
				bstack.push(b);
				b = new Item.Bookmark(attlist, b, session);
				outline.append(b);
				break;
			default:
				throw new CompilerException("Invalid element "+Elem.getName(id)+" in outline");
		}
	}
	
	public void endElement (short id) throws CompilerException {
		switch (id) {
			case 0:
				break;
			case 22:
				break;
			case 102:
				break;
			case 103:
				b = (Item.Bookmark)bstack.pop();
				break;
			default:
				throw new CompilerException("Invalid element "+Elem.getName(id)+" in outline");
		}
	}
	
}
