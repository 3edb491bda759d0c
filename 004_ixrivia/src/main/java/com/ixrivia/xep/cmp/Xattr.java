package com.ixrivia.xep.cmp;

import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

/**
 * An extended set of attributes
 * that wraps a base <code>Attributed</code>
 * object (possibly another <code>Xattr</code> object)
 * and keeps a list of local overrides on top of it.
 */
public
abstract
class Xattr
	implements Attributed, Cloneable
	{

    /** The base Attributed object. */
    public      Attributed	a = null;

    /** A list of attribute overrides. */
    private     AttList		overrides = null;


    /** The empty constructor. */
    public Xattr() {
    }

    /** Bind to the given base object. */
    public void bind(Attributed attrs) {
	this.a = attrs;
    }

    /** Bind to the base of the given object, or to the object itself if it has overrides. */
    public void bind(Xattr xa) {
	// Binding to the base of an Xattr without overrides keeps chains from growing one level per
	// wrapper.
	this.a = xa.overrides == null ? xa.a : xa;
    }

    /**
     * A one-element constructor (makes only a single chain).
     *
     * @param attrs Attributed, to be used as the base
     */
    public Xattr(Attributed attrs) {
        bind(attrs);
    }

    /**
     * Construct by consolidating the lower chain
     * (to avoid deep inheritance chains)
     *
     * @param xa Xattr, to be used as a base to make the new chain out of
     */
    public Xattr(Xattr xa) {
        bind(xa);
    }

    /**
     * a must be bound before any lookup; the empty constructor leaves it null.
     */
    public boolean containsKey(Attn name) {
        return
            overrides != null && overrides.containsKey(name) ||
            a.containsKey(name);
    }

    /**
     * Removes from both overrides and base, so the base object itself changes. The override value
     * wins in the result.
     */
    public Attr remove(Attn name) {
	Attr ownValue=null;
        Attr baseValue=null;
	if( overrides != null )
	    ownValue = overrides.remove(name);
	baseValue = a.remove(name);
	return ownValue != null ? ownValue : baseValue;
    }

    /**
     * Drops only the local override, which exposes the base value again.
     */
    public Attr reset(Attn name) {
	return overrides != null ? overrides.remove(name) : null;
    }

    public void resetall() {
	overrides = null;
    }

    /**
     * Look the property up in the overrides first,
     * then in the base object.
     */
    public final
    Attr get(Attn name) {
        DebugLogger.logger().debug("Xattr.get", name.toString());
        return overrides!=null && overrides.containsKey(name)
	    ? overrides.get(name)
	    : a.get(name);
    }

    /**
     * Fill the <i>overrides</i> slot. (No check for duplicates performed.)
     *
     * @param name Attn, the property code
     * @param value Attr, the new (override) value
     */
    public final
    void put(Attn name, Attr value) {
	// The override list is created on the first put.
	if( overrides == null )
	    overrides = new AttList();
        overrides.put(name, value);
    }

    public
    Object clone() {
        try {
            // The clone gets its own copy of the overrides but shares the base a.
            Xattr other = (Xattr) super.clone();
	    if( overrides != null )
		other.overrides = (AttList) overrides.clone();
	    return other;
        } catch( CloneNotSupportedException e ) {
            // Not reached, as the class implements Cloneable.
            return null;
        }
    }
}
