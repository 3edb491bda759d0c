/*
 * Holds layout data for formatted areas: a rectangle array r, an optional background image made at
 * construction, and the writing mode, with subclasses adding block, frame, list-item and table
 * fields. Each instance is an Instruction that hands itself to InstructionDispatcher.process, so
 * the dispatcher sees its concrete type. Block.shift works out a block's offset once. It first
 * applies display-align to the unused height, then adds the parent's offset rotated by the
 * parent's reference-orientation.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.graphics.Image;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.cmp.Xattr;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

public class BPB extends Xattr implements Instruction {
    public void pass(InstructionDispatcher d) { d.process(this); }
    public int [] r;
    public Image im = null;
    public boolean draw = true;
    public boolean first;
    protected Block par = null; // parent block
    public Attr writing_mode = Attr.lr_tb;

    BPB(Attributed f, int[] r, Session session) {
        super(f);
        this.r = r;
        // The image is made only when background-image is set; otherwise im stays null, so code
        // that draws must test it.
        Attr bg_image = f.get(Attn.$background_image);
        if (bg_image != Attr.none)
            im =
                session.config.imageFactory
                    .makeImage(
                        bg_image,
                        f.get(Attn.$image_base_url),
                        f.get(Attn.$background_content_type),
                        session);
        // This replaces the lr_tb default with the source attribute's value.
        writing_mode = f.get(Attn.$writing_mode);
    }

    public Object clone() {
        try{ BPB bpb = (BPB)super.clone();
             // Object.clone copies fields shallowly, so r is copied to let the clone's rectangle
             // change without moving the original's; im and par stay shared.
             bpb.r = r.clone();
             return bpb; }
        catch(Throwable e) { throw rethrow(e); }
    }

    // rethrows any throwable unchanged, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The RuntimeException return type is never used as a value; it lets callers write throw
        // rethrow(e) so the catch branch visibly ends.
        throw (T) thrown;
    }

    public static class Inline extends BPB {
        Inline(Item.Span span, int[] r, Session session) {
            super(span, r, session);
        }
    }

    public static class Anchor extends Inline {
        public Item.Id id;
        public int[] rabs;
        Anchor(Item.Anchor a, int[] r, Session session) {
            super(a, r, session);
        }
    }

    public static class Block extends BPB {
        /**
         * r1 starts at Integer.MAX_VALUE, and shift takes r1 - r[1] as the free height for
         * display-align.
         */
        int r1 = Integer.MAX_VALUE;
        int margin_after;
        int shiftx = 0,
            shifty = 0; // allows to move/rotate block within its assigned
                        //  rectangle
        Block desc = null;
        int baseline = Integer.MAX_VALUE;
        private boolean shifted = false;
        boolean first_line = false;
            // indicates whether a first line was laid out

        public Integer bno;
        public AttList ruler = null;

        Block(Item.Block block, int r[], Session session) {
            super(block, r, session);
            this.bno = block.bno;
            ruler = block.proplist.get0((short) 109);
            margin_after = block.get(Attn.$margin_after).length();
        }

        /**
         * The shifted flag makes this run once. Center moves the block by half the gap and after
         * by the whole gap, while before or any other value leaves shifty as it is. Example:
         * r1=1000 and r[1]=600 with center give shifty = -200. The parent's shiftx and shifty are
         * read as they stand, because par.shift is not called here, so the parent must be shifted
         * first for its offset to carry over.
         */
        final void shift() {
            if (!shifted) {
                int gap = r1 - r[1];
                Attr display_align = get(Attn.$display_align);
                if (display_align != Attr.before)
                    if (display_align == Attr.center)
                        shifty =  - gap / 2;
                    else if (display_align == Attr.after)
                        shifty =  - gap;
                if (null != par) { //shifting a BpB with respect to its parent
                    int phi = par.get(Attn.$reference_orientation).count();
                    // Integer division sends 0-89 to case 0, 90-179 to case 1 and so on; negative
                    // or 360+ angles throw. Example: at 90 with parent shift (10,4), shiftx gains
                    // 4 and shifty loses 10.
                    switch (phi / 90) {
                        case 0 :
                            shiftx += par.shiftx;
                            shifty += par.shifty;
                            break;
                        case 1 :
                            shiftx += par.shifty;
                            shifty -= par.shiftx;
                            break;
                        case 2 :
                            shiftx -= par.shiftx;
                            shifty -= par.shifty;
                            break;
                        case 3 :
                            shiftx -= par.shifty;
                            shifty += par.shiftx;
                            break;
                        default :
                            throw new InternalException(
                                "illegal value of reference-orientation: "
                                    + par.get(Attn.$reference_orientation));
                    }
                }
                shifted = true;
            }
        }

    }

    public static class Frame extends Block {
        int y0s = Integer.MAX_VALUE, y0e = Integer.MAX_VALUE;
    	/**
    	 * Edge.add on an empty edge builds a new Edge, so the shared empty instance stays
    	 * unchanged.
    	 */
    	Edge start_edge = Edge.empty;
    	Edge end_edge = Edge.empty;
        Frame(Item.Frame frame, int[] r, Session session) {
            super(frame, r, session);
        }
    }

    public static class ListItem extends Block {
        BPB.Block alt = null;
        ListItem(Item.ListItem li, int [] r, Session session) {
            super(li, r, session);
        }
    }

    public static class Table extends Frame {
        boolean header = false, footer = false;
        int dyh = 0, dyf = 0;
        Table(Item.Table table, int[] r, Session session) {
            super(table, r, session);
        }
    }
}
