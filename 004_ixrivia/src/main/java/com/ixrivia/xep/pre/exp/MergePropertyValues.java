package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;

// merge-property-values(<expr>)
/**
 * The value from the applicable multi-property-set of the parent multi-properties. The
 * preprocessor drops multi-properties with their property sets, so no set ever applies and the
 * parent's value is returned, as from-parent() does.
 */
public class MergePropertyValues extends FromParent {

    public MergePropertyValues() {
    }

    public MergePropertyValues(Attr arg) {
        super(arg);
    }

    protected String getName() {
        return "merge-property-values";
    }
}
