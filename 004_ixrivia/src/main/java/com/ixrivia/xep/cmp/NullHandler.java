/*
 * Implements ElementHandler with empty start and end callbacks, so every element passed to it is
 * dropped without effect.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.ElementHandler;

/**
 * A handler which ignores everything.
 */

class NullHandler implements ElementHandler {
	public void startElement (short id, AttList attlist) throws CompilerException {}
	public void endElement (short id) throws CompilerException {}	
}
