/*
 * Expands the 'font' shorthand into its sub-properties by handing each token to the matching
 * attribute parser. "inherit" changes nothing, and a system font name is replaced by its shorthand
 * text and parsed again. Otherwise size-adjust, stretch, style, weight, variant and line height
 * are reset first. Leading keywords are then consumed, and the first other token becomes the font
 * size. An optional slash-marked token sets the three line-height components, and everything left
 * is joined into the font family.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Enumeration;
import java.util.Stack;

/** Attribute parser for 'font' property */
public class FontSpec extends Attn {
	/**
	 * Maps system font keywords to shorthand strings; none of those strings is itself a key, so
	 * the recursive call in process stops after one step.
	 */
	public static final Hashtable sysFonts = new Hashtable();
	static {
		sysFonts.put("caption", "bold 10pt Helvetica");
		sysFonts.put("icon", "8pt Helvetica");
		sysFonts.put("menu", "8pt Helvetica");
		sysFonts.put("message-box", "9pt Helvetica");
		sysFonts.put("small-caption", "bold 8pt Helvetica");
		sysFonts.put("status-bar", "8pt Helvetica");
	}
	/** FontSpec represents a shorthand for 'font' property. */
	public FontSpec(String name) throws ParserException {
		super(name);
	}

	public void process(String val, ParserContext eh) throws ParserException {
		// "inherit" leaves all font properties untouched
		if (val.trim().equals("inherit")) {
			return;
		}
		String sysFontTranslation = (String)sysFonts.get(val.trim());
		if (sysFontTranslation != null) {
			process(sysFontTranslation, eh);
			return;
		}

// These resets run before tokenizing, so on every call the parts the shorthand leaves out get
// these values.
$font_size_adjust.process("none", eh); 
$font_stretch.process("normal", eh);
$font_style.process("normal", eh);
$font_weight.process("normal", eh);
$font_variant.process("normal", eh);
$line_height.process("normal", eh);

		Stack stack = AttributeParser.parseShorthand(val);
		Enumeration e = stack.elements();
		Token token = null;

// For "bold italic 12pt Times", bold goes to weight, italic goes to style, and 12pt ends the loop
// as the size. Running out of tokens here, or meeting a token that is not type 8192, throws.
l1:		while (true) {
			if (e.hasMoreElements()) {
				token = (Token)e.nextElement();
			} else {
				throw new ParserException("Invalid shorthand structure - cannot find font size specifier: "+name+"=\""+val+"\"");
			}
			if (token.type != 8192) {
				throw new ParserException("Invalid shorthand structure - unexpected token type "+token.getTypeName()
					+" in shorthand '"+name+"'");
			}
			// Reuse pieces from other attribute parsers
			if (token.value instanceof Attr.Word) {
				String word = token.value.word();
				if (word.equals("normal")) continue;

				if (word.equals("italic") || word.equals("oblique") || word.equals("backslant")) {
					((Parsed)$font_style).process(token.value, eh);
					continue;
				}

				if (word.equals("bold") || word.equals("lighter") || word.equals("bolder")) {
					((Parsed)$font_weight).process(token.value, eh);
					continue;
				}

				if (word.equals("small-caps")) {
					((Parsed)$font_variant).process(token.value, eh);
					continue;
				}
			} else if(token.value instanceof Attr.Count) {
				int count = token.value.count();
				
				// Only the nine hundreds from 100 to 900 count as weights; 150 or 1000 ends the
				// loop and is parsed as a size.
				if (count == 100 || count == 200 || count == 300 || count == 400
					|| count == 500 || count == 600 || count == 700 || count == 800 || count == 900) {
					((Parsed)$font_weight).process(token.value, eh);
					continue;
				}
			}
			// anything else should denote font size
			break l1;
		}
		((Parsed)$font_size).process(token.value, eh);

		// A family is required after the size, so a value that ends at the size is an error.
		if (e.hasMoreElements()) {
			token = (Token)e.nextElement();
		}
		else {
			throw new ParserException("Invalid shorthand structure - two or more tokens expected: "+name+"=\""+val+"\"");
		}

		// an optional slash introduces the line height
		if (token.type == 128) {
			if (e.hasMoreElements()) {
				token = (Token)e.nextElement();
			}
			else {
				throw new ParserException("Invalid shorthand structure - slash should be followed by a line height specifier: "+name+"=\""+val+"\"");
			}
			((Parsed)$line_height_optimum).process(token.value, eh);
			((Parsed)$line_height_minimum).process(token.value, eh);
			((Parsed)$line_height_maximum).process(token.value, eh);
			if (e.hasMoreElements()) {
				token = (Token)e.nextElement();
			}
			else {
				throw new ParserException("Invalid shorthand structure - cannot find font family definition: "+name+"=\""+val+"\"");
			}
		}
		// The family text starts with the current token; each later value token is appended after
		// a space, and each type-8 token appends ", ".
		String ffamily = token.value.toString();
		while (e.hasMoreElements()) {
			token = (Token)e.nextElement();
			if (token.type == 8) {
				ffamily += ", ";
			} else {
				if (token.value != null) {
					ffamily += " "+token.value.toString();
				}
			}
		}
		$font_family.process(ffamily, eh);
	}
}
