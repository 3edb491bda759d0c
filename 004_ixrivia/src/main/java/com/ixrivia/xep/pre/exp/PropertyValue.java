package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.att.Alias;

/**
 * <p>Property value expression. This is a superclass for all property-value
 * functions taking either no arguments, current property being resolved
 * (e.g. &lt;length&gt;) or a property name as string (&lt;name&gt;).</p>
 *
 */
public abstract class PropertyValue extends Expr {

    protected Attr arg = null;
    /**
     * Set by preevaluate when the argument is a literal word. When set, it takes precedence over
     * the argument at evaluation.
     */
    protected Attn name = null;

    public PropertyValue() {
        this(null);
    }

    public PropertyValue(Attr arg) {
        this.arg = arg;
    }

    @Override
    public final String toString() {
        return getName() + "(" + (arg == null ? "" : arg.toString()) + ")";
    }

    /**
     * Returns name of the property value function.
     *
     * @return name of this function
     */
    abstract protected String getName();

    @Override
    public final Attr initialize(Attr[] args) throws ParserException {
        // A null and an empty argument list both mean the function refers to the property
        // currently being resolved.
        if (args == null) {
            arg = null;
        } else if (args.length == 0) {
            arg = null;
        } else if (args.length == 1) {
            arg = args[0];
        } else {
            throw new ParserException("Property-value function " + getName()
                    + " accepts zero or one arguments");
        }
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        if (arg != null) {
            Attr a = arg.preevaluate();
            // Only a literal word can be fixed early. Any other argument is evaluated later, in
            // evaluate.
            if (a instanceof Attr.Word) {
                name = Attn.byName(a.word());
            }
        }
        return this;
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n)
            throws ParserException {
        Attn propname = n;
        // Priority: the name cached by preevaluate, then the argument evaluated now, then the
        // property being resolved.
        if (name != null) {
            propname = name;
        } else if (arg != null) {
            Attr a = arg.evaluate(pc, n);
            if (a instanceof Attr.Word) {
                propname = Attn.byName(a.word());
            } else {
                // An argument that does not evaluate to a word leaves the whole call unresolved.
                return this;
            }
        }
        // Aliases are resolved against the context first, so calculate sees the aliased property.
        if (propname instanceof Alias) {
            propname = ((Alias) propname).resolveAlias(pc);
        }
        Attr res = calculate(pc, propname);
        // Subclasses return null when a value cannot be resolved. This turns that into a
        // ParserException.
        if (res == null) {
            throw new ParserException("Cannot resolve expression "
                    + toString());
        }
        return res;
    }

    /**
     * Whether the function takes the value of property n itself: with no argument, or with n's
     * name.
     */
    public final boolean isOwnValue(Attn n) {
        return name == null ? arg == null : name == n;
    }

    /**
     * This method has to be implemented by every property-value function.
     *
     * @param pc parser context
     * @param propname name of property which value is being referenced
     * @return expression value
     */
    abstract protected Attr calculate(ParserContext pc, Attn propname)
            throws ParserException;
}
