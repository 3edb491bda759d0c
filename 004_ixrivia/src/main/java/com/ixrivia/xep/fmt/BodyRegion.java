/*
 * Describes one region of a page that receives content: a name, serial, kind, position, source
 * Region, page id and an optional clip rectangle rc. It also holds three lists of change bars that
 * start in the region, pass through it or end in it. Pos and Type allow only their fixed instances
 * because their constructors are private, so values are compared by identity.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.cmp.Region;

public class BodyRegion implements Cloneable {
    public static final class Pos {
        private String pos;
        private Pos(String pos) { this.pos = pos; }
        public String toString() { return pos; }
    };
    public static final Pos NEUTRAL = new Pos("neutral");
    public static final Pos FIRST   = new Pos("first");
    public static final Pos LAST    = new Pos("last");

    public static final class Type {
        private String type;
        private Type(String type) { this.type = type; }
        public String toString() { return type; }
    };
    public static final Type NORMAL   = new Type("normal");
    public static final Type FLOAT    = new Type("float");
    public static final Type FOOTNOTE = new Type("footnote");
    public static final Type STATIC   = new Type("static");

    public String name;
    public int serial;
    public Type type;
    public Pos pos;
    public Region reg;
    public int pgid;
    public int[] rc; // clip
    public List starts = new List(); // starting change bars in this region
    public List transits = new List(); // transiting change bars in this region
    public List ends = new List(); // ending change bars in this region

    BodyRegion(String name, int serial, Type type, Pos pos, Region reg, int pgid) {
        this.name = name; this.serial = serial; this.type = type; this.pos = pos;
        this.reg = reg;  this.pgid = pgid;
    }
    BodyRegion(String name, int serial, Type type, Pos pos, Region reg, int pgid, int[] rc) {
        this(name, serial, type, pos, reg, pgid); this.rc = rc;
    }
    /**
     * Each add method skips a change bar already in its list, so repeated calls keep one entry per
     * bar.
     */
    public void addCBStart(Item.ChangeBar icb) {
        if (!starts.contains(icb))
            starts.snoc(icb);
    }
    public void addCBTransit(Item.ChangeBar icb) {
        if (!transits.contains(icb))
            transits.snoc(icb);
    }
    public void addCBEnd(Item.ChangeBar icb) {
        if (!ends.contains(icb))
            ends.snoc(icb);
    }

    public Object clone() {
        BodyRegion br;
        try {
            br = (BodyRegion)super.clone();
        } catch (CloneNotSupportedException e) {
            // Only the message of the checked exception is kept in the unchecked one.
            throw new RuntimeException(e.getMessage());
        }
        br.name = name; br.serial = serial; br.type = type; br.pos = pos;
        br.reg = reg;  br.pgid = pgid;
        // rc is shared rather than copied, so changing its elements affects both regions; the
        // three change-bar lists are cloned so each copy collects its own bars.
        br.rc  = rc;
        br.starts  = (List)starts.clone();
        br.transits= (List)transits.clone();
        br.ends    = (List)ends.clone();
        return br;
    }

    /**
     * rc prints as two coordinate pairs, or as (),() when no clip was given; reg must be set
     * because its phi is read.
     */
    public String toString() {
        return
              "{"
            + name + ","
            + type + ","
            + pos  + ","
            + pgid + ","
            + serial + ","
            + (rc == null
                ? "(),()"
                : "(" + rc[0] + ","
                      + rc[1] + "),("
                      + rc[2] + ","
                      + rc[3] + ")"
            )

            + ",phi="+ reg.phi
            + "}"
            ;
    }

}
