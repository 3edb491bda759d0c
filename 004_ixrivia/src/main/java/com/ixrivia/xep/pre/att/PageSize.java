/*
 * Splits a page size shorthand into a page width and a page height, handing each part to the
 * Parsed properties held in width and height. parseShorthand tokenises the value. One token sets
 * both dimensions, or for portrait and landscape picks the configured default width and height in
 * the right order. Two tokens set width then height, and any other count is rejected.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Stack;

public class PageSize extends Attn {

    /**
     * Both fields are cast to Parsed so that process can pass already parsed Attr values from the
     * tokens rather than strings.
     */
    private final Parsed width;
    private final Parsed height;

    public PageSize(String name) throws ParserException {
        super(name);
        width = (Parsed) $page_width;
        height = (Parsed) $page_height;
    }

    public void process(String value, ParserContext pc) throws ParserException {
        if (value.trim().equals("inherit")) {
            width.process("inherit", pc);
            height.process("inherit", pc);
            return;
        }
        Token tw = null;
        Token th = null;
        Stack stack = AttributeParser.parseShorthand(value);
        switch (stack.size()) {
            case 1:
                tw = (Token) stack.elementAt(0);
                if (tw.type == 8192) {
                    if (tw.value instanceof Attr.Word) {
                        String v = tw.value.word();
                        // Orientation words are resolved against the configured defaults. If the
                        // default width is smaller than the default height, portrait keeps width
                        // and height as configured and landscape swaps them; otherwise portrait
                        // swaps them and landscape keeps them. Example: defaults of width 210 and
                        // height 297 give portrait width default-page-width() and height
                        // default-page-height().
                        boolean wider = pc.session.config.PAGE_WIDTH < pc.session.config.PAGE_HEIGHT; // default orientation
                        if ("portrait".equals(v)) {
                            width.process(wider ?
                                    "default-page-width()" :
                                    "default-page-height()", pc);
                            height.process(wider ?
                                    "default-page-height()" :
                                    "default-page-width()", pc);
                            break;
                        } else if ("landscape".equals(v)) {
                            width.process(wider ?
                                    "default-page-height()" :
                                     "default-page-width()", pc);
                            height.process(wider ?
                                    "default-page-width()" :
                                    "default-page-height()", pc);
                            break;
                        }
                    }
                    // Any other single value, keyword or not, is used for both dimensions, giving
                    // a square page.
                    width.process(tw.value, pc);
                    height.process(tw.value, pc);
                    break;
                } else {
                    throw new ParserException("Incorrect shorthand structure: " + name
                            + "=\"" + value + "\"");
                }
            case 2:
                tw = (Token) stack.elementAt(0);
                th = (Token) stack.elementAt(1);
                if (tw.type == 8192 && th.type == 8192) {
                    width.process(tw.value, pc);
                    height.process(th.value, pc);
                    break;
                } else {
                    throw new ParserException("Incorrect shorthand structure: " + name
                            + "=\"" + value + "\"");
                }
            // Reached for any other token count, including an empty shorthand with zero tokens.
            default:
                throw new ParserException("Too many tokens in shorthand: " + name
                        + "=\"" + value + "\"");
        }
    }

}
