/*
 * Expands a white-space style value into linefeed treatment, white-space collapse, white-space
 * treatment and wrap option, setting all four in that order. "inherit" is forwarded to each, the
 * keywords normal, nowrap and pre map to fixed sets of values, and anything else raises
 * ParserException.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class WhiteSpace extends Attn {

    private final Attn whitespaceCollapse;
    private final Attn whitespaceTreatment;
    private final Attn linefeedTreatment;
    private final Attn wrapOption;

    public WhiteSpace(String name) throws ParserException {
        super(name);
        whitespaceCollapse = $white_space_collapse;
        whitespaceTreatment = $white_space_treatment;
        linefeedTreatment = $linefeed_treatment;
        wrapOption = $wrap_option;
    }

    public void process(String value, ParserContext pc) throws ParserException {
        if (value.trim().equals("inherit")) {
            linefeedTreatment.process("inherit", pc);
            whitespaceCollapse.process("inherit", pc);
            whitespaceTreatment.process("inherit", pc);
            wrapOption.process("inherit", pc);
            return;
        }
        // Lengths and other non-word values are not accepted here and fall to the final else.
        Attr attr = AttributeParser.parse(value).evaluate(pc, this);
        if (attr instanceof Attr.Word) {
            String val = attr.word();
            // "normal" and "nowrap" differ only in the wrap option: both turn linefeeds into
            // spaces, collapse white space and drop spaces next to linefeeds.
            if (val.equals("normal")) {
                linefeedTreatment.process("treat-as-space", pc);
                whitespaceCollapse.process("true", pc);
                whitespaceTreatment.process("ignore-if-surrounding-linefeed", pc);
                wrapOption.process("wrap", pc);
            } else if (val.equals("nowrap")) {
                linefeedTreatment.process("treat-as-space", pc);
                whitespaceCollapse.process("true", pc);
                whitespaceTreatment.process("ignore-if-surrounding-linefeed", pc);
                wrapOption.process("no-wrap", pc);
            } else if (val.equals("pre")) {
                // "pre" keeps linefeeds and spaces as written and turns wrapping off.
                linefeedTreatment.process("preserve", pc);
                whitespaceCollapse.process("false", pc);
                whitespaceTreatment.process("preserve", pc);
                wrapOption.process("no-wrap", pc);
            } else {
                throw new ParserException("Invalid keyword in property value: " + name + "=\"" + value + "\"");
            }
        } else {
            throw new ParserException("Invalid property value: " + name + "=\"" + value + "\"");
        }
    }

}
