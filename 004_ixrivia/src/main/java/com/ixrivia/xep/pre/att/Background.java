/*
 * Expands the background shorthand into its five component properties. An inherit value is passed
 * to all five. Otherwise the value is tokenized and each token is sorted by kind into color,
 * image, repeat, attachment or position; the first value of each kind is kept and later ones are
 * warned about. After the scan every component is processed, with its initial value filled in
 * where the shorthand gave none, so the shorthand always resets all five.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Enumeration;
import java.util.Stack;

public class Background extends Attn {
    private Attn bgcolor = Attn.$background_color;
    private Attn bgimage = Attn.$background_image;
    private Attn bgrepeat = Attn.$background_repeat;
    private Attn bgattach = Attn.$background_attachment;
    private Attn bgpos = Attn.$background_position;

    public Background(String n) throws ParserException {
        super(n);
    }

    public void process(String s, ParserContext context) throws ParserException {
    
        // Only a value that is exactly inherit after trimming takes this path; inherit mixed with
        // other tokens is treated as an ordinary word.
        if (s.trim().equals("inherit")) {
            bgcolor.process("inherit",context);
            bgimage.process("inherit",context);
            bgrepeat.process("inherit",context);
            bgattach.process("inherit",context);
            bgpos.process("inherit",context);
        } else {
            Stack stack = AttributeParser.parseShorthand(s);
            Enumeration e = stack.elements();
            String colorValue = null;
            String imageValue = null;
            String repeatValue = null;
            String attachValue = null;
            String posValue = null;
            // True right after a first position token, allowing one more position token to join
            // it; a token of any other kind clears it.
            boolean expectPosValue2 = false;
            while (e.hasMoreElements()) {
                Token t = (Token)e.nextElement();
                // Tokens of any other type are warned about and dropped.
                if (t.type == 8192) {
                    if (t.value instanceof Attr.Word) {
                        String w = t.value.word();
                        // Color names are tested first, so a word that is also a predefined color
                        // is always taken as the color.
                        if (w.equals("transparent") || ColorSpec.predefinedColors.get(w) != null) {
                            expectPosValue2 = false;
                            if (colorValue != null)
                                context.session.warning("Color defined twice in '" + name + "' shorthand: second definition ignored");
                            else
                                colorValue = w;
                        } else if (w.equals("repeat") || w.equals("no-repeat") || w.equals("repeat-x") || w.equals("repeat-y")) {
                            expectPosValue2 = false;
                            if (repeatValue != null)
                                context.session.warning("Tiling defined twice in '" + name + "' shorthand: second definition ignored");
                            else
                                repeatValue = w;
                        } else if (w.equals("scroll") || w.equals("fixed")) {
                            expectPosValue2 = false;
                            if (attachValue != null)
                                context.session.warning("Attachment defined twice in '" + name + "' shorthand: second definition ignored");
                            else
                                attachValue = w;
                        } else if (w.equals("none") || w.startsWith("url(")) {
                            expectPosValue2 = false;
                            if (imageValue != null)
                                context.session.warning("Image URL defined twice in '" + name + "' shorthand: second definition ignored");
                            else
                                imageValue = w;
                        } else if (w.equals("top") || w.equals("bottom") || w.equals("right") || w.equals("left") || w.equals("center")) {
                          // Position takes at most two adjacent tokens: "left top" yields "left
                          // top", but in "left red top" the color clears the flag and top is
                          // warned about as misplaced.
                          if (posValue == null) {
                            expectPosValue2 = true;
                            posValue = w;
                          } else if (expectPosValue2) {
                            expectPosValue2 = false;
                            posValue = posValue + " " + w;
                          } else {
                            context.session.warning("Misplaced token in '" + name + "' shorthand: " + w);
                          }
                        } else {
                          context.session.warning("Ignored unexpected token in '" + name + "' shorthand: " + w);
                        }
                    } else if (t.value instanceof Attr.Length || t.value instanceof Attr.Percentage) {
                      // Lengths and percentages share the position slot with keywords, so "top
                      // 10pt" gives the position "top 10pt".
                      if (posValue == null) {
                        expectPosValue2 = true;
                        posValue = t.value.toString();
                      } else if (expectPosValue2) {
                        expectPosValue2 = false;
                        posValue = posValue + " " + t.value.toString();
                      } else {
                        context.session.warning("Ignored unexpected token in '" + name + "' shorthand: " + t.value.toString());
                      }
                    } else if (t.value instanceof Attr.Color) {
                        expectPosValue2 = false;
                        if (colorValue != null)
                            context.session.warning("Color defined twice in '" + name + "' shorthand: second definition ignored");
                        else
                            colorValue = t.value.toString();
                    }
                } else {
                    expectPosValue2 = false;
                    context.session.warning("Unexpected token type in '" + name + "' shorthand: " + t.getTypeName() + ", token ignored");
                }
            }
            // The defaults are transparent, none, repeat, scroll and 0% 0%; "red" alone therefore
            // also resets image, repeat, attachment and position.
            bgcolor.process((colorValue == null) ? "transparent" : colorValue, context);
            bgimage.process((imageValue == null) ? "none" : imageValue, context);
            bgrepeat.process((repeatValue == null) ? "repeat" : repeatValue, context);
            bgattach.process((attachValue == null) ? "scroll" : attachValue, context);
            bgpos.process((posValue == null) ? "0% 0%" : posValue, context);
        }
    }


}
