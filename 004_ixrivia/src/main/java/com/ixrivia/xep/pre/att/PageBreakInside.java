/*
 * Maps a shorthand onto $keep_together_within_column: "inherit" is forwarded as is, "avoid"
 * becomes "always", "auto" leaves the property unset, and any other keyword or non-keyword value
 * raises ParserException.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class PageBreakInside extends Attn {

    public PageBreakInside(String name) throws ParserException {
        super(name);
    }

    public void process(String value, ParserContext pc) throws ParserException {
        // The raw string is trimmed only for this test; other values go through the attribute
        // parser and are evaluated in the current context before the keyword check.
        if (value.trim().equals("inherit")) {
            $keep_together_within_column.process("inherit", pc);
            return;
        }
        Attr attr = AttributeParser.parse(value).evaluate(pc, this);
        if (attr instanceof Attr.Word) {
            String val = attr.word();
            if (val.equals("avoid")) {
                $keep_together_within_column.process("always", pc);
            } else if (val.equals("auto")) {
                // do nothing
            } else {
                throw new ParserException("Invalid keyword in property value: " + name + "=\"" + value + "\"");
            }
        } else {
            throw new ParserException("Invalid property value: " + name + "=\"" + value + "\"");
        }
    }

}
