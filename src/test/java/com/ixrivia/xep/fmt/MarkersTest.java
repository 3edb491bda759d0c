package com.ixrivia.xep.fmt;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.cmp.Flow;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Parser;

import junit.framework.TestCase;

/**
 * A page's markers as the page maker records them and a retrieve-marker reads them.
 */
public class MarkersTest extends TestCase {

    private static Hashtable defs(Attr name, Flow flow) {
        Hashtable h = new Hashtable();
        h.put(name, flow);
        return h;
    }

    /** "cat" starts and ends on the page, "dog" starts and runs on: the last ending is "cat". */
    public void testLastEndingWithinPage() throws Exception {
        Parser.init();
        AttList a = new AttList();
        a.put(Attn.$retrieve_class_name, Attr.newWord("entry"));
        a.put(Attn.$retrieve_position, Attr.newWord("last-ending-within-page"));
        Item.Remark remark = new Item.Remark(a);
        Flow cat = new Flow(), dog = new Flow();
        Markers markers = new Markers();
        markers.Starting(defs(remark.name, cat));
        markers.Ending(defs(remark.name, cat));
        markers.Starting(defs(remark.name, dog));
        markers.Last(defs(remark.name, dog));
        markers.Reconcile();
        assertSame(cat, ((Marker)markers.get(remark.name)).get(remark.pos));
    }
}
