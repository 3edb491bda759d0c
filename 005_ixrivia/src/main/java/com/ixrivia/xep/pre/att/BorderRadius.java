/*
 * Expands a border radius shorthand into eight longhand attributes, an x and a y radius for each
 * corner. The constructor looks these up by name. The value is split on "/". The first part always
 * gives the x radii, and it also gives the y radii when there is no slash. The second part, when
 * present, gives only the y radii. Each part holds one to four tokens that fill the corners in the
 * order top-left, top-right, bottom-right, bottom-left. Every token must be of type 8192, or a
 * ParserException is thrown.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Stack;

public class BorderRadius extends Attn {

	/**
	 * Each field receives one resolved token value through its own process call, so the longhand
	 * does its own type checking.
	 */
	private Typed top_left_x;
	private Typed top_left_y;
	private Typed top_right_x;
	private Typed top_right_y;
	private Typed bottom_right_x;
	private Typed bottom_right_y;
	private Typed bottom_left_x;
	private Typed bottom_left_y;

	public BorderRadius(String s) throws ParserException {
		super(s);

		top_left_x = (Typed) byName("border-top-left-x-radius");
		top_left_y = (Typed) byName("border-top-left-y-radius");
		top_right_x = (Typed) byName("border-top-right-x-radius");
		top_right_y = (Typed) byName("border-top-right-y-radius");
		bottom_right_x = (Typed) byName("border-bottom-right-x-radius");
		bottom_right_y = (Typed) byName("border-bottom-right-y-radius");
		bottom_left_x = (Typed) byName("border-bottom-left-x-radius");
		bottom_left_y = (Typed) byName("border-bottom-left-y-radius");
	}


	public void process(String value, ParserContext context) throws ParserException {
		Token tok;
		Stack tk;
		// For "4pt 2pt/1pt", values[0] is "4pt 2pt" and gives the x radii, and values[1] is "1pt"
		// and gives the y radii.
		String values[] = value.split("/");
		tk = AttributeParser.parseShorthand(values[0]);
		switch (tk.size()) {
		case 4:
			tok = (Token) tk.elementAt(0);
			Token tok1 = (Token) tk.elementAt(1);
			Token tok2 = (Token) tk.elementAt(2);
			Token tok3 = (Token) tk.elementAt(3);
			if (tok.type == 8192 && tok1.type == 8192 && tok2.type == 8192 && tok3.type == 8192) {
				top_left_x.process(tok.value, context);
				top_right_x.process(tok1.value, context);
				bottom_right_x.process(tok2.value, context);
				bottom_left_x.process(tok3.value, context);
				// The y radii copy the x tokens only when no slash was present. Otherwise the
				// second part sets them later.
				if (values.length==1) {
					top_left_y.process(tok.value, context);
					top_right_y.process(tok1.value, context);
					bottom_right_y.process(tok2.value, context);
					bottom_left_y.process(tok3.value, context);
				}
			} else
				throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + value + "\"");
			break;
		// Three tokens reuse the second token for bottom-left. For "1pt 2pt 3pt" the result is
		// top-left 1pt, top-right 2pt, bottom-right 3pt and bottom-left 2pt.
		case 3:
			tok = (Token) tk.elementAt(0);
			tok1 = (Token) tk.elementAt(1);
			tok2 = (Token) tk.elementAt(2);
			if (tok.type == 8192 && tok1.type == 8192 && tok2.type == 8192) {
				top_left_x.process(tok.value, context);
				top_right_x.process(tok1.value, context);
				bottom_right_x.process(tok2.value, context);
				bottom_left_x.process(tok1.value, context);
				if (values.length==1) {
					top_left_y.process(tok.value, context);
					top_right_y.process(tok1.value, context);
					bottom_right_y.process(tok2.value, context);
					bottom_left_y.process(tok1.value, context);
				}
			} else
				throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + value + "\"");
			break;
		// Two tokens fill the diagonals. For "1pt 2pt", top-left and bottom-right get 1pt, and
		// top-right and bottom-left get 2pt.
		case 2:
			tok = (Token) tk.elementAt(0);
			tok1 = (Token) tk.elementAt(1);
			if (tok.type == 8192 && tok1.type == 8192) {
				top_left_x.process(tok.value, context);
				bottom_right_x.process(tok.value, context);
				top_right_x.process(tok1.value, context);
				bottom_left_x.process(tok1.value, context);
				if (values.length==1) {
					top_left_y.process(tok.value, context);
					top_right_y.process(tok1.value, context);
					bottom_right_y.process(tok.value, context);
					bottom_left_y.process(tok1.value, context);
				}
			} else
				throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + value + "\"");
			break;
		// A single token sets all four corners.
		case 1:
			tok = (Token) tk.elementAt(0);
			if (tok.type == 8192) {
				top_left_x.process(tok.value, context);
				top_right_x.process(tok.value, context);
				bottom_right_x.process(tok.value, context);
				bottom_left_x.process(tok.value, context);
				if (values.length==1) {
					top_left_y.process(tok.value, context);
					top_right_y.process(tok.value, context);
					bottom_right_y.process(tok.value, context);
					bottom_left_y.process(tok.value, context);
				}
			} else
				throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + value + "\"");
			break;
		// Zero tokens also land here, so an empty part raises the same "Too many tokens" error as
		// five or more tokens.
		default:
			throw new ParserException("Too many tokens in shorthand: " + name + "=\"" + value + "\"");
		}
		  // The part after the slash uses the same one-to-four token mapping, but it writes only
		  // the y radii. Its errors still quote the whole original value.
		  if(values.length==2){
			  tk = AttributeParser.parseShorthand(values[1]);
				switch (tk.size()) {
				case 4:
					tok = (Token) tk.elementAt(0);
					Token tok1 = (Token) tk.elementAt(1);
					Token tok2 = (Token) tk.elementAt(2);
					Token tok3 = (Token) tk.elementAt(3);
					if (tok.type == 8192 && tok1.type == 8192 && tok2.type == 8192 && tok3.type == 8192) {
						top_left_y.process(tok.value, context);
						top_right_y.process(tok1.value, context);
						bottom_right_y.process(tok2.value, context);
						bottom_left_y.process(tok3.value, context);
					} else
						throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + value + "\"");
					break;
				case 3:
					tok = (Token) tk.elementAt(0);
					tok1 = (Token) tk.elementAt(1);
					tok2 = (Token) tk.elementAt(2);
					if (tok.type == 8192 && tok1.type == 8192 && tok2.type == 8192) {
						top_left_y.process(tok.value, context);
						top_right_y.process(tok1.value, context);
						bottom_right_y.process(tok2.value, context);
						bottom_left_y.process(tok1.value, context);
					} else
						throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + value + "\"");
					break;
				case 2:
					tok = (Token) tk.elementAt(0);
					tok1 = (Token) tk.elementAt(1);
					if (tok.type == 8192 && tok1.type == 8192) {
						top_left_y.process(tok.value, context);
						bottom_right_y.process(tok.value, context);
						top_right_y.process(tok1.value, context);
						bottom_left_y.process(tok1.value, context);
					} else
						throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + value + "\"");
					break;
				case 1:
					tok = (Token) tk.elementAt(0);
					if (tok.type == 8192) {
						top_left_y.process(tok.value, context);
						top_right_y.process(tok.value, context);
						bottom_right_y.process(tok.value, context);
						bottom_left_y.process(tok.value, context);
					} else
						throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + value + "\"");
					break;
				default:
					throw new ParserException("Too many tokens in shorthand: " + name + "=\"" + value + "\"");
				}
		  }
	}
}
