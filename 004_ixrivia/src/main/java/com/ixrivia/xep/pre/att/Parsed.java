/*
 * Base for properties whose value is parsed into an Attr, mapped through optional aliases and
 * stored in the ParserContext. The string form of process parses the value and delegates to the
 * Attr form. That form evaluates the value, replaces it with its alias if one matches and
 * evaluates that too. It then stores the value unchanged when it is a registered keyword or the
 * property's own ratio, and otherwise stores what the subclass's normalize returns.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.exp.PropertyValue;

public abstract class Parsed extends Attn
{
    /**
     * Lookup set of accepted keywords; only key presence is checked, the stored Boolean values are
     * not read here.
     */
    protected Hashtable keywords = null;

    protected Hashtable aliases = null;

    protected Parsed(String n)
    {
        super(n);
    }

    public void addAlias(String a, String b) throws ParserException
    {
        addAlias(AttributeParser.parse(a), AttributeParser.parse(b));
    }

    public void addAlias(String a, Attr b) throws ParserException
    {
        addAlias(AttributeParser.parse(a), b);
    }

    public void addAlias(Attr a, String b) throws ParserException
    {
        addAlias(a, AttributeParser.parse(b));
    }

    /**
     * If the property's default is this very alias object (compared by identity, not equals), the
     * default is moved to the replacement so that the default follows the alias too.
     */
    public void addAlias(Attr a, Attr b) 
    {
        if (aliases == null) {
            aliases = new Hashtable();
        }
        aliases.put(a, b);
        if (defaultValue == a) {
            defaultValue = b;
        }
    }

    public void addKeyword(String a)
    {
        if (keywords == null) {
            keywords = new Hashtable();
        }
        keywords.put(Attr.Word.create(a), new Boolean(true));
    }

    public void addKeywords(String[] a)
    {
        for (int i = 0; i < a.length; i++) {
            addKeyword(a[i]);
        }
    }

    public final void process(String value, ParserContext pc) throws ParserException
    {
        process(AttributeParser.parse(value), pc);
    }

    public void process(Attr value, ParserContext pc) throws ParserException
    {
        Attr attr = value.evaluate(pc, this);
        if (aliases != null) {
            Attr newattr = (Attr)aliases.get(attr);
            if (newattr != null) {
                attr = newattr.evaluate(pc, this);
            }
        }

        // An Expr left after evaluation means the expression could not be reduced to a value, so
        // it is rejected before any keyword test or normalize.
        if (attr instanceof Expr) {
            throw new ParserException("Could not evaluate expression " +
                                      attr.toString() + " in attribute " + name);
        } else if ((keywords != null) && keywords.containsKey(attr)
                   || attr instanceof Attr.Ratio && value instanceof PropertyValue
                      && ((PropertyValue) value).isOwnValue(this)) {
            // This property's own value, taken over, was checked when it was set; a percentage
            // is kept as its ratio, which the type check would take for a number.
            pc.addAttribute(this, attr);
        } else {
            pc.addAttribute(this, normalize(attr, pc));
        }
    }

    protected abstract Attr normalize(Attr attr, ParserContext pc) throws ParserException;

}
