package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 *	Height/width alias: resolves to the horizontal or the vertical property
 *	depending on whether the active writing mode is horizontal.
 */ 
public class HeightWidth extends Attn implements Alias {
	private Attn substHorz;
	private Attn substVert;

	public Attn resolveAlias(ParserContext context) {
		// Chosen on each call from the active writing mode, so the same attribute maps to
		// different targets in different contexts.
		return context.activeMode.isHorizontal? substHorz : substVert;
	}

	public HeightWidth(String name, String hname, String vname) throws ParserException {
		super(name);
		substHorz = byName(hname);
		substVert = byName(vname);
	}
	public void process(String val, ParserContext context) throws ParserException {
		resolveAlias(context).process(val, context);
	}
}
