package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.lib.NumStr;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

/**
 * A compiled page sequence: its attributes, with the flows and the page master that
 * SequenceHandler attaches to it.
 */
public class Sequence extends Xattr {

    public Sequence(Attributed a) {
        super(a);
    }

    /** The main flow; the layout drops it once it is formatted. */
    public Flow flow = null;

    /** The flow-name of the main flow, the region it is laid out in. */
    public Attr flowname = null;

    /** Static contents by flow-name (Attr to Flow). */
    public Hashtable sctab = new Hashtable();

    /** The page master selector named by master-reference. */
    public SM master = null;

    /** Formats the page numbers of the sequence. */
    public NumStr numstr = null;

    /** Ids (Attr) whose last page is the last page of this sequence. */
    public List lids = new List();
}
