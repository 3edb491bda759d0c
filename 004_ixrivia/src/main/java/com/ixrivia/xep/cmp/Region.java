/*
 * Builds a region's rectangle from an area array: auto margins become zero length, the four
 * margins are resolved against the spans of ar and shrunk off, and the result is mirrored for
 * rl-tb writing and rotated by the reference orientation.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

public class Region extends Area {

    /**
     * Set once super(attr) returns and before the constructor body runs, so it reads the
     * orientation before any put below.
     */
    public int phi = a.get(Attn.$reference_orientation).count();
    public int[] rc;

    public Region(int[] ar, Attributed attr) {
        super(attr);
        String[] sid = {"before", "after", "start", "end"};
        for (int i = 0; i != sid.length; i++) {
            Attn aname = Attn.oldName("margin-"+sid[i]);
            if (a.get(aname) == Attr.auto)
                put(aname, Attr.zerolength);
        }
        if (attr.get(Attn.$writing_mode) == Attr.rl_tb) {
            // Cloned so the mirroring leaves the caller's array unchanged; {10,0,50,100} becomes
            // {-50,0,-10,100}, keeping the same width of 40.
            ar = ar.clone();
            int rr = ar[2];
            ar[2] = -ar[0];
            ar[0] = -rr;
        }
        int ml = a.get(Attn.$margin_start).length_or_ratio(ar[2]-ar[0]);
        int mb = a.get(Attn.$margin_after).length_or_ratio(ar[3]-ar[1]);
        int mr = a.get(Attn.$margin_end).length_or_ratio(ar[2]-ar[0]);
        int mt = a.get(Attn.$margin_before).length_or_ratio(ar[3]-ar[1]);
        super.init(Rectangle.shrink(ar, new int[] { ml, mb, mr, mt }));
        rc = r[2].clone();
        if (attr.get(Attn.$writing_mode) == Attr.rl_tb) {
            int rrc = rc[2];
            rc[2] = -rc[0];
            rc[0] = -rrc;
        }
        rc = Rectangle.rotate(rc, phi);
        if (a.get(Attn.$display_align) == Attr.auto)
            put(Attn.$display_align, Attr.newWord("before"));
    }
}
