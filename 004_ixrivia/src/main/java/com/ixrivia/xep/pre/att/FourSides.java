/*
 * Expands a shorthand of one to four values onto four side attributes, using the top, right,
 * bottom, left assignment. The constructor looks up the side attributes once by name from a
 * wildcard pattern. process then tokenizes the value and passes each side its token's value.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Stack;

/** 4sides notation sets the top, right, bottom and left properties from one to four values */
public class FourSides extends Attn {
	private AbsoluteSide top;
	private AbsoluteSide bottom;
	private AbsoluteSide left;
	private AbsoluteSide right;

    /**
     * Only the first '*' is replaced, so the pattern "x-*-y" yields "x-top-y", "x-bottom-y",
     * "x-right-y" and "x-left-y". Each name must resolve to an AbsoluteSide, or the cast throws.
     */
    public FourSides(String name, String wildcarded) throws ParserException {
		super(name);
		char ws = '*';
		int ww = wildcarded.indexOf(ws);
		if (ww == -1) {
			throw new ParserException("The third argument to create an AbsoluteSide must contain a wildcard character");
		}
		String prefix = wildcarded.substring(0, ww);
		String suffix = wildcarded.substring(ww+1);
		top = (AbsoluteSide)byName(prefix+"top"+suffix);
		bottom = (AbsoluteSide)byName(prefix+"bottom"+suffix);
		right = (AbsoluteSide)byName(prefix+"right"+suffix);
		left = (AbsoluteSide)byName(prefix+"left"+suffix);
	}
	
	public void process(String val, ParserContext context) throws ParserException {
        Stack stack = null;
		stack = AttributeParser.parseShorthand(val);
        Token token, t1, t2, t3;
        // Every case checks all token types before processing any side, so a malformed value sets
        // nothing. A side whose processing throws partway still leaves the earlier sides set.
        switch (stack.size()) {
        	case 1:
        		token = (Token)stack.elementAt(0);
        		if (token.type != 8192) {
		            throw new ParserException("Incorrect shorthand structure: "+name+"=\""+val+"\"");
        		}
		        top.process(token.value, context);
		        bottom.process(token.value, context);
		        right.process(token.value, context);
		        left.process(token.value, context);
	        	break;
        	// With two values, the first goes to top and bottom and the second to left and right.
        	case 2:
        		t1 = (Token)stack.elementAt(0);
        		t2 = (Token)stack.elementAt(1);
        		if (t1.type != 8192 || t2.type != 8192) {
		            throw new ParserException("Incorrect shorthand structure: "+name+"=\""+val+"\"");
        		}
               	top.process(t1.value, context);
               	bottom.process(t1.value, context);
    	      	left.process(t2.value, context);
        	   	right.process(t2.value, context);
        	   	break;
        	// With three values, the order is top, then left and right together, then bottom.
        	case 3:
        		t1 = (Token)stack.elementAt(0);
        		t2 = (Token)stack.elementAt(1);
        		t3 = (Token)stack.elementAt(2);
        		if (t1.type != 8192 || t2.type != 8192 || t3.type != 8192) {
		            throw new ParserException("Incorrect shorthand structure: "+name+"=\""+val+"\"");
        		}
               	top.process(t1.value, context);
               	left.process(t2.value, context);
        	   	right.process(t2.value, context);
        	  	bottom.process(t3.value, context);
        	   	break;
        	// Four values are assigned clockwise, starting from top.
        	case 4:
        		t1 = (Token)stack.elementAt(0);
        		t2 = (Token)stack.elementAt(1);
        		t3 = (Token)stack.elementAt(2);
        		Token t4 = (Token)stack.elementAt(3);
        		if (t1.type != 8192 || t2.type != 8192 
        				|| t3.type != 8192 
        				|| t4.type != 8192) {
		            throw new ParserException("Incorrect shorthand structure: "+name+"=\""+val+"\"");
        		}
               	top.process(t1.value, context);
               	right.process(t2.value, context);
        	  	bottom.process(t3.value, context);
        	   	left.process(t4.value, context);
        	break;
        // Zero tokens, as well as five or more, end up here.
        default:
            throw new ParserException("Too many tokens in shorthand: "+name+"=\""+val+"\"");
        }
	}
}
