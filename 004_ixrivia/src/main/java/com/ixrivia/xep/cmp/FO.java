package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.pre.Attr;

/**
 * The compiled document: what RootHandler collects from the formatting objects and the layout and
 * generator read back.
 */
public class FO {

    /** Sequence and page masters by master-name (an Attr), filled by LMSHandler. */
    public Hashtable masters = new Hashtable();

    /** The page sequences (Sequence), in document order. */
    public List sequences = new List();

    /** The bookmarks (Item.Bookmark) of the document's outline. */
    public Outline outline = new Outline();

    /** Document information: names to values (both String). */
    public Hashtable metainfo = new Hashtable();

    /** Processing instructions (PI) met at root level. */
    public List pilist = new List();

    /** Root attributes; each stays null unless the root element gives it. */
    public Attr initial_destination = null, id = null, language = null, country = null;
}
