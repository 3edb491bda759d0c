package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;

/** Attribute parser that goes nowhere. */
public class NoOp extends Attn {
	/** Represents an attribute that parses but does not store. */
	public NoOp(String name) {
		super(name);
	}
	/**
	 * The value is accepted and discarded; no attribute is added.
	 */
	public void process(String v, ParserContext eh) {
		// plain do nothing
	}
}
