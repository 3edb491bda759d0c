/*
 * Expands a vertical-align style value into four properties: alignment baseline, alignment adjust,
 * baseline shift and dominant baseline. Every accepted value sets all four, in the same order.
 * Keywords choose an alignment baseline or a baseline shift, and a length or percentage becomes
 * the alignment adjust while the other three take neutral values.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class VerticalAlign extends Attn {

    private final Attn alignAdjust;
    private final Attn alignBase;
    private final Attn baseShift;
    private final Attn domBase;

    public VerticalAlign(String name) throws ParserException {
        super(name);
        alignAdjust = $alignment_adjust;
        alignBase = $alignment_baseline;
        baseShift = $baseline_shift;
        domBase = $dominant_baseline;
    }

    public void process(String value, ParserContext pc) throws ParserException {
        // There is no separate "inherit" branch; every value is parsed and evaluated here, and
        // anything that is neither a listed keyword nor a length or percentage raises
        // ParserException.
        Attr attr = AttributeParser.parse(value).evaluate(pc, this);
        if (attr instanceof Attr.Word) {
            String val = attr.word();
            // Keyword table: top, text-top, middle, bottom and text-bottom choose before-edge,
            // text-before-edge, middle, after-edge and text-after-edge as the alignment baseline;
            // sub and super keep the baseline alignment and move the baseline shift instead.
            if (val.equals("baseline")) {
                alignBase.process("baseline", pc);
                alignAdjust.process("auto", pc);
                baseShift.process("baseline", pc);
                domBase.process("auto", pc);
            } else if (val.equals("top")) {
                alignBase.process("before-edge", pc);
                alignAdjust.process("auto", pc);
                baseShift.process("baseline", pc);
                domBase.process("auto", pc);
            } else if (val.equals("text-top")) {
                alignBase.process("text-before-edge", pc);
                alignAdjust.process("auto", pc);
                baseShift.process("baseline", pc);
                domBase.process("auto", pc);
            } else if (val.equals("middle")) {
                alignBase.process("middle", pc);
                alignAdjust.process("auto", pc);
                baseShift.process("baseline", pc);
                domBase.process("auto", pc);
            } else if (val.equals("bottom")) {
                alignBase.process("after-edge", pc);
                alignAdjust.process("auto", pc);
                baseShift.process("baseline", pc);
                domBase.process("auto", pc);
            } else if (val.equals("text-bottom")) {
                alignBase.process("text-after-edge", pc);
                alignAdjust.process("auto", pc);
                baseShift.process("baseline", pc);
                domBase.process("auto", pc);
            } else if (val.equals("sub")) {
                alignBase.process("baseline", pc);
                alignAdjust.process("auto", pc);
                baseShift.process("sub", pc);
                domBase.process("auto", pc);
            } else if (val.equals("super")) {
                alignBase.process("baseline", pc);
                alignAdjust.process("auto", pc);
                baseShift.process("super", pc);
                domBase.process("auto", pc);
            } else {
                throw new ParserException("Invalid keyword in property value: " + name + "=\"" + value + "\"");
            }
        } else if (attr instanceof Attr.Length || attr instanceof Attr.Percentage) {
            alignBase.process("baseline", pc);
            alignAdjust.process(attr.toString(), pc);
            baseShift.process("baseline", pc);
            domBase.process("auto", pc);
        } else {
            throw new ParserException("Invalid property value: " + name + "=\"" + value + "\"");
        }
    }

}
