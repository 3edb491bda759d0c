/*
 * Checks the writing-mode property against eight direction keywords, with three short forms mapped
 * onto them. Only lr-tb and rl-tb are kept as given. Any other keyword is reported through the
 * session and replaced by the property default. The chosen value is then stored on the context and
 * passed to it as the current writing mode.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class WritingModeSpec extends Enumerated {

    public WritingModeSpec(String name, String defvalue) throws ParserException {
        super(name, defvalue, new String[]{
            "lr-tb", "rl-tb", "tb-lr", "tb-rl", "lr-bt", "rl-bt", "bt-lr", "bt-rl"});
        addAlias("lr", "lr-tb");
        addAlias("rl", "rl-tb");
        addAlias("tb", "tb-rl");
    }

    public void process(Attr v, ParserContext pc) throws ParserException {
        v = v.evaluate(pc, this);
        // Aliases are looked up after the first evaluation, and the alias target is evaluated
        // again. For example, tb becomes tb-rl, which then takes the unsupported branch and falls
        // back to the default.
        Attr alias = (Attr) aliases.get(v);
        if (alias != null) {
            v = alias.evaluate(pc, this);
        }
        if (v instanceof Expr) {
            throw new ParserException("Could not evaluate expression " + v.toString() + " in attribute " + name);
        }
        if (keywords.containsKey(v)) {
            if (v.word().equals("lr-tb") || v.word().equals("rl-tb")) {
                // supported as is
            } else {
                pc.session.info("Writing mode '" + v.word() + "' not yet supported; defaulting to " + Attn.$writing_mode.defaultValue.word());
                v = Attn.$writing_mode.defaultValue;
            }
            // The attribute and the context's writing mode both receive the same value, which is
            // the default whenever a substitution happened.
            pc.addAttribute(this, v);
            pc.setWritingMode(v.word());
        } else {
            normalize(v, pc);
        }
    }
}
