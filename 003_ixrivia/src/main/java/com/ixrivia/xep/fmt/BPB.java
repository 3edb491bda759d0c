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

/**
 * This class implements instructions related to graphical regions.
 * The region instructions describe blocks and inline boxes, as well
 * as table rows, table cells, table body, table header and table footer regions,
 * and list items. In addition positioned
 * inline and block regions (absolutely positioned boxes, fixed
 * boxes, side floats) also have their instructions of the BPB class.
*/
public class BPB extends Xattr implements Instruction {
  public int[] r;		// allocation bounds
                              // y0s, y0e, x0s, x0e for frames

  public Image im = null;
                              // image to display background
  public boolean draw = true; // FALSE if the box is not present
  			      // on this page because of a page break
  public boolean first;	      // first fragment of the block

  protected Block par = null; // parent region, for shift calculations

  public Attr writing_mode = Attr.lr_tb;

  /**
   * Inside BPB, "this" has the static type BPB, so every subclass reaches process(BPB) and never a
   * more specific overload.
   */
  public void pass(InstructionDispatcher idisp) { 
    idisp.process(this);
  }

/**
 * Inline instructions describe inline boxes containing
 * text, including the content of a flow.
*/
  public static class Inline extends BPB {

    Inline(Item.Span m, int[] rect, Session session) {
      super(m, rect, session);
    }
  }

/**
 * Anchor instructions describe inline boxes targeted by linkends.
*/
  public static class Anchor extends Inline {

    public Item.Id id;		// target of the reference
    public int[] rabs;		// allocation area in the absolute
                                // coordinates

    Anchor(Item.Anchor m, int[] rect, Session session) {
      super(m, rect, session);
    }
  }

/**
 * Block instructions describe block boxes, positioned above
 * or below the preceding or the following block box,
 * or floated left or right of the following line.
 * This class is intended mostly as a superclass for
 * the classes described later, to reflect hierarchies of
 * formatting objects more closely.
*/
  public static class Block extends BPB {
    /**
     * Stays at Integer.MAX_VALUE until set; shift() subtracts r[1] from it.
     */
    int r1 = Integer.MAX_VALUE; // actual for r[1] after padding
    int margin_after;	      // margin after
    int shiftx = 0, shifty = 0; // shift the normal-flow box on display
		 	      // (this works only if the box is absolutely positioned
			      // or it belongs to a float)
    Block desc = null;	      // descendant
    int baseline =   	      // baseline shift: from the top of the spit
               Integer.MAX_VALUE;
			      // piece to the line-spanning baseline in the BPB

    private boolean shifted = false;
			      // flag to ensure that the block is shifted
			      // only once

    boolean first_line = false;
			      // the block starts with the first line
                              // in the parent block

    // block-and-bookmark support:
    public Integer bno;
    public AttList ruler = null;

    /**
     * Block instructions contain the reference points
     * {@linkplain #bno bno} and
     * {@linkplain #ruler ruler} for bookmarking.
     * @param m Xep formatting object. 
     * @param rect coordinates.
     * @param session Current session.
    */
    Block(Item.Block m, int[] rect, Session session) {
      super(m, rect, session);
      bno = m.bno;	      // copy the bno value
      ruler = m.proplist.get0((short) 109); // the ruler that affects this block
      margin_after = m.get(Attn.$margin_after).length();
    }

    /**
     * Runs once per block; the shifted flag keeps repeated calls from adding the parent's shifts
     * again. When it runs, par's shiftx/shifty are read as they are at that moment.
     */
    final void shift() {
      if (!shifted) {
        // dy is the unused height between the padded bound r1 and r[1]. For example, r1 = 1000 and
        // r[1] = 600 give dy = 400, so center sets shifty = -200 and after sets -400.
        int dy = r1 - r[1];
        Attr attr = get(Attn.$display_align);
        if (attr == Attr.before) ;
        else if (attr == Attr.center) shifty = -dy / 2;
        else if (attr == Attr.after) shifty = -dy;
	// compose shiftx and shifty with the parent's shifts:
	if (par != null) {
  // Turns the parent's shift into this block's axes, one quarter turn per 90 degrees. Any quotient
  // outside 0..3, such as a negative orientation, throws.
  switch (par.get(Attn.$reference_orientation).count() / 90) {
  case 0: shiftx += par.shiftx; shifty += par.shifty; break;
  case 1: shiftx += par.shifty; shifty -= par.shiftx; break;
  case 2: shiftx -= par.shiftx; shifty -= par.shifty; break;
  case 3: shiftx -= par.shifty; shifty += par.shiftx; break;
  default:
    throw new InternalException( "illegal value of reference-orientation: "
                                        + par.get(Attn.$reference_orientation));
  }
        }
        shifted = true;
      }
    }
  }

/**
 * Frame instructions describe fixed, absolute and float boxes.
 * They require the allocation rectangle, the starting
 * and ending edges.
*/
  public static class Frame extends Block {
    int y0s = Integer.MAX_VALUE, y0e = Integer.MAX_VALUE; // frame's range on
    						   // the page;
    Edge start_edge = Edge.empty;
    Edge end_edge = Edge.empty;

    Frame(Item.Frame m, int[] rect, Session session) {
      super(m, rect, session);
    }
  }

/**
 * Table instructions describe tables (both the outer and
 * the inner box showing border, margins and padding) and table rows.
*/
  public static class Table extends Frame {
    boolean header = false;
    boolean footer = false;
    int dyh = 0; // table THEAD y size 
    int dyf = 0; // table TFOOT y size 

    Table(Item.Table m, int[] rect, Session session) {
      super(m, rect, session);
    }
  }

/**
 * List items have their own instructions because they
 * may be formatted either as a two-column table or as
 * an alternative block.
*/
  public static class ListItem extends Block {
    Block alt = null; // the alternative block if the list body cannot
		      // be formatted as a two-column table.

    ListItem(Item.ListItem m, int[] rect, Session session) {
      super(m, rect, session);
    }
  }

  /**
   * BPB constructor.
   * @param att Formatting object for which this instruction
   *            is created.
   * @param rect coordinates for the instruction.
   * @param session for the image loader.
  */
  BPB(Attributed att, int[] rect, Session session) {
    super(att);
    // Keeps the caller's array itself, not a copy, so later changes to rect show up in r.
    r = rect;
    Attr a = att.get(Attn.$background_image);
    // Attr.none is compared by identity. The image is built only when a background is set;
    // otherwise im stays null.
    if (a != Attr.none) {
      im = session.config.imageFactory.makeImage(a,
          att.get(Attn.$image_base_url),
          att.get(Attn.$background_content_type), session);
    }
    writing_mode = att.get(Attn.$writing_mode);
  }

  public Object clone() {
    try {
      BPB clone = (BPB) super.clone();
      // Object.clone is shallow, so the bounds array is copied separately to let the clone change
      // r without touching the original. im and par stay shared.
      clone.r = (int[]) r.clone();
      return clone;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // rethrows any throwable, checked ones included, without wrapping it
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // The cast to T is unchecked and erased, so checked throwables pass through unwrapped. The
    // return type only lets callers write "throw rethrow(t)".
    throw (T) t;
  }
}
