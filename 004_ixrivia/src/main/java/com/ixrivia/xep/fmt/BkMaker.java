/*
 * Splits each sequence of a document into pages, then fixes page-dependent values and absolute
 * positions in two later passes. mkBook runs mkFlow for every sequence; mkFlow creates pages one
 * by one and fills the flow region through mkBody (top floats, columns, column balancing,
 * footnotes), and mkStatic then fills the remaining regions of each page. MTF formatters are
 * driven by mkStream, which hands special flow items to ExceptionHandler; both share this object's
 * cursor state (ptr, strm, page, reg, path, fnpath and the float and footnote queues). Bodypoint,
 * Forkpoint and ChangeBarsState snapshot that state so a column group or a whole body can be
 * formatted again.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.util.Applicator;
import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.Sort;
import com.ixrivia.xep.cmp.ExceptionDispatcher;
import com.ixrivia.xep.cmp.Flow;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.cmp.NoPageMasterException;
import com.ixrivia.xep.cmp.Outline;
import com.ixrivia.xep.cmp.PM;
import com.ixrivia.xep.cmp.Rectangle;
import com.ixrivia.xep.cmp.Region;
import com.ixrivia.xep.cmp.Sequence;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.lib.Util;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

import java.util.Enumeration;

/**
 * Also acts as the instruction dispatcher after layout: each Instruction in the outline and in
 * every page stream calls back into the matching process method, and that method branches on
 * passno.
 */
public class BkMaker implements InstructionDispatcher {

    /**
     * Sequences laid out in order by mkBook; each one yields its own run of pages.
     */
    private List sequences;
    /**
     * Instructions visited only in pass 1, before the page streams, so bookmark destinations are
     * resolved against idtab.
     */
    private Outline outline;
    /**
     * Pages of all finished sequences, appended by mkBook; its length offsets Page.no, so the
     * absolute page ordinal continues across sequences.
     */
    private List book;
    
    /**
     * Sequence being laid out; rule() caches separator flows in its sctab and mkStatic reads its
     * static contents from there.
     */
    private Sequence seq;
    /**
     * Pages of the current sequence, added with cons, so the head is the page started most
     * recently; cutBlankTail and the last-page logic in mkFlow depend on that order.
     */
    private List pages;
    /**
     * Latest marker flow per name from pages already finished in this sequence; filled at the end
     * of each page in mkStatic, read by process(Item.Remark) when the current page has no marker
     * of that name, and cleared between sequences.
     */
    private Hashtable seqmarkers;
    /**
     * Page being laid out, and later the page the two post-layout passes are visiting.
     */
    Page page;
    /**
     * Before-floats still waiting for a place; mkFloats lays them out at the top of the next body
     * it starts.
     */
    List topfloats;
    /**
     * Footnotes waiting to be placed below the current column or page; fmtList drops each pointer
     * once its content is fully laid out.
     */
    List footnotes;
    /**
     * With page-wide footnotes, a second set of pointers to the footnotes met in the body;
     * measureBodynotes sizes the page-wide area from them, and in the bodywide pass
     * process(Item.Footnote) moves them one by one into footnotes.
     */
    List bodynotes;
    /**
     * True on the second run of mkBody, when the body is formatted again with footnote space and
     * shifts already known.
     */
    boolean bodywide;
    /**
     * Region being filled; the rotated, absolute and float handlers install a temporary region and
     * put the saved one back before they return.
     */
    private Region reg;
    /**
     * Free rectangles left in the current column; formatting consumes them, and vshift reads the
     * last one to find the unused height.
     */
    private Path path;
    /**
     * Rectangles reserved for footnotes, per column by fnSpace or across the page by mkBodynotes;
     * the measuring helpers also overwrite it as scratch space.
     */
    private Path fnpath;

    /**
     * Countdown for content that does not fit on an empty page: mkFlow sets it to 2, decrements it
     * when each page is begun, and while it is 1 colMTF switches keeps off. Example: a page fails
     * and the step becomes 2; the retried page runs with step 1 and no keeps; a second failure
     * tries skipBigInline.
     */
    private short recovery_step = 0;
    
    private final Session session;

    /**
     * Stages of firstcol: before the first column formatter of a region, while formatting that
     * first column, and after it.
     */
    static final short FC_BEFORE = 0;
    static final short FC_IN = 1;
    static final short FC_AFTER = 2;

    /**
     * Reset to FC_BEFORE for every page and every static region; process(Item.Break) reads FC_IN
     * to ignore a page break met at the very top of the first column.
     */
    short firstcol;
    /**
     * One empty footnote path shared by all oolMTF formatters; each oolMTF call clears it, so
     * out-of-line content never has footnote space to fill.
     */
    private Path emptypath = new Path();
    /**
     * Maps id values to the Item.Id recorded where they landed; filled during layout and read in
     * pass 1 for page citations, anchors and bookmarks. An id that is never found is stored as
     * Item.Id.UNRESOLVED after a single warning.
     */
    private Hashtable idtab;
    /**
     * Pairs index keys with their end markers by id: it holds the key Attr once the Item.Key is
     * met, or the Item.Endk itself when the end arrives first.
     */
    private Hashtable iktab;
    /**
     * Index ranges built from Item.Key and Item.Endk, looked up by process(Item.PageKey).
     */
    private KeyTable keytab;

    /**
     * Number of the first page of the current sequence; mkBook advances it by the page count so
     * the next sequence continues the numbering.
     */
    private int initial_page_number = 1;

    /**
     * 0 during layout, then 1 and 2 for the two passes over the finished streams; the process
     * methods throw on any other value.
     */
    private int passno;
    
    /**
     * Translation for row vectors (x, y, 1): row 2 holds the offset, which process(Cntl.Translate)
     * overwrites before each use. With offset (1000, 2000) the point (10, 20) maps to (1010,
     * 2020).
     */
    private final int[][] TM = new int[][] {
        {1,     0,      0},
        {0,     1,      0},
        {0,     0,      1}      };

    /**
     * Rotations by 90, 180 and 270 degrees, picked with phi/90 - 1. Under the row-vector rule the
     * first maps (x, y) to (-y, x), so (1, 0) becomes (0, 1); the third is its inverse, which is
     * why Rotate(phi) followed by Rotate(360 - phi) cancels out in M.
     */
    private final int[][][] RM = new int[][][] {
        {   {0,     1,      0},
            {-1,    0,      0},
            {0,     0,      1}  },
        {   {-1,    0,      0},
            {0,     -1,     0},
            {0,     0,      1}  },
        {   {0,     -1,     0},
            {1,     0,      0},
            {0,     0,      1}  }       };

    /**
     * Transformation accumulated in pass 2 for one page; set at each page start to identity, or to
     * the master's rotation when the master has one.
     */
    private int[][] M;
    
    /**
     * Read position in the main flow; Forkpoint and Bodypoint save it so a column group or body
     * can be laid out again.
     */
    private Ptr ptr;
    /**
     * Instruction list receiving output for the current region; isFilled inspects it.
     */
    private List strm;
    /**
     * Last mkStream result for the main flow, 1 when the flow is exhausted; mkFlow ends the
     * sequence only when this, flstate and fnstate are all 1.
     */
    private short state;
    /**
     * 1 when every pending footnote found a place on this page, 2 when some remain.
     */
    private short fnstate;
    /**
     * 1 when no before-float is left after mkFloats, 2 when some did not fit.
     */
    private short flstate;
    /**
     * Formatter state saved before the before-float separator and the stream element after it; if
     * a column appends nothing beyond that element, mkBody restores the state, removing the
     * separator.
     */
    private MTF.SavedState bfsstate;
    private Object bfsmark;
   
    /**
     * Keeps change-bar starts whose end is not yet registered and ends that arrived before their
     * start. A premature end waits in endsPending while the current body region lasts; once
     * another body region is registered it moves to endsInvalidated, and a start that arrives for
     * it afterwards is dropped with a warning.
     */
    class UnclosedBarsStorage {
      
      private List starts = new List();
      private List endsPending = new List();
      private List endsInvalidated = new List();
      
      /**
       * Records the anchor on the current body region as a bar start or a bar end.
       */
      private void registerAnchorInRegion(Item.ChangeBar cb) {
        if (cb.start) {
          page.bodyreg.addCBStart(cb);
        } else {
          page.bodyreg.addCBEnd(cb);
        }
      }
      
      /**
       * Called by registerBodyRegion, so an end can be matched by a later start only within the
       * region where the end itself was seen.
       */
      void invalidateEnds() {
        endsInvalidated.append(endsPending);
        endsPending.clear();
      }
      
      void registerAnchor(Item.ChangeBar anchor) {
        if (anchor.start) {
          registerStart(anchor);
        } else {
          registerEnd(anchor);
        }
      }
      
      /**
       * A start already kept in starts is ignored. Otherwise there are three cases: its end is
       * pending in this region, its end belongs to an earlier region, or no end has been seen yet.
       */
      void registerStart(Item.ChangeBar start) {
        // Ensure that we haven't already seen this start
        if (starts.contains(start)) {
          return;
        } else {
          // The matching end has already been seen in the current body region.
          if (endsPending.contains(start.pair)) {
            // Both halves go to the current region because the end was seen while this same region
            // was current.
            registerAnchorInRegion(start);
            registerAnchorInRegion(start.pair);
            endsPending = endsPending.remove(start.pair);
            return;
          } else {
            // The matching end was seen in an earlier body region, so this
            // start comes too late and is dropped.
            if (endsInvalidated.contains(start.pair)) {
              endsInvalidated = endsInvalidated.remove(start.pair);
              session.warning("change-bar-begin element of class \"" 
                              + start.cbclass 
                              + "\" appeared after change-bar-end "
                              + "and was ignored.");
              return;
            } else {
              // The start stays open until its end arrives; meanwhile registerUnclosedBars marks
              // every new region of the same type as a transit for it.
              starts.snoc(start);
              // Register the start in the current body region.
              registerAnchorInRegion(start);
            }
          }
        }
      }

      /**
       * An end already pending is ignored; otherwise it closes an open start in the current
       * region, or waits in endsPending until its start arrives or the body region changes.
       */
      void registerEnd(Item.ChangeBar end) {
        // Ensure that we haven't already seen this end
        if (endsPending.contains(end)) {
          return;
        } else {
          if (starts.contains(end.pair)) {
            // The start is known: close the bar in the current body region.
            registerAnchorInRegion(end);
            starts = starts.remove(end.pair);
          } else {
            endsPending.snoc(end);
          }
        }
      }

    }
    
    /**
     * Single store shared by all body regions of the layout; ChangeBarsState copies and restores
     * its three lists.
     */
    UnclosedBarsStorage cbUnclosed = new UnclosedBarsStorage();

    /**
     * Gate for attaching change-bar points to their bars; registerBodyRegion turns it on, while
     * feedPage, the footnote fitting test and the end of each static region turn it off.
     */
    boolean registerChangeBars = false;

    /**
     * Snapshot of all change-bar bookkeeping, taken inside every Bodypoint and Forkpoint. The
     * page's body regions are cloned so that bars recorded during an abandoned attempt are
     * dropped, and the clone of the region that was current becomes page.bodyreg again on restore.
     */
    class ChangeBarsState {
      
      private final List cbUnclosedStarts;
      private final List cbUnclosedEndsPending;
      private final List cbUnclosedEndsInvalidated;
      private final List bodyregtabSaved;
      private BodyRegion bodyregSaved;
      private final boolean registerChangeBarsSaved;
    
      ChangeBarsState() {
        cbUnclosedStarts = (List)cbUnclosed.starts.clone();
        cbUnclosedEndsPending = (List)cbUnclosed.endsPending.clone();
        cbUnclosedEndsInvalidated = (List)cbUnclosed.endsInvalidated.clone();
        registerChangeBarsSaved = registerChangeBars;
        bodyregtabSaved = new List();
        Enumeration enumeration = page.bodyregtab.elements();
        while (enumeration.hasMoreElements()) {
          BodyRegion reg = (BodyRegion)enumeration.nextElement();
          BodyRegion clonereg = (BodyRegion)reg.clone();
          bodyregtabSaved.snoc(clonereg);        
          if (page.bodyreg == reg) {
            bodyregSaved = clonereg;
          }
        }
      }    
      
      /**
       * Writes the saved copies back into the live lists and flags, after which page.bodyreg
       * refers to the cloned region, not the one that was current when saving.
       */
      void restore() {
        page.bodyregtab.clear().append(bodyregtabSaved);
        cbUnclosed.starts.clear().append(cbUnclosedStarts);
        cbUnclosed.endsPending.clear().append(cbUnclosedEndsPending);
        cbUnclosed.endsInvalidated.clear().append(cbUnclosedEndsInvalidated);
        page.bodyreg = bodyregSaved;
        registerChangeBars = registerChangeBarsSaved;
      }
    
    }

    ChangeBarsState saveChangeBarsState() {
      return new ChangeBarsState();
    }

    
    void restoreChangeBarsState(ChangeBarsState cbs) {
      cbs.restore();    
    }
    
    /**
     * Snapshot of the body state taken at the start of mkBody, before any column is made;
     * restoring it lets mkBody run the whole body again in bodywide mode. Footnotes are left out
     * on purpose: mkBody rebuilds them from bodynotes itself.
     */
    class Bodypoint {
        
        Ptr ptr;
        short state;
        List topfloats;
        List strmtab;
        List.Mark mark;
        ChangeBarsState cbs;

        void save() {
            ptr = BkMaker.this.ptr.ln();
            state = BkMaker.this.state;
            topfloats = (List)BkMaker.this.topfloats.clone();
            strmtab = (List)BkMaker.this.page.strmtab.clone();
            // The stream is marked, not copied; restore cuts everything appended after the mark.
            mark = BkMaker.this.strm.mark();
            cbs = saveChangeBarsState();
        }

        void restore() {
            BkMaker.this.ptr = ptr.ln();
            BkMaker.this.state = state;
            BkMaker.this.topfloats.clear().append(topfloats); 
            BkMaker.this.strm.cut(mark);
            BkMaker.this.page.strmtab.clear().append(strmtab);
            BkMaker.this.restoreChangeBarsState(cbs);
        }

    }
    
    
    /**
     * Snapshot taken before the first column of each column group; restored during balancing and
     * at span changes so the same content can be laid out with another column height. It also
     * keeps footnotes, bodynotes and firstcol, because the retried columns append footnotes again
     * and advance firstcol again.
     */
    class Forkpoint {

        private Ptr ptr = null;
        private List topfloats = null;
        private List footnotes = null;
        private List bodynotes = null;
        private List strmtab = null;
        private List.Mark mark = null;
        private short firstcol = 0;
        private ChangeBarsState cbs;
    
        void save() {
          ptr = BkMaker.this.ptr.ln(); 
          topfloats = (List)BkMaker.this.topfloats.clone();
          footnotes = (List)BkMaker.this.footnotes.clone();
          bodynotes = (List)BkMaker.this.bodynotes.clone();
          strmtab = (List)BkMaker.this.page.strmtab.clone();
          mark = BkMaker.this.strm.mark();
          firstcol = BkMaker.this.firstcol;
          cbs = saveChangeBarsState();
        }
    
        void restore() {
          BkMaker.this.ptr.restore(ptr.ln());
          BkMaker.this.topfloats.clear().append(topfloats); 
          BkMaker.this.footnotes.clear().append(footnotes); 
          BkMaker.this.bodynotes.clear().append(bodynotes); 
          BkMaker.this.page.strmtab.clear().append(strmtab);
          BkMaker.this.strm.cut(mark);
          BkMaker.this.firstcol = firstcol;
          BkMaker.this.restoreChangeBarsState(cbs);
        }
    
    }

    /**
     * Result of laying out one page: its output streams in strmtab, numbering, master and
     * change-bar regions. The ptr, topfloats, footnotes and state fields record where the flow
     * stood when the page was begun; mkFlow uses them to detect progress and to redo a page with
     * the last-page master.
     */
    public static class Page {
        
        /**
         * Absolute ordinal of the page in the whole book, starting at 1.
         */
        public int no;
        public int number;  // the page number
        /**
         * Formatted page number, used for page citations, index entries and page-number items.
         */
        public String id;
        public List strmtab;
        public Sequence sequence;
        public PM master;
        Markers markers;
        Ptr ptr;
        List topfloats;
        List footnotes;
        short state;
        /**
         * Body region that currently receives change-bar points; bodyregtab lists every one
         * registered on the page.
         */
        public BodyRegion bodyreg;
        public List bodyregtab;
        int lastY;
        /**
         * Set by mkBody to the number of normal columns finished on the page.
         */
        int curCol;

        /**
         * Builds a page with the given ordinal, no master and a placeholder id.
         */
        public Page(int no) {
            this.strmtab = new List();
            this.no = no;
            this.id = "?";
            this.sequence = new Sequence(new AttList());
            this.markers = new Markers();
            this.bodyregtab = new List();
            this.lastY = Integer.MAX_VALUE;
            this.curCol = 0;
        }

        /**
         * Numbers the page and asks the sequence's master selector for its master. Example: book
         * already holds 12 pages, ipg is 2 and the initial number is 5, giving no = 15 and number
         * = 7; 7 is odd, so 32 is added to the state before seq.master.pm picks the master. A
         * failing selection throws NoPageMasterException.
         */
        Page(BkMaker bkmaker, int ipg, Sequence seq, int state) 
        throws NoPageMasterException {
            this.strmtab = new List();
            this.no = ipg + bkmaker.book.length() + 1;
            this.number = bkmaker.initial_page_number + ipg;
            // flag the page parity for the master selection
            state |= number%2 == 0 ? 64 : 32;
            this.id = seq.numstr.format(number);
            this.master = seq.master.pm(state);
            this.sequence = seq;
            this.markers = new Markers();
            this.bodyregtab = new List();
            this.lastY = Integer.MAX_VALUE;
            this.curCol = 0;
        }

    }

    /**
     * Only stores its inputs; the working tables are created by mkBook.
     */
    public BkMaker(List sequences, Outline outline, Session session) {
        this.sequences = sequences;
        this.outline = outline;
        this.session = session;
    }

    /**
     * Makes the formatter for a body or static column in mode 0, sharing strm, path, fnpath and
     * ptr with this object. The first formatter of a region gets no saved state and moves firstcol
     * to FC_IN, the second moves it to FC_AFTER, where it stays. Example: with three columns the
     * first is laid out under FC_IN and the other two under FC_AFTER.
     */
    MTF colMTF() {
        MTF fmt = new MTF(strm, path, fnpath, ptr, this, session);
        switch (firstcol) {
        case FC_BEFORE:
            fmt.sast = null;
            firstcol = FC_IN;
            break;
        case FC_IN:
            firstcol = FC_AFTER;
            break;
        case FC_AFTER:
            break;
        default:
            throw new InternalException("illegal value for firstcol: "
                                                + firstcol);
        }
        // While recovering from an overflow, keeps are ignored so that
        // the content can be split.
        if (recovery_step == 1) {
           DebugLogger.logger().
           debug("BkMaker.recover", "turning keep off");
           fmt.keep = 0;
        }
        fmt.mode = 0;
        return fmt;
    }

    /**
     * Formatter in mode 1, used for rotated containers inside the flow; footnotes met there are
     * collected without marking the formatter's footnotes as pending.
     */
    MTF auxMTF(List strm, Path path, Path fnpath, Ptr ptr) {
        MTF fmt = new MTF(strm, path, fnpath, ptr, this, session);
        fmt.mode = 1;
        return fmt;
    }

    /**
     * Formatter in mode 2 for out-of-line content such as floats, footnotes, separators and
     * absolute containers; in this mode footnotes are skipped, before-floats are dropped and side
     * floats are inlined.
     */
    MTF oolMTF(List strm, Path path, Ptr ptr) {
        emptypath.clear();
        MTF fmt = new MTF(strm, path, emptypath, ptr, this, session);
        fmt.mode = 2;
        return fmt;
    }

    /**
     * Tells whether one more page must be added for force-page-count, with ipg the 0-based index
     * of the last page. Example: "even" with ipg 4 means five pages, so it returns true;
     * "end-on-even" with initial number 1 and ipg 2 ends on page 3, so it also returns true. The
     * value auto or any unknown word throws.
     */
    private boolean uneven(int ipg, Attr force_page_count) {
        if (force_page_count == Attr.newWord("even"))
            return ipg % 2 == 0;
        else
        if (force_page_count == Attr.newWord("odd"))
            return ipg % 2 == 1;
        else
        if (force_page_count == Attr.newWord("end-on-even"))
            return (initial_page_number + ipg) % 2 == 1;
        else
        if (force_page_count == Attr.newWord("end-on-odd"))
            return (initial_page_number + ipg) % 2 == 0;
        else
        if (force_page_count == Attr.newWord("no-force"))
            return false;
        else
        if (force_page_count == Attr.auto)
            throw new InternalException("force-page-count==auto should have been resolved in compiler");
        else
            throw new InternalException("invalid value for force-page-count: "
                                                + force_page_count);
    }
    
    /**
     * Adds page.bodyreg to the page's region table, turns change-bar recording on and moves
     * pending bar ends out of reach of later starts.
     */
    private void registerBodyRegion() { 
      page.bodyregtab.snoc(page.bodyreg);
      registerChangeBars = true;
      cbUnclosed.invalidateEnds();    
    }
    
    /**
     * Every bar still open whose start lies in a region of this type passes through the new
     * region, so the region records it as a transit. Example: a bar opened in column 0 and still
     * open makes the new column-1 region a transit for it.
     */
    private void registerUnclosedBars(BodyRegion.Type type) {
      Enumeration enumeration = cbUnclosed.starts.elements();
      while (enumeration.hasMoreElements()) {
        Item.ChangeBar cb = (Item.ChangeBar)enumeration.nextElement();
        if (cb.regtype == type) {
          DebugLogger.logger().
            debug("ChangeBars", "adding cb=" + cb 
                                + " to the page.bodyreg=" +  page.bodyreg 
                                +" transits.");
          page.bodyreg.addCBTransit(cb);
        }
      }
    }
    
   /**
    * Handles the special items at which MTF.fmt stops (result 0 in mkStream). Each process method
    * either moves fmt.cur.flow past its item with cdr, pushes replacement items in front of the
    * rest, or leaves the item in place and marks the column as unable to continue by setting empty
    * and waiting.
    */
   public class ExceptionHandler implements ExceptionDispatcher {

        private MTF fmt;

        ExceptionHandler(MTF fmt) {
            this.fmt = fmt;
        }

        /**
         * Items without their own handling are passed over.
         */
        public void process(Item.Exception expt) {
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
        }

        /**
         * Lays an absolutely positioned container out in a stream of its own, sized against the
         * current region and wrapped in translations to the region origin. The stream's head is
         * the Region object, which appendAbsolute later matches by identity to splice the content
         * after the region's own output. Example: origin (3000, 5000) gives Translate(3000, 5000)
         * before and Translate(-3000, -5000) after.
         */
        public void process(Item.Absolute expt) {
            List strm = new List();
            strm.append(reg).append(new Cntl.Translate(reg.rc[0], reg.rc[1]));
            absolute(strm, fmt, expt, reg.rc[2] - reg.rc[0],
                                      reg.rc[3] - reg.rc[1]);
            strm.append(new Cntl.Translate(-reg.rc[0], -reg.rc[1]));
            page.strmtab.snoc(strm);
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
        }

        /**
         * Lays a fixed container out against the whole page master. The stream starts with the
         * item itself so that appendZIndexed can find it and place it before or after the flow
         * stream by z-index.
         */
        public void process(Item.Fixed expt) {
            List strm = new List();
            int zindex = expt.get(Attn.$z_index) != null ? expt.get(Attn.$z_index).count() : 0;
            strm.append(expt);
            absolute(strm, fmt, expt, page.master.width, page.master.height);
            page.strmtab.snoc(strm);
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
        }

        /**
         * Places a block-container with its own reference orientation or writing mode, limited to
         * the box from the cursor down to the column bottom. The box height is fixed by a resolved
         * dimension or measured by a trial run; the content is then laid out for real and the
         * cursor moves below it. If it does not fit, the item stays in the flow and the column
         * stops.
         */
        public void process(Item.Rotated expt) {
            // The content flow is taken two cells past the current item.
            Flow contents = (Flow)((Flow)fmt.cur.flow.cdr()).cdr();
            int phi = expt.get(Attn.$reference_orientation).count();
            // Box: from the cursor x across the column width, and from the column bottom cur.y0 up
            // to the current position cur.y.
            int x0 = fmt.cur.x;
            int x1 = fmt.cur.x + fmt.cur.width;
            int y0 = fmt.cur.y0;
            int y1 = fmt.cur.y;
            int w = x1 - x0;
            int h = y1 - y0;
            // For right-to-left writing the x range is mirrored: x0 = 100, x1 = 400 become x0 =
            // -400, x1 = -100.
            if (expt.get(Attn.$writing_mode) == Attr.rl_tb) {
                int swap = -x0;
                x0 = -x1;
                x1 = swap;
            }
            boolean fits = true;
            if (phi % 180 == 0) { // horizontal
                int content_height = Attr.dim_range(expt,
                              Attn.$block_progression_dimension_minimum,
                              Attn.$block_progression_dimension_optimum,
                              Attn.$block_progression_dimension_maximum, h);
                // Integer.MIN_VALUE from dim_range means the height did not resolve. Example: y1 =
                // 50000 and height 12000 give y0 = 38000, which fails when the column bottom lies
                // above 38000.
                if (content_height != Integer.MIN_VALUE) {
                    y0 = y1-content_height;
                    if (y0 < fmt.cur.y0)
                        fits = false;
                } else {
                    // Unresolved height: the content is formatted once into a scratch stream, with
                    // the whole remaining box as its area, to measure it.
                    Region reg0 = reg;
                    reg = new Region(new int[] {x0, y0, x1, y1}, expt.a);
                    Path path = new Path(reg.rc);
                    List strm = new List();
                    Ptr ptr = new Ptr(fmt.cur, new TD(contents, session));
                    ptr.newColumn(true);
                    MTF fmt1 = auxMTF(strm, path, new Path(), ptr);
                    if (phi == 0) {
                        fmt1.start_edge = fmt.cur.start_edge;
                        fmt1.end_edge = fmt.cur.end_edge;
                    }
                    MTF.SavedState sast1 = fmt1.sast;
                    // It fits only if all content was placed (result 1); the unused height of the
                    // last free rectangle is then added to y0, so the box ends just below its
                    // content.
                    if (mkStream(fmt1) != 1)
                        fits = false;
                    else if (!path.isEmpty()) {
                        int a[] = (int[])path.last();
                        y0 += a[3] - a[1];
                    }
                    // The trial's effects are undone and the region put back before the real pass.
                    sast1.restore();
                    reg = reg0;
                }
            } else {
                // For 90 or 270 degrees the inline-progression-dimension, resolved against the
                // available height, sets the vertical extent; if it does not resolve, the box
                // reaches down to cur.y0.
                int content_width = Attr.dim_range(expt,
                           Attn.$inline_progression_dimension_minimum,
                           Attn.$inline_progression_dimension_optimum,
                           Attn.$inline_progression_dimension_maximum, h);
                if (content_width != Integer.MIN_VALUE) {
                    y0 = y1-content_width;
                    if (y0 < fmt.cur.y0)
                        fits = false;
                }
            }
            if (fits) {
                Region reg0 = reg;
                reg = new Region(new int[] {x0, y0, x1, y1}, expt.a);
                Path path = new Path(reg.rc);
                List strm = fmt.strm;
                Ptr ptr = new Ptr(fmt.cur, new TD(contents, session));
                // The border and padding block is emitted before the rotation, and the mark is
                // taken after it, so a display-align translation lands inside the rotated frame.
                strm.append(new BPB(reg.a, reg.r[0], session));
                if (reg.phi != 0)
                    strm.append(new Cntl.Rotate(reg.phi));
                List.Mark mark = strm.mark();
                ptr.newColumn(true);
                MTF fmt1 = auxMTF(strm, path, new Path(), ptr);
                if (phi == 0) {
                    fmt1.start_edge = fmt.cur.start_edge;
                    fmt1.end_edge = fmt.cur.end_edge;
                }
                int footnotes_length = footnotes.length();
                MTF.SavedState sast1 = fmt1.sast;
                // No saved state and keep set to 2 for the real pass; content beyond the box runs
                // off unless overflow is hidden or error-if-overflow, and only the latter warns
                // when content is left over.
                fmt1.sast = null;
                fmt1.keep = 2;
                Attr overflow = expt.get(Attn.$overflow);
                fmt1.runoff = overflow != Attr.newWord("hidden")
                           && overflow != Attr.newWord("error-if-overflow");
                if (mkStream(fmt1) != 1
                    && overflow == Attr.newWord("error-if-overflow"))
                    session.warning("overflow in a table-cell or block-container");
                int dw;
                // The container's width overrun is passed up: the outer formatter's dW becomes the
                // larger of its own value and this one plus dW0.
                if (phi % 180 == 0) // horizontal or upside-down
                    dw = fmt1.dW;
                else {
                    if (!fmt1.path.isEmpty()) {
                        int a[] = (int[])path.last();
                        dw = a[1] - a[3];
                    } else
                        dw = 0;
                }
                dw += fmt.dW0;
                if (dw > fmt.dW)
                    fmt.dW = dw;
                // A display-align shift moves the content down by wrapping it between Translate(0,
                // -shift) at the mark and Translate(0, shift) at the end.
                if (!fmt1.path.isEmpty()) {
                    int shift = vshift(reg, fmt1.path);
                    if (Util.gt0(shift)) {
                        strm.insert(mark, new Cntl.Translate(0, -shift));
                        strm.append(new Cntl.Translate(0, shift));
                    }
                }
                // Absolute containers placed inside this region are spliced in before the rotation
                // is undone.
                appendAbsolute(strm, reg);
                if (reg.phi != 0)
                    strm.append(new Cntl.Rotate(360 - reg.phi));
                // Footnotes collected inside the container while in a main column (mode 0) still
                // need a place, so the outer formatter is told they are pending; in the bodywide
                // pass they were shaped already.
                if (fmt.mode == 0
                    && footnotes_length != footnotes.length()
                    && !bodywide)
                    fmt.footnotes_pending = true;
                if (fits) {
                    if (fmt.cur.b.bpb.first_line) 
                        fmt.cur.b.bpb.first_line = false;
                    fmt.cur.container_edge = false;
                    // The outer cursor continues below the container: y becomes y0, the item is
                    // consumed, and emptiness is taken from the inner formatter, or 0 when it has
                    // no cursor left.
                    fmt.cur.empty = fmt1.cur == null ? (short)0
                                                     : fmt1.cur.empty;
                    fmt.cur.y = y0;
                    fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
                    DebugLogger.logger().
                        debug("Rotated", "empty=" + fmt.cur.empty + 
                                         " after a rotated container");
                } else {
                    sast1.restore();
                    fmt.cur.empty = 2;
                    fmt.cur.waiting = 2;
                }
                reg = reg0;
            } else {
                // Not enough room: the item is not consumed and the column stops with empty = 2
                // and waiting = 2.
                fmt.cur.empty = 2;
                fmt.cur.waiting = 2;
            }
        }

       /**
        * Tells whether a footnote with the same id as this one is already queued, for
        * OMIT_IDENTICAL_FOOTNOTES. The id is read from the item after the flow head, both here and
        * in each queued pointer's first TD. With page-wide footnotes outside the bodywide pass the
        * queue searched is bodynotes, otherwise footnotes. An empty id never matches.
        */
       public boolean footnoteMember(Flow flow) {
           if (((Attributed) flow.cdr().car()).containsKey(Attn.$id)) {
               String curid = ((Attributed) flow.cdr().car()).get(Attn.$id).word();
               if ("".equals(curid)) return false;
               List regnotes = session.config.PAGEWIDE_FOOTNOTES && !bodywide ? bodynotes : footnotes;
               Enumeration e = regnotes.elements();
               while (e.hasMoreElements()) {
                   Ptr ptr = (Ptr) e.nextElement();
                   TD td = (TD) ptr.tab.car();
                   Attributed a = (Attributed) td.flow.cdr().car();
                   String id = a.containsKey(Attn.$id) ? a.get(Attn.$id).word() : null;
                   if (curid.equals(id)) {
                       return true;
                   }
               }
               return false;
           } else {
               return false;
           }

        }
        
        /**
         * Queues a footnote met in the flow. In the bodywide pass the footnotes were already
         * collected into bodynotes in body order, so each footnote call takes the next one from
         * there; otherwise a new pointer is made for it. Mode 2 skips footnotes in both cases.
         */
        public void process(Item.Footnote expt) {
            if (bodywide) {
                // we've already shaped footnotes
                switch (fmt.mode) {
                case 0:
                    // Main column: the next shaped footnote moves into footnotes; when none is
                    // left the column stops with empty = 2 and waiting = 3. A duplicate leaves
                    // bodynotes untouched, matching the first pass, where duplicates were never
                    // added.
                    if (bodynotes.isPair()) {
                        if (!session.config.OMIT_IDENTICAL_FOOTNOTES || !footnoteMember(expt.flow)) {                         
                            footnotes.snoc(bodynotes.shift());
                        }
                        fmt.cur.flow = (Flow) fmt.cur.flow.cdr();
                    } else {
                        fmt.cur.empty = 2;
                        fmt.cur.waiting = 3;
                    }
                    break;
                case 1:
                    // Inside a container a null is queued when bodynotes is exhausted; mkStream
                    // then turns the container's completion into result 2.
                    if (!session.config.OMIT_IDENTICAL_FOOTNOTES || !footnoteMember(expt.flow)) {                                          
                        footnotes.snoc(
                                bodynotes.isPair() ? bodynotes.shift() : null);
                    }
                    fmt.cur.flow = (Flow) fmt.cur.flow.cdr();
                    break;
                case 2:
                    fmt.cur.flow = (Flow) fmt.cur.flow.cdr();
                    break;
                default:
                    throw new InternalException("invalid fmt mode: " + fmt.mode);
                }
            } else {
                Flow body = expt.flow;
                switch (fmt.mode) {
                case 0:
                case 1:
                    // Unless it is a duplicate being omitted, the footnote is queued, mirrored
                    // into bodynotes for page-wide footnotes, and in a main column marked pending
                    // so space is reserved for it.
                    if (!session.config.OMIT_IDENTICAL_FOOTNOTES || !footnoteMember(body)) {                    
                    footnotes.append(new Ptr(new TD(body, session)));
                    if (session.config.PAGEWIDE_FOOTNOTES) {
                        bodynotes.append(((Ptr) footnotes.last()).ln());
                    }
                    if (fmt.mode == 0)
                        fmt.footnotes_pending = true;
                    }
                    fmt.cur.flow = (Flow) fmt.cur.flow.cdr();
                    break;
                case 2:
                    fmt.cur.flow = (Flow) fmt.cur.flow.cdr();
                    break;
                default:
                    throw new InternalException("invalid fmt mode: " + fmt.mode);
                }
            }
        }
        
        /**
         * Tests whether all queued footnotes fit under the current column content, and if so
         * reserves their space with fnSpace. Nothing is kept from the test: change-bar recording
         * is off during it and the separator's saved state undoes every trial. Assumes footnotes
         * holds at least one entry.
         */
        public void process(Item.FootnotesPending expt) {
            registerChangeBars = false;          
            boolean fit = true;
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
            // The test area is the column's free area followed by the footnote area already
            // reserved.
            Path tailpath = ((Path)fmt.path.clone()).add(fnpath);
            // The separator is laid out first; the first remaining rectangle p is then split into
            // the footnote columns.
            MTF testfmt = oolMTF(strm, (Path)tailpath.clone(),
                                 new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session)));
            MTF.SavedState sast = testfmt.sast;
            mkStream(testfmt);
            Enumeration efn = footnotes.elements();
            int p[] = (int[])testfmt.path.car();
            int icol = 0;

            int ncols = reg.get(Attn.$footnote_column_count).count();
            int colgap = reg.get(Attn.$footnote_column_gap)
                            .length_or_ratio(p[2] - p[0]);
            // Example: width 30000, two columns and gap 1000 give colwidth 14500, with columns
            // starting at p[0] and p[0] + 15500.
            int colwidth = (p[2] - p[0] - (ncols-1)*colgap)/ncols;
            testfmt.path = new Path();
            do {
                int colX0 = p[0] + (colwidth+colgap)*icol;
                testfmt.path.add(new int[] {colX0,
                                            p[1], colX0 + colwidth, p[3]});
            } while (++icol != ncols);

            Ptr fnptr;
            // Every footnote except the last must be placed completely (result 1); the last only
            // has to place some content, checked with empties().
            for (;;) {
                fnptr = (Ptr)efn.nextElement();
                if (!efn.hasMoreElements())
                    break;
                testfmt = oolMTF(strm, testfmt.path, fnptr.ln());
                if (mkStream(testfmt) != 1) {
                    fit = false;
                    break;
                }
            }
            if (fit) {
                testfmt = oolMTF(strm, testfmt.path, fnptr.ln());
                mkStream(testfmt);
                if (testfmt.ptr.empties())
                    fit = false;
            }
            sast.restore();
            if (fit) {
                // On success the space is reserved and a footnotesAppended item is pushed in front
                // of the rest of the flow; otherwise the column stops with waiting = 3.
                fnSpace(tailpath);
                fmt.cur.flow.cons(Item.footnotesAppended);
            } else {
                fmt.cur.empty = 2;
                fmt.cur.waiting = 3;
            }
           registerChangeBars = true;
        }

        /**
         * Replaces the item with a text item holding the current page's formatted number, pushed
         * in front of the rest of the flow so the formatter lays it out next.
         */
        public void process(Item.PageNumber expt) {
            if (fmt.phrase == null)
                fmt.phrase = new LineBuffer.Phrase(fmt);
            Item.Text text = new Item.Text(page.id, expt.a, session);
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr().cons(text);
        }

        /**
         * Expands an index page list into a flow of page numbers. Each term's ranges come from
         * keytab; the loop then repeatedly emits the range with the lowest start page, ties broken
         * by the lower end page, with a list separator between entries. Example: term A with
         * ranges 3–3 and 7–9 and term B with 3–3 emit "3", separator, "7", range separator, "9".
         * The built flow ends with a Jump back to the rest of the original flow.
         */
        public void process(Item.PageKey expt) {
            Flow flow = new Flow();
            Item.Text LS = new Item.Text(expt.get(Attn.$list_separator).word(),
                                         expt.a, session);
            // With keep-together-within-line auto, every entry after the first carries flag 1 on
            // its leading item.
            boolean nokeep =
                expt.get(Attn.$keep_together_within_line) == Attr.auto;
            Enumeration e = expt.terms.elements();
            while (e.hasMoreElements()) {
                Item.PageKey.Term term = (Item.PageKey.Term)e.nextElement();
                term.ranges = keytab.get(term.ref_key, term.merge);
            }
            short kflags = 0;
            terms:
            for (;;) {
                KeyTable.Range range = null;
                Item.PageKey.Term term = null;
                e = expt.terms.elements();
                // Scans the head range of each term; a head with the same start and end pages as
                // the best found so far is dropped as a duplicate.
                while (e.hasMoreElements()) {
                    Item.PageKey.Term t = (Item.PageKey.Term)e.nextElement();
                    if (t.ranges.isEmpty())
                        continue;
                    KeyTable.Range r = (KeyTable.Range)t.ranges.car();
                    if (range == null
                          || r.key.page.no < range.key.page.no
                          || r.key.page.no == range.key.page.no
                             && r.endk.page.no < range.endk.page.no) {
                        range = r;
                        term = t;
                    } else
                    if (r.key.page.no == range.key.page.no
                          && r.endk.page.no == range.endk.page.no)
                        t.ranges.shift();
                }
                if (range == null)
                    break;
                term.ranges.shift();
                Page start_page;
                Page end_page;
                // For right-to-left direction the range is written from its end page to its start
                // page.
                if (expt.get(Attn.$direction) == Attr.ltr) {
                    start_page = range.key.page;
                    end_page = range.endk.page;
                } else {
                    start_page = range.endk.page;
                    end_page = range.key.page;
                }
                Item.Span s;
                // A linking term wraps the number in an anchor whose internal destination is the
                // range's key id.
                if (term.link) {
                    AttList a = (AttList)term.a.clone();
                    a.put(Attn.$internal_destination, range.key.id);
                    s = new Item.Anchor(a, session);
                } else
                    s = new Item.Span(term.a, session);
                // Spacing around the entry uses space-start and space-end, swapped when the term's
                // writing mode differs from the current span's.
                Item.Space.Inline space = new Item.Space.Inline(s,
                    s.writing_mode == fmt.cur.s.writing_mode
                                                ? "space-start" : "space-end");
                if (!space.nil)
                    flow.append(space.setFlags(kflags)).append(s);
                else
                    flow.append(s.setFlags(kflags));
                if (nokeep)
                    kflags = 1;
                flow.append(new Item.Text(start_page.id, term.a, session));
                // A range within one page prints one number; otherwise the term's range separator
                // and the end number follow, the end number flagged 1 when the term's
                // keep-together-within-line is auto.
                if (start_page != end_page) {
                    short eflags = term.get(Attn.$keep_together_within_line)
                                       == Attr.auto
                                            ? (short)1 : (short)0;
                    flow.append(term.RS).append(new Item.Text(end_page.id,
                                                    term.a, session)
                        .setFlags(eflags));
                }
                flow.append(Item.ends);
                space = new Item.Space.Inline(s,
                        s.writing_mode == fmt.cur.s.writing_mode
                                               ? "space-end" : "space-start");
                if (!space.nil)
                    flow.append(space);
                // A list separator is added only if some term still has ranges; otherwise the loop
                // ends.
                e = expt.terms.elements();
                do {
                    if (!e.hasMoreElements())
                        break terms;
                } while (((Item.PageKey.Term)e.nextElement()).ranges.isEmpty());
                flow.append(LS);
            }
            flow.append(new Item.Jump((Flow)fmt.cur.flow.cdr()));
            fmt.cur.flow = flow;
        }

        /**
         * Records which page the tag landed on and consumes it.
         */
        public void process(Item.Tag expt) {
            expt.page = page;
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
        }
        
        /**
         * Also records the cursor position and copies the item into the stream, so pass 2 can turn
         * the position into page coordinates; a later id with the same value replaces the earlier
         * entry in idtab.
         */
        public void process(Item.Id expt) {
            process((Item.Tag)expt);
            expt.x = fmt.cur.x;
            expt.y = fmt.cur.y;
            fmt.strm.append(expt);
            DebugLogger.logger().
               debug("id", "expt: " + expt.id);
            idtab.put(expt.id, expt);
        }

        /**
         * Stores the key in keytab and completes an end marker that arrived first. Keys without an
         * id attribute get a synthesized Item.Id: it is pushed on the flow and processed at once,
         * and that processing pops it again, so the flow ends up just past the key.
         */
        public void process(Item.Key expt) {
            process((Item.Tag)expt);
            keytab.put(expt);
            Object endk;
            if ((endk = iktab.get(expt.id)) instanceof Item.Endk) {
                ((Item.Endk)endk).put(Attn.$key, expt.get(Attn.$key));
                keytab.put((Item.Endk)endk);
            }
            iktab.put(expt.id, expt.get(Attn.$key));
            if (!expt.a.containsKey(Attn.$id)) {
                AttList a = (AttList) expt.a.clone();
                a.put(Attn.$id, expt.id);
                process((Item.Id)
                            fmt.cur.flow.cons(new Item.Id(a)).car());
            }
        }

        /**
         * Completes itself with the key when its Item.Key was already met; otherwise parks itself
         * in iktab for the key to complete.
         */
        public void process(Item.Endk expt) {
            process((Item.Tag)expt);
            Object key = iktab.get(expt.id);
            if (key instanceof Attr) {
                expt.put(Attn.$key, (Attr)key);
                keytab.put(expt);
            } else {
                iktab.put(expt.id, expt);
            }
        }

        /**
         * Records where the pinpoint landed and copies it into the stream for pass 2.
         */
        public void process(Item.Pinpoint expt) {
            expt.x = fmt.cur.x;
            expt.y = fmt.cur.y;
            fmt.strm.append(expt);
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
        }

        /**
         * A ChangeBarPoint is always written to the stream so the passes transform its position,
         * but it is attached to the bar and registered only while change-bar recording is on.
         */
        public void process(Item.ChangeBar expt) {    
          Item.ChangeBarPoint point = new Item.ChangeBarPoint(fmt.cur.x, fmt.cur.y, 
                                                              page.bodyreg, fmt.cur.b.bpb);
          fmt.strm.append(point);
          fmt.cur.flow = (Flow) fmt.cur.flow.cdr();
          if (!registerChangeBars) {
            return;
          }
       
          expt.points.snoc(point);
          expt.regtype = page.bodyreg.type;
          if (!expt.start && fmt.ptr.lb != null) {
                // Compensate the line height in case of end point of change bar.
                // It helps compensate vertical slip for last change bar point of the line.
            point.line_shift = -(fmt.ptr.lb.height_before + fmt.ptr.lb.height_after);
        }    
          
          DebugLogger.logger().
            debug("ChangeBars", "registering change bar point " 
                                + expt + " for region " + page.bodyreg);
          cbUnclosed.registerAnchor(expt);        
        
        }
       
        /**
         * With keep bit 2 set on the formatter, a keep marks the column with empty = 1.
         */
        public void process(Item.Keep expt) {
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
            if ((fmt.keep & 2) != 0)
                fmt.cur.empty = 1;
        }

        /**
         * Handles a break: items sharing the current group in any TD lose their group, then the
         * break context sets waiting 3 to 6. mkFlow releases waiting 4 on every new page, waiting
         * 5 on odd pages and waiting 6 on even ones. Breaks for a new page are ignored when met at
         * the very top of the first column (empty = 4, FC_IN), and parity breaks also when the
         * page already has the wanted parity.
         */
        public void process(Item.Break expt) {
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
            if (fmt.cur.group != Group.nogroup) {
                Group group = fmt.cur.group;
                Enumeration e = fmt.ptr.tab.elements();
                while (e.hasMoreElements()) {
                    TD td = (TD)e.nextElement();
                    if (td.group == group)
                        td.group = Group.nogroup;
                }
            }
            switch (expt.context) {
            case 0:
                session.error("break with context 'auto'");
                break;
            case 1:
                if (fmt.cur.empty != 4) {
                    fmt.cur.empty = 0;
                    fmt.cur.waiting = 3;
                }
                break;
            case 2:
                if (fmt.cur.empty == 4 && firstcol == FC_IN)
                    break;
                fmt.cur.empty = 0;
                fmt.cur.waiting = 4;
                break;
            case 3:
                if (fmt.cur.empty == 4 && firstcol == FC_IN
                                                && page.number%2 == 1)
                    break;
                fmt.cur.empty = 0;
                fmt.cur.waiting = 5;
                break;
            case 4:
                if (fmt.cur.empty == 4 && firstcol == FC_IN
                                                && page.number%2 == 0)
                    break;
                fmt.cur.empty = 0;
                fmt.cur.waiting = 6;
                break;
            default:
                throw new InternalException("illegal break context:" 
                                                    + expt.context);
            }
        }

        /**
         * Retrieves a marker. The page's own marker at the requested position is tried first; with
         * a non-zero boundary the sequence-level value from earlier pages follows, and boundary 2
         * also tries the same lookups with the name given the prefix used by the ghost entries. A
         * found flow ends with a Jump back to the rest of the flow.
         */
        public void process(Item.Remark expt) {
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
            Flow flow = null;
            Marker marker = (Marker)page.markers.get(expt.name);
            if (marker != null)
                flow = marker.get(expt.pos);
            if (flow == null && expt.boundary != 0) {
                flow = (Flow)seqmarkers.get(expt.name);
                if (flow == null
                        && expt.boundary == 2) {
                    Attr ghostName = Attr.Word
                      .create("[ghost]" + expt.name.word());
                    marker = (Marker)page.markers.get(ghostName);
                    if (marker != null)
                      flow = marker.get(expt.pos);
                    if (flow == null)
                        flow = (Flow)seqmarkers.get(ghostName);
                }
            }
            if (flow != null) {
                flow.setLast(new Item.Jump(fmt.cur.flow));
                fmt.cur.flow = flow;
            }
        }

        public void process(Item.Float expt) {
            // Edges 4 and 5 depend on page parity: edge 4 becomes 2 on odd pages and 3 on even
            // ones, edge 5 the reverse.
            short edge = expt.edge == 4
                                  ? page.number%2 == 1
                                        ? (short)2 : (short)3
                             : expt.edge == 5
                                  ? page.number%2 == 0
                                        ? (short)2 : (short)3
                             : expt.edge;
            if (DebugLogger.logger().isDebugged("Float"))
                DebugLogger.logger().message("Entering state: float");
            switch (edge) {
            // Edge 0: the float content is spliced into the flow in place, ending with a Jump back
            // to what follows the float.
            case 0:
                fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
                expt.flow.setLast(new Item.Jump(fmt.cur.flow));
                fmt.cur.flow = expt.flow;
                break;
            // Edge 1: a before-float is queued in topfloats; mode 2 drops it.
            case 1:
                switch (fmt.mode) {
                case 0:
                case 1:
                    topfloats.append(new Ptr(new TD(expt.flow, session)));
                    break;
                case 2:
                    break;
                default:
                    throw new InternalException("invalid fmt mode: " + fmt.mode);
                }
                fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
                break;
            case 2:
            case 3:
                switch (fmt.mode) {
                case 0:
                case 1:   
                    // Side float: the area is the column from the cursor down to the column
                    // bottom, widened by the block's indents unless the current block is a frame.
                    int x0 = fmt.cur.x;
                    int x1 = fmt.cur.x + fmt.cur.width;
                    int y0 = fmt.cur.y0;
                    int y1 = fmt.cur.y;

                    if (!(fmt.cur.b instanceof Item.Frame)) {
                        x0 -= fmt.cur.b.start_indent;
                        x1 += fmt.cur.b.end_indent;
                    }

                    int w = x1 - x0;
                    int h = y1 - y0;
                    // fr is the frame whose float edges must be updated: the current block if it
                    // is a frame, else the innermost enclosing frame, else none.
                    Item.Block fr = fmt.cur.b instanceof Item.Frame
                            ? fmt.cur.b
                            : !fmt.cur.frstack.isEmpty()
                                ? (Item.Block)fmt.cur.frstack.car() : null;

                    Edge start_edge = fmt.cur.start_edge;
                    Edge end_edge = fmt.cur.end_edge;
                    // For right-to-left writing x is mirrored and the start and end edges swap, so
                    // the rest of the code works as if in left-to-right.
                    boolean mirrored = fmt.cur.b.writing_mode == Attr.rl_tb;
                    if (mirrored) {
                        int swap = -x0;
                        x0 = -x1;
                        x1 = swap;
                        Edge swap_edge = start_edge;
                        start_edge = end_edge;
                        end_edge = swap_edge;
                    }
                    // The float area must not cover the line from which
                    // the float is started.
                    if (fmt.ptr.lb != null) {
                       // The line under construction stays above the float: the phrase being built
                       // is sized and its height taken, or else the line buffer's height, plus the
                       // block's after indent.
                       if (fmt.phrase != null) {
                          fmt.ptr.lb.size(fmt.phrase, false);
                          y1 -= fmt.phrase.height_before + fmt.phrase.height_after + fmt.cur.b.after_indent;
                       }
                       else {
                          y1 -= fmt.ptr.lb.height_before + fmt.ptr.lb.height_after + fmt.cur.b.after_indent;
                       }
                    }  
                    // The float's own clear value can move the top further down, below earlier
                    // floats.
                    y1 = clear(fmt, new Item.Clear(expt).edge, y1);
                   
                    DebugLogger.logger().
                        debug("Float", "area: y0=" + y0 + " y1=" + y1
                                              + " x0=" + x0 + " x1=" + x1);
                    Region reg0 = reg;
                    // Trial loop: each pass formats the float into a throwaway list to measure it.
                    for (;;) {
                        reg = new Region(new int[] {x0, y0, x1, y1}, expt.a);
                        Path path = new Path(reg.rc);
                        MTF fmt1 = oolMTF(new List(), path,
                                          new Ptr(fmt.cur, new TD(expt.flow, session)));
                        fmt1.cur.container_edge = true;
                        MTF.SavedState sast = fmt1.sast;
                        fmt1.start_edge = start_edge;
                        fmt1.end_edge = end_edge;
                        // If the content does not fit at all, the float stays in the flow and the
                        // column stops with empty = 2 and waiting = 2.
                        if (mkStream(fmt1) != 1) {
                            sast.restore();
                            fmt.cur.empty = 2;
                            fmt.cur.waiting = 2;
                            break;
                        }
                        DebugLogger.logger().
                            debug("Float", "dW=" + fmt1.dW);
                        // Content wider than the area: if Edge.nexty finds a lower top where
                        // intruding floats end, the area moves down there and the trial repeats.
                        if (fmt1.dW > 0) {
                            DebugLogger.logger().
                                debug("Float", "stepping down to fit a float");
                            // First, we should clear floats if possible,
                            // only then move down.
                            int nexty = Edge.nexty(y1, start_edge, end_edge);
                            if (nexty < y1) {
                                y1 = nexty;
                                DebugLogger.logger().
                                    debug("Float", "cleared area: y0=" + y0
                                                      + " y1=" + y1
                                                      + " x0=" + x0 
                                                      + " x1=" + x1);
                                continue;
                            }
                        }
                        // The float's height shrinks to its content by adding back the unused
                        // height of the last free rectangle.
                        if (!path.isEmpty()) {
                            int a[] = (int[])path.last();
                            y0 += a[3] - a[1];
                        }
                        DebugLogger.logger().
                            debug("Float", "finally: y0=" + y0
                                               + " dW=" + fmt1.dW
                                               + " dWs=" + fmt1.dWs
                                               + " dWe=" + fmt1.dWe);
                        // dV adds negative side allowances reported by the trial to the float's
                        // depth. Example: dWs = -300 on a counted side makes dV = -300.
                        int dV = 0;
                        if (edge == 2 == mirrored
                                   && fmt1.dWs - 1 < -1)
                            dV += fmt1.dWs;
                        if (edge == 3 == mirrored
                                 && fmt1.dWe - 1 < -1)
                            dV += fmt1.dWe;
                        // Unused width narrows the float on its inner side. (edge == 3) ==
                        // mirrored holds for a start float without mirroring and an end float with
                        // it; then x1 moves in, else x0 does. Example: x0 = 0, x1 = 10000, dW =
                        // -2500 give x1 = 7500.
                        if (fmt1.dW < 0)
                            if (edge == 3 == mirrored)
                                x1 += fmt1.dW;
                            else
                                x0 -= fmt1.dW;
                        // Real pass into the column stream, with no saved state and no keeps.
                        sast.restore();
                        reg = new Region(new int[] {x0, y0, x1, y1}, expt.a);
                        Ptr ptr = new Ptr(fmt.cur, new TD(expt.flow, session));
                        fmt1 = oolMTF(fmt.strm, new Path(reg.rc), ptr);
                        fmt1.cur.container_edge = true;
                        fmt1.start_edge = start_edge;
                        fmt1.end_edge = end_edge;
                        fmt1.sast = null;
                        fmt1.keep = 0;
                        Attr overflow = expt.get(Attn.$overflow);
                        fmt1.runoff = overflow != Attr.newWord("hidden")
                                   && overflow != Attr.newWord("error-if-overflow");
                        if (mkStream(fmt1) != 1
                            && overflow == Attr.newWord("error-if-overflow"))
                            session.warning("overflow in a float");
                        appendAbsolute(strm, reg);
                        // The float's depth (width plus dV) is added to the start or end edge over
                        // y0..y1, so later lines in that band are narrowed; the frame's lowest
                        // float bottom is tracked in y0s or y0e.
                        int depth = x1 - x0 + dV;
                        if (edge == 2) {
                            if (fr != null) {
                                BPB.Frame fbpb = (BPB.Frame)fr.bpb;
                                fmt.cur.start_edge = fbpb.start_edge
                                    = fbpb.start_edge.add(y0, y1, depth);
                                if (y0 < fbpb.y0s)
                                    fbpb.y0s = y0;
                            } else
                                fmt.cur.start_edge = fmt.start_edge
                                    = fmt.start_edge.add(y0, y1, depth);
                        } else {
                            if (fr != null) {
                                BPB.Frame fbpb = (BPB.Frame)fr.bpb;
                                fmt.cur.end_edge = fbpb.end_edge
                                    = fbpb.end_edge.add(y0, y1, depth);
                                if (y0 < fbpb.y0e)
                                    fbpb.y0e = y0;
                            } else
                                fmt.cur.end_edge = fmt.end_edge
                                    = fmt.end_edge.add(y0, y1, depth);
                        }
                        // fmt.Y keeps the lowest float bottom seen by this formatter.
                        if (fmt.Y > y0)
                            fmt.Y = y0;
                        fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
                        break;
                    }
                    reg = reg0;
                    break;
                // Out-of-line content cannot carry side floats, so their content is inlined.
                case 2:
                    fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
                    expt.flow.setLast(new Item.Jump(fmt.cur.flow));
                    fmt.cur.flow = expt.flow;
                    break;
                default:
                    throw new InternalException("invalid fmt mode: " + fmt.mode);
                }
                break;
            default:
                throw new InternalException("illegal value for float.edge: "
                                                    + expt.edge);
            }
            if (DebugLogger.logger().isDebugged("Float"))
                DebugLogger.logger().message("Leaving state: float");
        }

        public void process(Item.Clear expt) {
            short edge = expt.edge;
            fmt.cur.y = clear(fmt, edge, fmt.cur.y);
            fmt.cur.flow = (Flow)fmt.cur.flow.cdr();
        }

        /**
         * Resolves a container's box from left, right, top and bottom against pw by ph, then
         * formats its content into strm in a temporary region. Width: when unresolved, auto
         * offsets become 0 and the width fills the rest; when resolved, an auto right offset is
         * derived from it; with both offsets given the width is recomputed from them. Example: pw
         * = 50000, left 5000, right auto, width 30000 give right = 15000.
         */
        private void absolute(List strm, MTF fmt, Item.Exception expt, int pw, int ph) {
            Flow contents = expt.flow;
            int phi = expt.get(Attn.$reference_orientation).count();
            Attr abl = expt.get(Attn.$left);
            Attr abb = expt.get(Attn.$bottom);
            Attr abr = expt.get(Attn.$right);
            Attr abt = expt.get(Attn.$top);
            int bl = abl.length_or_ratio(pw);
            int bb = abb.length_or_ratio(ph);
            int br = abr.length_or_ratio(pw);
            int bt = abt.length_or_ratio(ph);
            int bw, bh;
            // For 90 or 270 degrees the block dimension sets the width and the inline dimension
            // the height.
            if (phi % 180 == 0) { // horizontal or upside-down
                bw = Attr.dim_range(expt,
                         Attn.$inline_progression_dimension_minimum,
                         Attn.$inline_progression_dimension_optimum,
                         Attn.$inline_progression_dimension_maximum, pw);
                bh = Attr.dim_range(expt,
                         Attn.$block_progression_dimension_minimum,
                         Attn.$block_progression_dimension_optimum,
                         Attn.$block_progression_dimension_maximum, ph);
            } else {
                bw = Attr.dim_range(expt,
                         Attn.$block_progression_dimension_minimum,
                         Attn.$block_progression_dimension_optimum,
                         Attn.$block_progression_dimension_maximum, pw);
                bh = Attr.dim_range(expt,
                         Attn.$inline_progression_dimension_minimum,
                         Attn.$inline_progression_dimension_optimum,
                         Attn.$inline_progression_dimension_maximum, ph);
            }
            if (bw == Integer.MIN_VALUE) {
                if (abl == Attr.auto)
                    bl = 0;
                if (abr == Attr.auto)
                    br = 0;
                bw = pw-br-bl;
            } else {
                if (abr == Attr.auto) {
                    if (abl == Attr.auto)
                        bl = 0;
                    br = pw-bl-bw;
                } else {
                    if (abl == Attr.auto)
                        bl = pw-br-bw;
                    else
                        bw = pw-br-bl;
                }
            }
            if (bh == Integer.MIN_VALUE) {
                if (abt == Attr.auto)
                    bt = 0;
                if (abb == Attr.auto)
                    bb = 0;
                bh = ph-bt-bb;
            } else {
                if (abb == Attr.auto) {
                    if (abt == Attr.auto)
                        bt = 0;
                    bb = ph-bt-bh;
                } else {
                    if (abt == Attr.auto)
                        bt = ph-bb-bh;
                    else
                        bh = ph-bb-bt;
                }
            }
            // The content rectangle is the page rectangle shrunk by each offset less that side's
            // border, padding and margin.
            Region reg0 = reg;
            reg = new Region(Rectangle.shrink(new int[] {0, 0, pw, ph},
                new int[] {
                bl - expt.get(Attn.$border_start_width_length).length()
                   - expt.get(Attn.$padding_start_length).length_or_ratio(pw)
                   - expt.get(Attn.$margin_start).length_or_ratio(pw),
                bb - expt.get(Attn.$border_after_width_length).length()
                   - expt.get(Attn.$padding_after_length).length_or_ratio(ph)
                   - expt.get(Attn.$margin_after).length_or_ratio(ph),
                br - expt.get(Attn.$border_end_width_length).length()
                   - expt.get(Attn.$padding_end_length).length_or_ratio(pw)
                   - expt.get(Attn.$margin_end).length_or_ratio(pw),
                bt - expt.get(Attn.$border_before_width_length).length()
                   - expt.get(Attn.$padding_before_length).length_or_ratio(ph)
                   - expt.get(Attn.$margin_before).length_or_ratio(ph)
                }), expt.a);
            Path path = new Path(reg.rc);
            Ptr ptr = new Ptr(new TD(contents, session));
            strm.append(new BPB(reg.a, reg.r[0], session));
            if (phi != 0)
                strm.append(new Cntl.Rotate(phi));
            // The mark comes after the rotation, so a display-align translation is applied inside
            // the rotated frame.
            List.Mark mark = strm.mark();
            ptr.newColumn(true);
            MTF fmt1 = oolMTF(strm, path, ptr);
            fmt1.sast = null;
            fmt1.keep = 0;
            Attr overflow = expt.get(Attn.$overflow);
            fmt1.runoff = overflow != Attr.newWord("hidden")
                       && overflow != Attr.newWord("error-if-overflow");
            // Content beyond the box runs off unless overflow is hidden or error-if-overflow; the
            // latter warns when content is left over.
            if (mkStream(fmt1) != 1
                && overflow == Attr.newWord("error-if-overflow"))
                session.warning("overflow in " + (expt instanceof Item.Absolute
                                                    ? "absolute" : "fixed")
                                                + " block-container");
            if (!fmt1.path.isEmpty()) {
                int shift = vshift(reg, fmt1.path);
                if (Util.gt0(shift)) {
                    strm.insert(mark, new Cntl.Translate(0, -shift));
                    strm.append(new Cntl.Translate(0, shift));
                }
            }
            appendAbsolute(strm, reg);
            if (phi != 0)
                strm.append(new Cntl.Rotate(360 - phi));
            reg = reg0;
        }

        /**
         * Returns y moved below the floats named by edge, where bit 1 stands for start-side floats
         * and bit 2 for end-side floats. The lowest float bottoms come from the enclosing frame or
         * from the formatter's edges. Example: edge 1, y = 5000 and lowest start-side bottom 4000
         * give 3999.
         */
        private int clear(MTF fmt, short edge, int y) {
            Item.Block fr = fmt.cur.b instanceof Item.Frame
                    ? fmt.cur.b
                    : !fmt.cur.frstack.isEmpty()
                        ? (Item.Block)fmt.cur.frstack.car() : null;
            int y0s;
            int y0e;
            if (fr != null) {
                BPB.Frame fbpb = (BPB.Frame)fr.bpb;
                y0s = fbpb.y0s;
                y0e = fbpb.y0e;
            } else {
                y0s = fmt.start_edge.y0();
                y0e = fmt.end_edge.y0();
            }
            // Bits 4 and 8 select a side by parity: bit 4 clears start floats on odd pages and end
            // floats on even ones, bit 8 the reverse.
            if ((edge & 4) != 0)
                edge |= page.number%2 == 1 ? 1 : 2;
            if ((edge & 8) != 0)
                edge |= page.number%2 == 0 ? 1 : 2;
            if ((edge & 1) != 0 && y >= y0s)
                y = y0s - 1;
            if ((edge & 2) != 0 && y >= y0e)
                y = y0e - 1;
            return y;
        }

    }   // class BkMaker.ExceptionHandler

   /**
    * Pass 1: applies the enclosing block's shift, fills in page-number citations now that every
    * page is known, and settles inside and outside alignment by page parity before aligning the
    * line.
    */
   public void process(Line line) {
        switch (passno) {
        case 1:
            if (line.bpb != null) {
                line.bpb.shift();
                line.x += line.bpb.shiftx;
                line.y += line.bpb.shifty;
                line.bpb = null;
            }
            if (line.pageids) {
                List words = new List();
                Enumeration eitem = line.words.elements();
                while (eitem.hasMoreElements()) {
                    Item item = (Item)eitem.nextElement();
                    if (item instanceof Item.PageId) {
                        Item.PageId pageid = (Item.PageId)item;
                        Attr refid = pageid.get(Attn.$ref_id);
                        // An unknown id is warned about once; the UNRESOLVED entry then answers
                        // further citations to it.
                        if (!idtab.containsKey(refid)) {
                            session.warning("unresolved page-number-citation: '"
                                                + refid + "'");
                            idtab.put(refid, Item.Id.UNRESOLVED);
                        }
                        Item.Text text = new Item.Text(
                            ((Item.Id)idtab.get(refid)).page.id, pageid.a, session
                        );
                        text.offset = pageid.offset;
                        item = text;
                        // The line width changes by the difference between text and placeholder: a
                        // placeholder 2000 wide replaced by text 1500 wide shrinks the line by
                        // 500.
                        line.width += ((Item.Text)item).width - pageid.width;
                    }
                    words.append(item);
                }
                line.words = words;
            }
            // Alignment 4 becomes 0 on odd pages and 2 on even ones; alignment 5 the reverse.
            switch (line.align) {
            case 4:
                line.align = page.number%2 == 1
                                ? (short)0 : (short)2;
                break;
            case 5:
                line.align = page.number%2 == 0
                                ? (short)0 : (short)2;
                break;
            default:
                break;
            }
            line.align();
            break;
        case 2:
            break;
        default:
            throw new InternalException("illegal pass number");
        }
    }
    
    /**
     * Pass 1 moves the block's rectangle by its parent's shift, turned into the parent's
     * orientation, and resolves an anchor's destination; pass 2 gives each anchor its absolute
     * rectangle rabs through M.
     */
    public void process(BPB instr) {
        switch (passno) {
        case 1:
            if (instr.par != null) {
                instr.par.shift();
                if (instr instanceof BPB.Block)
                    ((BPB.Block)instr).shift();
                int phi = instr.par.get(Attn.$reference_orientation).count();
                int shiftx, shifty;
                // Example with 90 degrees: a parent shift (200, 300) becomes (300, -200).
                switch (phi/90) {
                case 0:
                    shiftx = instr.par.shiftx;
                    shifty = instr.par.shifty;
                    break;
                case 1:
                    shiftx = instr.par.shifty;
                    shifty = -instr.par.shiftx;
                    break;
                case 2:
                    shiftx = -instr.par.shiftx;
                    shifty = -instr.par.shifty;
                    break;
                case 3:
                    shiftx = -instr.par.shifty;
                    shifty = instr.par.shiftx;
                    break;
                default:
                    throw new InternalException("illegal value of reference-orientation: "
                                                + instr.get(Attn.$reference_orientation));
                }
                instr.r[0] += shiftx;
                instr.r[2] += shiftx;
                instr.r[1] += shifty;
                instr.r[3] += shifty;
                instr.par = null;
            }
            if (instr instanceof BPB.Anchor) {
                BPB.Anchor anchor = (BPB.Anchor)instr;
                if (anchor.containsKey(Attn.$internal_destination)) {
                    Attr refid = anchor.get(Attn.$internal_destination);
                    if (!idtab.containsKey(refid)) {
                        session.warning("unresolved internal destination: '"
                                                + refid + "'");
                        idtab.put(refid, Item.Id.UNRESOLVED);
                    }
                    anchor.id = (Item.Id)idtab.get(refid);
                }
            }
            break;
        case 2:
            // Anchor corners are transformed as row vectors (x, y, 1) times M; right-to-left
            // rectangles are mirrored first.
            if (instr instanceof BPB.Anchor) {
                if (instr.writing_mode == Attr.rl_tb) {
                    int swap = -instr.r[0];
                    instr.r[0] = -instr.r[2];
                    instr.r[2] = swap;
                }
                BPB.Anchor anchor = (BPB.Anchor)instr;              
                int[] r = new int[] {
                    M[0][0]*anchor.r[0] + M[1][0]*anchor.r[1] + M[2][0],
                    M[0][1]*anchor.r[0] + M[1][1]*anchor.r[1] + M[2][1],
                    M[0][0]*anchor.r[2] + M[1][0]*anchor.r[3] + M[2][0],
                    M[0][1]*anchor.r[2] + M[1][1]*anchor.r[3] + M[2][1]
                };
                anchor.rabs = r;
            }
            break;
        default:
            throw new InternalException("illegal pass number");
        }
    }

    /**
     * Pass 2: M becomes RM times M, so the rotation acts in local coordinates before the
     * transformations already collected.
     */
    public void process(Cntl.Rotate instr) {
        switch (passno) {
        case 1:
            break;
        case 2:
            M = mul(RM[instr.phi/90 - 1], M, 3, 3, 3);
            break;
        default:
            throw new InternalException("illegal pass number");
        }
    }

    /**
     * Pass 2: the offset goes into row 2 of TM and M becomes TM times M. Example: Translate(1000,
     * 2000) and later Translate(-1000, -2000) leave M as before.
     */
    public void process(Cntl.Translate instr) {
        switch (passno) {
        case 1:
            break;
        case 2:
            TM[2][0] = instr.x; TM[2][1] = instr.y;
            M = mul(TM, M, 3, 3, 3);
            break;
        default:
            throw new InternalException("illegal pass number");
        }
    }

    /**
     * Text, leaders, images, inline washers and filled items need no work in either pass.
     */
    public void process(Item.Text instr) {
    }
    
    public void process(Item.Leader instr) {
    }

    public void process(Item.Image instr) {
    }

    public void process(Item.Washer.Inline instr) {
    }

    public void process(Item.Filled instr) {
    }

    /**
     * Pass 2: turns the recorded id position into page coordinates, then moves it by the
     * configured factors.
     */
    public void process(Item.Id instr) {
        switch (passno) {
        case 1:
            break;
        case 2: {
            // Right-to-left positions were kept mirrored and are turned back before transforming.
            if (instr.writing_mode == Attr.rl_tb) {
                instr.x = -instr.x;
            }
            int x = instr.x;
            int y = instr.y;
            instr.x = M[0][0]*x + M[1][0]*y + M[2][0];
            instr.y = M[0][1]*x + M[1][1]*y + M[2][1];

            // Scale the target position by the configured factors.
            instr.x = (int)Math.round(instr.x * session.config.SHIFT_TARGET_X);
            
            // The Y target is pulled up towards the page top by the
            // remaining fraction of the page height.
            instr.y = (int)Math.round(instr.y*session.config.SHIFT_TARGET_Y + 
                       instr.page.master.height*(1.0-session.config.SHIFT_TARGET_Y));
            // Example for y: page height 800000, SHIFT_TARGET_Y 0.9 and y = 500000 give 450000 +
            // 80000 = 530000.
            break;
            }

        default:
            throw new InternalException("illegal pass number");
        }
    }

    /**
     * Pass 2: turns the recorded position into page coordinates through M.
     */
    public void process(Item.Pinpoint instr) {
        switch (passno) {
        case 1:
            break;
        case 2: {
            if (instr.writing_mode == Attr.rl_tb) {
                instr.x = -instr.x;
            }
            int x = instr.x;
            int y = instr.y;
            instr.x = M[0][0]*x + M[1][0]*y + M[2][0];
            instr.y = M[0][1]*x + M[1][1]*y + M[2][1];
            break;
        }
        default:
            throw new InternalException("illegal pass number");
        }
    }
    
    /**
     * Pass 1 adds the end-of-line correction and the parent's vertical shift, taken according to
     * its orientation. Pass 2 activates the point and transforms it with the master's rotation
     * removed: a rotation by 360 - phi is prepended, the point is mapped, and a rotation by phi is
     * prepended again, which leaves M equal to what it was.
     */
    public void process(Item.ChangeBarPoint instr) {
       
        switch (passno) {
        case 1:
            instr.y += instr.line_shift;
            int phi = instr.par.get(Attn.$reference_orientation).count();
            int shifty;
            // Example with 90 degrees: the vertical shift is the parent's x shift negated.
            switch (phi/90) {
            case 0:
                shifty = instr.par.shifty;
                break;
            case 1:
                shifty = -instr.par.shiftx;
                break;
            case 2:
                shifty = -instr.par.shifty;
                break;
            case 3:
                shifty = instr.par.shiftx;
                break;
            default:
                throw new InternalException("illegal value of reference-orientation: "
                                            + instr.par.get(Attn.$reference_orientation));
            }           
            instr.y += shifty;
            break;
        case 2:
            instr.active = true;
            if (instr.par.writing_mode == Attr.rl_tb) {
              instr.x = -instr.x;
            }
            int x = instr.x;
            int y = instr.y;
            if (page.master.phi != 0) {
               M = mul(RM[((360 - page.master.phi)/90 - 1)], M, 3, 3, 3);            
            }
            instr.x = M[0][0] * x + M[1][0] * y + M[2][0];
            instr.y = M[0][1] * x + M[1][1] * y + M[2][1];
            if (page.master.phi != 0) {
              M = mul(RM[(page.master.phi/90 - 1)], M, 3, 3, 3);
            }
             
          break;
        default:
            throw new InternalException("illegal pass number");
        }
    }

    /**
     * Resolves the internal destination of a bookmark.
     */
    public void process(Item.Bookmark instr) {
        // An unknown destination is warned about once and recorded as UNRESOLVED.
        if (instr.containsKey(Attn.$internal_destination)) {
            Attr refid = instr.get(Attn.$internal_destination);
            if (!idtab.containsKey(refid)) {
                session.warning("unresolved internal destination: '"
                                        + refid + "'");
                idtab.put(refid, Item.Id.UNRESOLVED);
            }
            instr.id = (Item.Id)idtab.get(refid);
        }
    }

    /**
     * Returns the separator flow with the given name from the sequence's static contents, caching
     * a new empty flow when the sequence has none. A non-zero gap puts the flow behind a display
     * spacer of that size in a new flow.
     */
    private Flow rule(Attr name, int gap) {
        Flow rule = (Flow)seq.sctab.get(name);
        if (rule == null) {
            rule = new Flow();
            rule.ld(session);
            seq.sctab.put(name, rule);
        }
        return gap == 0 ? rule
                        : (Flow)new Flow().cons(new Item.Washer.Display(gap))
                                         .append(rule);
    }

    /**
     * Reserves footnote space at the bottom of the column path tailpath and removes it from path.
     * The separator gap starts at 100 and doubles each round until separator and footnotes fit in
     * the reserved area; rounds where they do not fit even the whole column stop at once.
     */
    private void fnSpace(Path tailpath) {
        int gap = 100;
        short state = -1;
        int ncols = reg.get(Attn.$footnote_column_count).count();
        for (;;) {
            // The separator with the current gap and all footnotes are laid out in the flipped
            // column area to measure them.
            MTF fmt = oolMTF(strm, tailpath.flipX(),
                             new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), gap), session)));
            MTF.SavedState sast = fmt.sast;
            mkStream(fmt);
            int p[] = (int[])fmt.path.car();
            int icol = 0;
            int colgap = reg.get(Attn.$footnote_column_gap)
                            .length_or_ratio(p[2] - p[0]);
            int colwidth = (p[2] - p[0] - (ncols-1)*colgap)/ncols;
            fmt.path = new Path();
            do {
                int colX0 = p[0] + (colwidth + colgap)*icol;
                fmt.path.add(new int[] {
                    colX0, p[1], colX0 + colwidth, p[3]
                });
            } while (++icol != ncols);
            Enumeration efn = footnotes.elements();
            while (efn.hasMoreElements()) {
                fmt = oolMTF(strm, fmt.path, ((Ptr)efn.nextElement()).ln());
                state = mkStream(fmt);
            }
            fnpath.clear().append((Path)tailpath.clone());
            // Result 2 means the footnotes did not fit the whole column; the trial is undone and
            // the loop ends.
            if (state == 2) {
                sast.restore();
                break;
            }
            // One column: the measured rectangles, flipped back, are applied to fnpath.
            if (ncols <= 1) {
                Enumeration ea = fmt.path.flipX().elements();
                while (ea.hasMoreElements())
                    fnpath.apply((short)0, (int[])ea.nextElement());
            } else {
                // Several columns: all footnotes are laid out in one column of nearly unbounded
                // depth to get their total height, split by the column count and balanced by
                // calcFnColHeight.
                fmt.path = new Path(new int[] {
                    p[0], Integer.MIN_VALUE/2, p[0] + colwidth, 0
                });
                Enumeration efn1 = footnotes.elements();
                while (efn1.hasMoreElements()) {
                    fmt = oolMTF(strm, fmt.path, ((Ptr)efn1.nextElement()).ln());
                    state = mkStream(fmt);
                }
                int colheight = ((int[])fmt.path.car())[3]/ncols;
                colheight = calcFnColHeight(footnotes, colheight, true);
                // The footnote area's bottom edge is the higher of the column bottom and -(p[3] +
                // colheight).
                int fn3 = -(p[3] + colheight) < ((int[])path.car())[1]
                                                ? ((int[])path.car())[1]
                                                : -(p[3] + colheight);
                fnpath = new Path(new int[] {
                    p[0], ((int[])tailpath.car())[1], p[2], fn3
                });
            }
            // Check: separator and footnotes are laid out again in the computed area; result 1
            // accepts it, otherwise the gap doubles.
            fmt = oolMTF(strm, (Path)fnpath.clone(), 
                         new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session)));
            mkStream(fmt);
            p = (int[])fmt.path.car();
            icol = 0;
            fmt.path = new Path();
            do {
                int colX0 = p[0] + (colwidth + colgap)*icol;
                fmt.path.add(new int[] {
                    colX0, p[1], colX0 + colwidth, p[3]
                });
            } while (++icol != ncols);
            Enumeration efn1 = footnotes.elements();
            while (efn1.hasMoreElements()) {
                fmt = oolMTF(strm, fmt.path, ((Ptr)efn1.nextElement()).ln());
                state = mkStream(fmt);
            }
            sast.restore();
            if (state == 1)
                break;
            gap *= 2;
        }
        // Each reserved rectangle is applied to the body path, taking the footnote area away from
        // the column.
        Enumeration ea = fnpath.elements();
        while (ea.hasMoreElements())
            path.apply((short)0, (int[])ea.nextElement());
    }

    /**
     * Lays out a list of pointers one after another into path, dropping each pointer from the list
     * once it is complete, so the list ends holding what did not fit. Result 2 stops with the
     * current pointer at the head; for any other result mkStream is called again on the same
     * formatter. With blanche the first formatter gets no saved state.
     */
    private void fmtList(List strm, Path path, List ptrs, boolean blanche) {
        if (ptrs.isEmpty())
            return;
        ((Ptr)ptrs.car()).newColumn(true);
        MTF fmt = oolMTF(strm, path, (Ptr)ptrs.car());
        if (blanche)
            fmt.sast = null;
        do {
            switch (mkStream(fmt)) {
            case 1:
                ptrs.shift();
                if (ptrs.isEmpty())
                    return;
                fmt = oolMTF(strm, path, (Ptr)ptrs.car());
                break;
            case 2:
                return;
            }
        } while (true);
    }

    /**
     * Runs fmt until it stops with a result other than 0, dispatching each special item to an
     * ExceptionHandler on the way. Returns 1, 2, 3 or 4; any other value throws.
     */
    short mkStream(MTF fmt) {
        short state = -1;
        ExceptionHandler eh = new ExceptionHandler(fmt);
        for (;;) {
            switch (state = fmt.fmt()) {
            case 0:
                ((Item.Exception)fmt.cur.flow.car()).pass(eh);
                continue;
            case 1:
                // A container in the bodywide pass that ran out of shaped footnotes (a null queued
                // last) counts as not fitting, so 1 becomes 2 and falls through to the exit.
                if (fmt.mode == 1 && bodywide
                                  && footnotes.length() != 0
                                  && footnotes.last() == null)
                    state = 2;
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw new InternalException("illegal return code from MTF.fmt: "
                                                    + state);
            }
            break;
        }
        return state;
    }

    /**
     * Returns how far to move content down for display-align: the unused height of the last free
     * rectangle, half of it for center, all for after, 0 for before. Example: 6000 left with
     * center gives 3000. Other values warn and give 0.
     */
    private int vshift(Attributed reg, Path path) {
        int shift = 0;
        int a[] = (int[])path.last();
        int left = a[3] - a[1];
        Attr valign = reg.get(Attn.$display_align);
        DebugLogger.logger().
            debug("BkMaker.display-align", "left=" + left 
                                 + ", valign=" + valign + ", reg is "
                                 + reg.getClass().getName());
        if (valign != Attr.before) {
            if (valign == Attr.center)
                shift = left/2;
            else
            if (valign == Attr.after)
                shift = left;
            else
                session.warning("display-align='" + valign 
                                                  + "' not supported for area-containers");
        }
        DebugLogger.logger().
            debug("BkMaker.display-align", "shift=" + shift);
        return shift;
    }

    /**
     * Markers of blocks and spans that are still open when a page starts are recorded as
     * first-on-page markers, walking each TD from its current block and span outward through its
     * stacks.
     */
    private void fillStartingIncludingCarryover() {
        Enumeration etd = ptr.tab.elements();
        while (etd.hasMoreElements()) {
            TD cur = (TD)etd.nextElement();
            if (!cur.bstack.isEmpty()) {
                Enumeration e = cur.bstack.elements();
                Item.Block b = cur.b;
                do {
                    if (b.markers != null)
                        page.markers.First(b.markers);
                    b = (Item.Block)e.nextElement();
                } while (e.hasMoreElements());
            }
            if (!cur.sstack.isEmpty()) {
                Enumeration e = cur.sstack.elements();
                Item.Span s = cur.s;
                do {
                    if (s.markers != null)
                        page.markers.First(s.markers);
                    s = (Item.Span)e.nextElement();
                } while (e.hasMoreElements());
            }
        }
    }

    /**
     * Lays queued before-floats out at the top of the region and returns the top y for the body
     * below them: reg.rc[3] when nothing was placed, else the top of the free rectangle left under
     * the separator, or reg.rc[1] if none is left.
     */
    private int mkFloats() {
        bfsstate = null;
        bfsmark = null;
        int rc3;
        if (!topfloats.isEmpty()) {
            DebugLogger.logger().
                debug("Float", "formatting " + topfloats.length() + " floats");
            DebugLogger.logger().
                debug("ChangeBars", "establishing bodyregion for topfloats");
            // Floats get their own change-bar region, and bars still open from float regions pass
            // through it.
            page.bodyreg = new BodyRegion("topfloats", session.nextno(), BodyRegion.FLOAT, BodyRegion.NEUTRAL, reg, page.no);
            registerBodyRegion();
            registerUnclosedBars(BodyRegion.FLOAT);
            Path flpath = new Path(reg.rc);
            fmtList(strm, flpath, topfloats, true);
            flstate = topfloats.isEmpty() ? (short)1 : (short)2;
            // A separator follows only if some float output reached the stream; its state is saved
            // so mkBody can remove it when the column under it stays empty.
            if (isFilled()) {
               int[] flreg = (int[])flpath.car(); 
               page.bodyreg.rc = new int[] {flreg[0], flreg[3], flreg[2], reg.rc[3]};
               DebugLogger.logger().
                  debug("ChangeBars", "allocating bodyregion: " + page.bodyreg);
                Ptr rptr = new Ptr(new TD(rule(Attr.newWord("xsl-before-float-separator"), 0), session));
                rptr.newColumn(true);
                MTF fmt = oolMTF(strm, flpath, rptr);
                bfsstate = fmt.sast;
                mkStream(fmt);
                fmt = null;
                bfsmark = strm.last();
                rc3 = flpath.isPair() ? ((int[])flpath.car())[3]
                                      : reg.rc[1];
            } else
                rc3 = reg.rc[3];
            DebugLogger.logger().
                debug("Float", topfloats.length() + " floats left");
        } else {
            flstate = 1;
            rc3 = reg.rc[3];
        }
        return rc3;
    }
    
    /**
     * Finds a column height for balancing footnotes over the columns. Coordinates are negative
     * depths below 0: every column except the last is limited to colheight, the last is unbounded.
     * While the last column goes deeper than half a column past colheight, colheight grows by the
     * excess divided by ncols * magicnum2. Example: colheight -10000, two columns, last reaches
     * -20000: excess -10000 is beyond -5000, so colheight becomes -11250 and the layout is
     * retried. Also leaves the final layout in fnpath.
     */
    private int calcFnColHeight(List footnotes, int colheight, boolean blanche) {
        int magicnum = 2;
        int magicnum2 = 4;
        int height = 0;
        int ncols = reg.get(Attn.$footnote_column_count).count();
        int colgap = reg.get(Attn.$footnote_column_gap)
                        .length_or_ratio(reg.rc[2] - reg.rc[0]);
        int colwidth = (reg.rc[2] - reg.rc[0] - (ncols-1)*colgap)/ncols;
        do {
            int icol = 0;
            fnpath = new Path();
            do {
                int rc0 = reg.rc[0] + (colwidth + colgap)*icol;
                int rc1 = icol == ncols - 1
                            ? Integer.MIN_VALUE/2
                            : colheight;
                fnpath.add(new int[] {rc0, rc1, rc0 + colwidth, 0});
            } while (++icol != ncols);
            // Copies of the pointers are laid out, so the caller's list keeps its state.
            List footnotes2 = footnotes.map(new List(), new Applicator() {
                public Object f(Object o) {
                    return ((Ptr)o).ln();
                }
            });
            fmtList(strm, fnpath, footnotes2, blanche);   
            height = ((int[])fnpath.last())[3];
            int discrepancy = colheight/magicnum;
            if (height - colheight > discrepancy)      
               return (height < colheight) ? height : colheight;
            else {
                colheight += ((height- colheight)/(ncols * magicnum2));
            }    
        } while (true);
    }

    /**
     * Measures the page-wide footnote area for a multicolumn body and returns the raised body
     * bottom rc1page. The separator and body footnotes are laid out in an area whose top is 0, so
     * the remaining top equals minus the height used; subtracting it from reg.rc[1] raises the
     * bottom by that height. When footnotes are also left from earlier pages, the area is widened
     * step by step until the last body footnote fits.
     */
    private int measureBodynotes(int rc1page, boolean blanche) {
        List bodynotes2 = bodynotes.map(new List(), new Applicator() {
            public Object f(Object o) {
                return ((Ptr)o).ln();
            }
        });
        int ncols = reg.get(Attn.$footnote_column_count).count();
        int colgap = reg.get(Attn.$footnote_column_gap)
                        .length_or_ratio(reg.rc[2] - reg.rc[0]);
        int colwidth = (reg.rc[2] - reg.rc[0] - (ncols - 1)*colgap)/ncols;
        // Several footnote columns: the body footnotes are laid out in one column of nearly
        // unbounded depth and balanced with calcFnColHeight.
        if (ncols > 1) {
            Ptr rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
            rptr.newColumn(true);
            fnpath = new Path(new int[] {reg.rc[0], Integer.MIN_VALUE/2, reg.rc[2], 0});
            MTF fmt = oolMTF(strm, fnpath, rptr);
            rptr = null;
            MTF.SavedState sast = fmt.sast;
            mkStream(fmt);
            fmt = null;
            int separator = ((int[])fnpath.car())[3];
            rc1page = reg.rc[1] - separator;
            fnpath = new Path(new int[] {reg.rc[0], Integer.MIN_VALUE/2, reg.rc[0] + colwidth, 0});  
            fmtList(strm, fnpath, bodynotes2, blanche);
            int colheight = ((int[])fnpath.car())[3]/ncols;
            rc1page -= calcFnColHeight(bodynotes, colheight, blanche);
            sast.restore();
            // Leftover footnotes are measured and their height taken back out of rc1page; the body
            // footnotes are then fitted into the remaining room.
            if (!footnotes.isEmpty()) {
                List footnotes2 = footnotes.map(new List(), new Applicator() {
                    public Object f(Object o) {
                        return ((Ptr)o).ln();
                    }
                }); 
                fnpath = new Path(new int[] {reg.rc[0], Integer.MIN_VALUE/2, reg.rc[0] + colwidth, 0});
                fmtList(strm, fnpath, footnotes, false);
                colheight = ((int[])fnpath.car())[3]/ncols;
                rc1page += calcFnColHeight(footnotes2, colheight, false);
                rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
                int gap = 0;
                rptr.newColumn(true);
                fnpath = new Path(new int[] {reg.rc[0], reg.rc[1], reg.rc[2], rc1page});
                fmt = oolMTF(strm, fnpath, rptr);
                rptr = null;
                sast = fmt.sast;
                mkStream(fmt);
                fmt = null;       
                separator = ((int[])fnpath.car())[3];
                // widen the area until the last body note fits
                do {
                   // Each round lays out all body footnotes across the columns with the bottom
                   // moved by gap and checks that the last one places some content; gap runs 0,
                   // 50, 150, 350 and so on.
                   bodynotes2 = new List();                 
                   Enumeration e = bodynotes.elements();
                   do {
                      Ptr ptr = (Ptr)e.nextElement();
                      if (e.hasMoreElements()) {
                         bodynotes2.snoc(ptr.ln());
                      } else {
                         Ptr lastfn = ((Ptr)bodynotes.last()).ln();
                         bodynotes2.snoc(lastfn);
                         int icol = 0;
                         fnpath = new Path();
                         do {
                            int rc0 = reg.rc[0] + (colwidth + colgap)*icol;
                            int rc2 = rc0 + colwidth;
                            fnpath.add(new int[] {rc0, reg.rc[1], rc2, separator + gap});
                         } while (++icol != ncols);
                         fmtList(strm, fnpath, bodynotes2, blanche);                       
                         if (lastfn.empties()) {
                            gap = 2 * gap + 50;
                            lastfn = null;   
                            break;
                         } else {
                            rc1page += gap;
                            sast.restore();
                            return rc1page;
                         }
                      }
                   } while (true);
                } while (true);
            }
        } else {
            // One footnote column: the same measuring on a single full-width area.
            fnpath = new Path(new int[] {reg.rc[0], Integer.MIN_VALUE/2, reg.rc[2], 0});
            Ptr rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
            rptr.newColumn(true);
            MTF fmt = oolMTF(strm, fnpath, rptr);
            rptr = null;
            MTF.SavedState sast = fmt.sast;
            mkStream(fmt);
            fmt = null;
            fmtList(strm, fnpath, bodynotes2, blanche);
            rc1page = reg.rc[1] - ((int[])fnpath.car())[3];
            sast.restore();
            if (!footnotes.isEmpty()) {
                fnpath = new Path(new int[] {reg.rc[0], Integer.MIN_VALUE/2, reg.rc[2], 0});
                fmtList(strm, fnpath, footnotes, false);  
                rc1page += ((int[])fnpath.car())[3];                
                bodynotes2 = new List();                 
                Enumeration e = bodynotes.elements();
                do {
                   Ptr ptr = (Ptr)e.nextElement();
                   if (e.hasMoreElements()) {
                        bodynotes2.snoc(ptr.ln());
                   } else {
                        // The body footnotes are laid out below the separator; the last one is
                        // then retried alone with the bottom lowered by a growing gap until it
                        // places content, and that gap is added to rc1page.
                        fnpath = new Path(new int[] {reg.rc[0], reg.rc[1], reg.rc[2], rc1page});
                        rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
                        rptr.newColumn(true);
                        fmt = oolMTF(strm, fnpath, rptr);
                        rptr = null;
                        sast = fmt.sast;
                        mkStream(fmt);
                        fmt = null;        
                        fmtList(strm, fnpath, bodynotes2, blanche);
                        int gap = 0;              
                        int rc3 = ((int[])fnpath.car())[3];
                        do {           
                            Ptr lastfn = ((Ptr)bodynotes.last()).ln();
                            fnpath = new Path(new int[] {reg.rc[0], reg.rc[1], reg.rc[2], rc3+gap});
                            MTF fmt1 = oolMTF(strm, fnpath, lastfn);
                            mkStream(fmt1);
                            fmt1 = null;
                            if (lastfn.empties()) {
                                gap = 2*gap + 50;
                                lastfn = null;
                            } else {
                                rc1page += gap;
                                sast.restore();
                                return rc1page;
                            }
                        } while (true);       
                   }
                } while (true);
            }
        }
        return rc1page;
    }

    /**
     * Places page-wide footnotes in the bodywide pass: under the body bottom rc1page comes the
     * separator, then footnote columns across the region, each registered as a change-bar region
     * before footnotes are laid out into them. When body footnotes remain, rc1page is first
     * measured again from the queued footnotes.
     */
    private void mkBodynotes(int rc1page, boolean blanche) {
        int ncols = reg.get(Attn.$footnote_column_count).count();
        int colgap = reg.get(Attn.$footnote_column_gap)
                        .length_or_ratio(reg.rc[2] - reg.rc[0]);
        int colwidth = (reg.rc[2] - reg.rc[0] - (ncols - 1)*colgap)/ncols;
        if (!bodynotes.isEmpty()) {
        List footnotes2 = footnotes.map(new List(), new Applicator() {
            public Object f(Object o) {
                return ((Ptr)o).ln();
            }
        });
            if (ncols > 1) {
                Ptr rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
                rptr.newColumn(true);
                fnpath = new Path(new int[] {reg.rc[0], Integer.MIN_VALUE/2, reg.rc[2], 0});
                MTF fmt = oolMTF(strm, fnpath, rptr);
                rptr = null;
                MTF.SavedState sast = fmt.sast;
                mkStream(fmt);
                fmt = null;
                rc1page = reg.rc[1] - ((int[])fnpath.car())[3];
                fnpath = new Path(new int[] {reg.rc[0], Integer.MIN_VALUE/2, reg.rc[0] + colwidth, 0});
                fmtList(strm, fnpath, footnotes2, blanche);
                int colheight = ((int[])fnpath.car())[3]/ncols;
                rc1page -= calcFnColHeight(footnotes, colheight, blanche);   
                sast.restore();
          } else {
                fnpath = new Path(new int[] {reg.rc[0], Integer.MIN_VALUE/2, reg.rc[2], 0});
                Ptr rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
                rptr.newColumn(true);
                MTF fmt = oolMTF(strm, fnpath, rptr);
                rptr = null;
                MTF.SavedState sast = fmt.sast;
                mkStream(fmt);
                fmt = null;
                fmtList(strm, fnpath, footnotes2, blanche);
                rc1page = reg.rc[1] - ((int[])fnpath.car())[3];
                sast.restore();
          }
        }
        // The separator is laid out in the strip from the region bottom up to rc1page; the
        // remaining top becomes the top of every footnote column.
        Ptr rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
        rptr.newColumn(true);
        fnpath = new Path(new int[] {reg.rc[0], reg.rc[1], reg.rc[2], rc1page});
        MTF fmt = oolMTF(strm, fnpath, rptr);
        rptr = null;
        mkStream(fmt);
        fmt = null;
        int separator = ((int[])fnpath.car())[3];
        int icol = 0;
        fnpath = new Path();
        do {
            int rc0;
            // For right-to-left writing the columns are numbered from the right.
            if (reg.get(Attn.$writing_mode) == Attr.rl_tb) {
                rc0 = reg.rc[0] + (colwidth + colgap) * (ncols - 1 - icol);
            } else {
                rc0 = reg.rc[0] + (colwidth + colgap)*icol;
            }
            int rc2 = rc0 + colwidth;
            fnpath.add(new int[] {rc0, reg.rc[1], rc2, separator});
            int[] fna = (int[])fnpath.last(); 
            page.bodyreg = new BodyRegion("footnote", 
                                          session.nextno(), BodyRegion.FOOTNOTE, 
                                          BodyRegion.NEUTRAL, reg, page.no, 
                                          new int[] {fna[0], fna[1], fna[2], fna[3]});        
            registerBodyRegion();
            registerUnclosedBars(BodyRegion.FOOTNOTE);
            DebugLogger.logger().
                debug("ChangeBars", "allocating bodyregion: " + page.bodyreg);
        } while (++icol != ncols);
        fmtList(strm, fnpath, footnotes, blanche);
        fnstate = footnotes.isEmpty() ? (short)1 : (short)2;
    }
    
    /**
     * Feathering: spreads the lines of each column vertically so every column ends level with the
     * lowest one. With lastPage the lines are first redistributed over the columns for equal
     * column heights. If any column ends up without lines nothing is moved.
     */
    private void colFeathering(int ncols, MTF fmt, 
                                          boolean lastPage) {
        int pgLastY = Integer.MAX_VALUE;
        int[] colLastY = new int[ncols];
        int[] colFirstY = new int[ncols];
        Hashtable[] lines = new Hashtable[ncols];
        List[]  srtLines = new List[ncols];
        Enumeration lns = fmt.strm.elements();
        while(lns.hasMoreElements()) {
          Object c = lns.nextElement();
            // Lines are grouped per column and keyed by y; only the first line at a given y is
            // kept, and a column number past the last column is clamped to it.
            if (c != null && c instanceof Line) {
                Line ln = (Line)c;
                int cl = ln.colNo;
                if(cl >= ncols) {
                  ln.colNo = ncols - 1;
                  cl = ncols - 1;
                }  
                if (lines[cl] == null) {
                    DebugLogger.logger().
                        debug("FEATHERING", "   BkMaker: TEST colNo=" + cl);
                    lines[cl] = new Hashtable();
                    srtLines[cl] = new List();
                }
                Integer key = new Integer(ln.y);
                if(lines[cl].get(key) == null) {
                    lines[cl].put(key, ln);
                    srtLines[cl].append(key);
                }
            }
        }
        DebugLogger.logger().
                    debug("FEATHERING", "   BkMaker: TEST bef=" 
                                            + srtLines.length + "\n");
        
        if (lastPage) {
            int allLength = 0;
            List allRows = new List();
            for (int i = 0; i < ncols; i ++) {
                if (srtLines[i] == null || srtLines[i].isEmpty()) {
                    srtLines[i] = new List();
                    continue;
                }
                // Sorting ascending and reversing gives y from top to bottom; allLength sums the
                // vertical span of all columns.
                srtLines[i] = Sort.sort(srtLines[i], new RSorter()).reverse();
                allRows.append(srtLines[i]);
                allLength += ((Integer)srtLines[i].car()).intValue() 
                                 - ((Integer)srtLines[i].last()).intValue();
                srtLines[i].clear();
            }
            Attributed section = reg;
            int colgap = section.get(Attn.$column_gap)
                                    .length_or_ratio(reg.rc[2] - reg.rc[0]);
            int colwidth = (reg.rc[2] - reg.rc[0] - (ncols-1)*colgap)/ncols;
            int frstY = ((Integer)allRows.car()).intValue(); 
            // h is the target bottom: the first line's y less the average column span. Lines are
            // dealt into new columns in order, shifting x by whole column widths, and a new column
            // begins once a line lands below h.
            int h = frstY - allLength/ncols;
            int lstNewY = 0;
            int dOldY = 0;
            int lstOldY = 0;
            int colNew = -1;
            int colOld = 0;
            boolean newCol = true;
            Enumeration lns1 = allRows.elements();
            while(lns1.hasMoreElements()) {
              Integer key = (Integer)lns1.nextElement();
              if (lines[colOld] == null || lines[colOld].isEmpty()) continue;
              Line ln = (Line)lines[colOld].get(key);
              if(newCol) {
                lstNewY = frstY;
                if (colNew < ncols - 1) colNew ++;
                newCol = false;
              } else {
                if (lstOldY - ln.y >= 0) {
                  dOldY = lstOldY - ln.y;
                } else {
                  if(colOld < ncols - 1) {
                    colOld ++;
                    ln = (Line)lines[colOld].get(key);
                  }
                }
                lstNewY -= dOldY;
              }
              lstOldY = ln.y;
              ln.x += (colNew - ln.colNo)*(colwidth + colgap);
              ln.y  = lstNewY;
              ln.colNo = colNew;
              
              if (srtLines[colNew] == null) 
                srtLines[colNew] = new List();
              srtLines[colNew].append(new Integer(ln.y));

              if (lstNewY < h) 
                newCol = true;
            }
        }
        DebugLogger.logger().
                    debug("FEATHERING", "   BkMaker: TEST af=" + srtLines.length + "\n");
                    
        // pgLastY is the lowest last-line y over all columns.
        for (int i = 0; i < ncols; i ++) {
            if (srtLines[i] == null || srtLines[i].isEmpty()) return;
            colLastY[i] = ((Integer)srtLines[i].last()).intValue();
            if (pgLastY > colLastY[i]) pgLastY = colLastY[i];
        }
        
        DebugLogger.logger().
                    debug("FEATHERING", "   BkMaker: pgLastY=" + pgLastY + "\n");

        float[] diff = new float[ncols];

        for (int i = 0; i < ncols; i ++) {
            if (srtLines[i] != null && srtLines[i].length() >= 2) {
                // Each column's gap is spread evenly over its line intervals. Example: last line
                // at 10000, pgLastY 8000, five lines: diff = -500, so the k-th line moves down by
                // 500k and the last ends at 8000.
                diff[i] = (pgLastY - colLastY[i])/(srtLines[i].length() - 1);
                
                if (lines[i] == null) 
                    lines[i] = new Hashtable();
                else {
                    lines[i].clear();
                }              

                int ind = 0;
                if (!lastPage)
                    srtLines[i] = Sort.sort(srtLines[i], new RSorter()).reverse();
                
                Enumeration lns1 = srtLines[i].elements();
                while(lns1.hasMoreElements())
                    lines[i].put(lns1.nextElement(), new Integer(ind ++));
     
                DebugLogger.logger().
                    debug("FEATHERING", "   BkMaker: ncols=" + ncols 
                                            + " fValue=" + diff[i] + "\n");
            }
        }
        
        Enumeration lns1 = fmt.strm.elements();
        while(lns1.hasMoreElements()) {
          Object c = lns1.nextElement();
          if (c != null && c instanceof Line) {
            Line ln = (Line)c;
            int cl = ln.colNo;              
            // Only columns that end higher than the lowest one (negative diff) are moved.
            if (diff[cl] < 0) {
              Object rr = lines[cl].get(new Integer(ln.y)); 
              if (rr != null) {
                int rNo = ((Integer)rr).intValue();
                ln.y += (int)(rNo * diff[cl]);              
              }
            }
          }
        }

    }
    
    /**
     * Orders Integer keys ascending; anything else compares equal.
     */
    class RSorter implements Sort.Cmp { 
      public int cmp(java.lang.Object o1, java.lang.Object o2) {
        if (o1 != null && o2 != null && (o1 instanceof Integer)
            && (o2 instanceof Integer)) {
            return ((Integer)o1).compareTo((Integer)o2);
        }
        return 0; 
      } 
    }    
    
    
    /**
     * Lays out the body of one page. The outer loop runs a second time in bodywide mode when
     * page-wide footnotes had to be measured or multicolumn content needs a common display-align
     * shift; the inner loop makes one column per turn, with column balancing at span changes. Each
     * column is registered as a change-bar region and may reserve footnote space below it.
     */
    private void mkBody() {
        int rc1page = reg.rc[1];
        int rc3page = mkFloats();
        List.Mark shiftmark = null;
        int bodyshift = Integer.MIN_VALUE;
        // Snapshot for the bodywide rerun; footnotes carried over from earlier pages are copied
        // into bodynotes so they can be restored afterwards.
        Bodypoint bodypt = new Bodypoint();
        bodypt.save();
        bodynotes.clear();
        int leftover_footnotes = footnotes.length();
        if (leftover_footnotes != 0) {            
           Enumeration e = footnotes.elements();
           do {
               bodynotes.snoc(((Ptr)e.nextElement()).ln());
           } while(e.hasMoreElements());
        }
        bodywide = false;
        int rc0, rc2;
        do {
        Attributed section = null;
        Forkpoint forkpt = new Forkpoint();
        int rc1 = rc1page;
        int rc3 = rc3page;
        int ncols = 1;
        int icol = 0;
        int pathlen = 0;
        int colgap = 0;
        int colwidth = 0;
        int nfncols = 1;
        int fncolgap = 0;
        int fncolwidth = 0;
        boolean balancing = false;
        boolean multicolumn = false;
        path = new Path();
        fnpath = new Path();
        if (bodywide)
            shiftmark = strm.mark();
        do {
            DebugLogger.logger().
                debug("Footnote", footnotes.length() + " footnotes left");
            // At the start of a column group, outside balancing, the fork point is saved and
            // column count, gap and width are read from the spanning element or the region.
            // Example: region 0..50000, three columns and gap 1000 give width 16000 and columns at
            // 0, 17000 and 34000.
            if (icol == 0) {
                bodyshift = Integer.MAX_VALUE;
                if (!balancing) {
                    forkpt.save();
                    section = ptr.atwide ? (Attributed)ptr.wide : (Attributed)reg;
                    ncols = section.get(Attn.$column_count).count();
                    colgap = section.get(Attn.$column_gap)
                                    .length_or_ratio(reg.rc[2] - reg.rc[0]);
                    colwidth = (reg.rc[2] - reg.rc[0] - (ncols-1)*colgap)/ncols;
                    multicolumn |= ncols != 1;
                }
            }
            
            if (section.get(Attn.$writing_mode) == Attr.rl_tb) {
                rc0 = reg.rc[0] + (colwidth + colgap) * (ncols - 1 - icol);
            } else {
                rc0 = reg.rc[0] + (colwidth + colgap)*icol;
            }                                     

            rc2 = rc0 + colwidth;
            path.clear().append(new Path(new int[] {rc0, rc1, rc2, rc3}));
            if (icol == 0) {
                nfncols = section.get(Attn.$footnote_column_count).count();
                fncolgap = section.get(Attn.$footnote_column_gap)
                               .length_or_ratio(rc2 - rc0);
                fncolwidth = (rc2 - rc0 - (nfncols-1)*fncolgap)/nfncols;
            }
            // Footnotes carried into the column get their space reserved before the column is
            // formatted.
            if (!bodywide) {
                fnpath.clear();
                if (!footnotes.isEmpty())
                    fnSpace(path);
            }
            
            BodyRegion.Pos pgregpos = BodyRegion.NEUTRAL;
            // With exactly two normal columns the change-bar regions are marked first and last.
            if (!ptr.atwide && ncols == 2) {
              pgregpos = icol == 0 ? BodyRegion.FIRST : BodyRegion.LAST;
            }
     
            String pgregname = "column-" + (ptr.atwide ? "wide" : icol + "");
            page.bodyreg = new BodyRegion(pgregname, session.nextno(), BodyRegion.NORMAL, pgregpos, reg, page.no, 
                                          new int[] {rc0, rc1, rc2, rc3});
            registerBodyRegion();
            DebugLogger.logger().
                  debug("ChangeBars", "allocating bodyregion: " + page.bodyreg);
            registerUnclosedBars(BodyRegion.NORMAL);
           
            // Formatting continues only while the flow is not exhausted; later columns of a
            // finished page still get regions and footnotes.
            if (state != 1) {
                if (!bodywide)
                    shiftmark = strm.mark();
                ptr.newColumn(rc3 == rc3page);
                MTF fmt = colMTF();
                state = mkStream(fmt);
                DebugLogger.logger().
                    debug("Footnote",
                                      footnotes.length()
                                       + " footnotes after formatting current column");
                switch (state) {
                case 1:
                    break;
                case 2:
                    // While balancing, an overflow in the last column makes all columns taller:
                    // the fork point is restored and rc1 lowered by a CJF-th of the height, at
                    // least by 1 and not below the page body bottom. Example: rc3 = 100000, rc1 =
                    // 40000, CJF = 20 give rc1 = 37000.
                    if (balancing) {
                        if (icol == ncols - 1) {
                            forkpt.restore();
                            rc1 -= (rc3-rc1)/session.config.CJF;
                            if (rc3 - rc1 < session.config.CJF)
                                --rc1;
                            if (rc1 < rc1page)
                                rc1 = rc1page;
                            icol = 0;
                            continue;
                        }
                        break;
                    }
                    // pathlen sums the height used by the columns: each column height less the
                    // unused span from the top of the first free rectangle to the bottom of the
                    // last.
                    pathlen += rc3 - rc1;
                    if (!path.isEmpty()) {
                        int[] rf = (int[])path.car();
                        int[] rl = (int[])path.last();
                        pathlen -= rf[3] - rl[1];
                    }
                    break;
                case 3:
                case 4: {
                    TD cur = (TD)ptr.tab.car();
                    multicolumn = true;
                    // Results 3 and 4 mark a span change. The first time, columns are balanced:
                    // rc1 is set to the used height divided by the column count below rc3, and the
                    // group is redone. Example: 80000 used over two columns under rc3 = 100000
                    // gives rc1 = 60000.
                    if (state == 3)
                        ptr.wide = (Item.Wide)cur.flow.car();
                    cur.flow = (Flow)cur.flow.cdr();
                    if (balancing) {
                        DebugLogger.logger().
                            debug("BkMaker.spanall", "span boundary: columns are balanced at rc3=" + rc3 
                                                   + " rc1=" + rc1);
                        // When balanced, the next group starts below these columns: rc3 takes the
                        // balanced bottom, rc1 goes back to the page bottom, and icol = -1 becomes
                        // 0 after the increment.
                        balancing = false;
                        ptr.atwide = state == 3;
                        icol = -1;
                        rc3 = rc1;
                        rc1 = rc1page;
                        pathlen = 0;
                        break;
                    } else  {
                            pathlen += rc3 - rc1;
                            if (!path.isEmpty()) {
                                int[] rf = (int[])path.car();
                                int[] rl = (int[])path.last();
                                pathlen -= rf[3] - rl[1];
                            }
                        rc1 = rc3 - pathlen/ncols;
                        forkpt.restore();
                        icol = 0;
                        balancing = true;
                        continue;
                    }
                }
                default:
                    throw new InternalException("illegal state from mkStream");
                }
                // Feathering applies to normal regions with several columns unless justify-columns
                // is none: with "all" once the flow has ended, otherwise when the last column is
                // full.
                if (session.config.FEATHERING && ncols > 1 
                                              && section.get(Attn.$justify_columns)
                                                        != Attr.newWord("none")
                                              && page.bodyreg.type == BodyRegion.NORMAL) {
                  DebugLogger.logger().
                        debug("FEATHERING", "BkMaker: " 
                        + "ncols=" + ncols + " pageNo==" + page.no 
                        + " state=" + state + "\n");

                  // With justify-columns='all' the columns of a finished flow
                  // are redistributed; otherwise the columns are stretched
                  // once the last column is full.
                  if (state == 1 
                         && section.get(Attn.$justify_columns)
                                   .word().equals("all")) {
                    colFeathering(ncols, fmt, true);
                  } else if (state == 2 && icol == ncols - 1) {
                    colFeathering(ncols, fmt, false);
                  }
                }
                fmt = null;
            }

            // A before-float separator with nothing after it is removed again.
            if (bfsstate != null && strm.last() == bfsmark)
                bfsstate.restore();
            // Single column: the display-align shift is applied at once by wrapping the column
            // output. Several columns: the smallest shift is collected in bodyshift for a common
            // shift in the bodywide pass.
            if (!path.isEmpty()) {
                int shift = vshift(section, path);
                if (Util.gt0(shift)) {
                    if (multicolumn) {
                        if (bodyshift > shift)
                            bodyshift = shift;
                    } else
                    if (!bodywide) {
                        strm.insert(shiftmark, new Cntl.Translate(0, -shift));
                        strm.append(new Cntl.Translate(0, shift));
                        int a[] = (int[])path.last();
                        a[3] -= shift;
                    }
                }
            }
            // In the bodywide pass the common shift wraps everything written since the outer loop
            // started.
            if (bodywide) {
                fnstate = 1;
                if (bodyshift != Integer.MAX_VALUE) {
                    DebugLogger.logger().
                        debug("BkMaker.display-align", "shifting: bodyshift=" + bodyshift);
                    strm.insert(shiftmark, new Cntl.Translate(0, -bodyshift));
                    strm.append(new Cntl.Translate(0, bodyshift));
                }
            } else if (!footnotes.isEmpty()) {
                boolean blanche = !isFilled();
                Ptr rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
                rptr.newColumn(true);
                MTF fmt = oolMTF(strm, fnpath, rptr);
                rptr = null;
                mkStream(fmt);
                fmt = null;
                if (fnpath.isPair()) {
                    int[] fna = (int[])fnpath.car();
                    BodyRegion col = page.bodyreg;
                    fnpath = new Path();
                    int ifncol = 0;
                    do {                      
                        int fncol0 = fna[0] + (fncolwidth + fncolgap)*ifncol;
                        int[] fnreg = {fncol0,
                                       fna[1], fncol0 + fncolwidth, fna[3]};
                        fnpath.add(fnreg);
                        page.bodyreg = new BodyRegion("footnote", session.nextno(), BodyRegion.FOOTNOTE,      
                                                      BodyRegion.NEUTRAL, reg, page.no, fnreg);         
                        DebugLogger.logger().
                           debug("ChangeBars", "allocating bodyregion: " + page.bodyreg);
                        registerBodyRegion();
                        registerUnclosedBars(BodyRegion.FOOTNOTE);          
                    } while (++ifncol != nfncols);

                    int fnheight = fna[3] - fna[1];
                    DebugLogger.logger().
                           debug("ChangeBars", "adjusting column height by footnote height: " + fnheight);
                    col.rc[1] += fnheight; 
                }
                fmtList(strm, fnpath, footnotes, blanche);
                fnstate = footnotes.isEmpty() ? (short)1 : (short)2;
            } else {
                fnstate = 1;
            }    
            if (page.bodyreg.type == BodyRegion.NORMAL) {
               page.curCol = icol + 1;
            }
          
            // After the last column, page-wide footnotes either get placed (bodywide pass) or
            // measured, which restores the snapshot and reruns the body; the first
            // leftover_footnotes entries of bodynotes go back into footnotes, leaving only the
            // body footnotes in bodynotes.
            if (++icol == ncols) {
              
                if (session.config.PAGEWIDE_FOOTNOTES && multicolumn) {
                    boolean blanche = !isFilled();
                    if (bodywide) {                        
                       if (!footnotes.isEmpty()) {
                           mkBodynotes(rc1page, blanche);
                       }
                    } else  {                          
                       if (!bodynotes.isEmpty()){
                           rc1page = measureBodynotes(rc1page, blanche);
                           // "reformat" body text and regain original length of 
                           // footnotes
                           bodypt.restore();
                           footnotes.clear();
                           for (int i = 0; i != leftover_footnotes; i++) {
                              footnotes.snoc(bodynotes.shift());
                           }
                           bodywide = true;
                           break;
                       }
                    }                    
                }
                // A collected multicolumn shift also reruns the body once in bodywide mode.
                if (!bodywide && multicolumn && bodyshift != Integer.MAX_VALUE) {
                    bodypt.restore();
                    bodywide = true;
                    DebugLogger.logger().
                        debug("BkMaker.display-align", "reformatting for bodyshift");
                    break;
                }
                return;
            }
        } while (true);
        } while (true);
    }

    /**
     * Markers of blocks and spans still open at the end of a page are recorded as last-on-page
     * markers.
     */
    private void fillEndingIncludingCarryover() {
        Enumeration etd = ptr.tab.elements();
        while (etd.hasMoreElements()) {
            TD cur = (TD)etd.nextElement();
            if (!cur.bstack.isEmpty()) {
                Enumeration e = cur.bstack.elements();
                Item.Block b = cur.b;
                do {
                    if (b.markers != null)
                        page.markers.Last(b.markers);
                    b = (Item.Block)e.nextElement();
                } while (e.hasMoreElements());
            }
            if (!cur.sstack.isEmpty()) {
                Enumeration e = cur.sstack.elements();
                Item.Span s = cur.s;
                do {
                    if (s.markers != null)
                        page.markers.Last(s.markers);
                    s = (Item.Span)e.nextElement();
                } while (e.hasMoreElements());
            }
        }
    }
   
   /**
    * Fills the static regions of each page of the sequence once the flow is laid out, so page
    * numbers and markers are final. Every region with static content gets its own stream,
    * formatted like a single column with runoff, followed by its footnotes, absolute and fixed
    * containers. Afterwards each marker's last value is copied into seqmarkers for pages processed
    * after this one.
    */
   private void mkStatic() {
        session.openState("static-content");
        try {
        Enumeration epag = pages.reverse().elements();
        while (epag.hasMoreElements()) {
            page = (Page)epag.nextElement();
            session.event("page-number", page.id);
            // The snapshots used by mkFlow are no longer needed.
            page.ptr = null;
            page.topfloats = null;
            page.footnotes = null;

            // regions are processed in the order of their names
            Array reglist = new Array();
            Enumeration ereg = page.master.regtab.keys();
            int idx = 0;
            while (ereg.hasMoreElements()) {
                Object regobj = ereg.nextElement();
                // Insertion step: each name goes after every name that compares less or equal by
                // toString, so b, a, c end up as a, b, c.
                int inspos = 0,j = 0;
                for (inspos = 0; inspos < idx; inspos++) {
                    if(reglist.get(inspos).toString()
                                     .compareTo(regobj.toString()) <= 0) continue;
                    else break;
                }
                for (j = idx; j > inspos; j--) 
                    reglist.put(j, reglist.get(j-1));
                reglist.put(inspos, regobj);
                idx++;
            }
            for(int j = 0; j < reglist.length(); j++) {
                Attr regname = (Attr)reglist.get(j);
                Flow sc = (Flow)seq.sctab.get(regname);
                if(sc != null) {

                session.event("region-name", regname.toString());
                reg = (Region)page.master.regtab.get(regname); 
                firstcol = FC_BEFORE;
                page.bodyreg = new BodyRegion(regname.toString(), session.nextno(), BodyRegion.STATIC, BodyRegion.NEUTRAL, reg, 
                                             page.no, new int[] {reg.rc[0], reg.rc[1], reg.rc[2], reg.rc[3]});
                // Each static region is its own change-bar region; recording is switched off again
                // after the region.
                registerBodyRegion();
                DebugLogger.logger().
                    debug("ChangeBars", "allocating bodyregion: " + page.bodyreg);
                strm = new List();
                page.strmtab.snoc(strm);
                ptr = new Ptr(new TD(sc, session));
                topfloats.clear();
                footnotes.clear();
                state = -1;
                fnstate = -1;
                if (reg.phi != 0)
                    strm.append(new Cntl.Rotate(reg.phi));
                path = new Path(reg.rc);
                fnpath = new Path();
                if (state != 1) {
                    List.Mark mark = strm.mark();
                    ptr.newColumn(true);
                    MTF fmt = colMTF();
                    // Static content that does not fit runs off rather than being carried to
                    // another page.
                    fmt.runoff = true;
                    state = mkStream(fmt);
                    if (!path.isEmpty()) {
                        int shift = vshift(reg, path);
                        if (Util.gt0(shift)) {
                            strm.insert(mark, new Cntl.Translate(0, -shift));
                            strm.append(new Cntl.Translate(0, shift));
                            int a[] = (int[])path.last();
                            a[3] -= shift;
                        }
                    }
                }
                if (!footnotes.isEmpty()) {
                    boolean blanche = !isFilled();
                    Ptr rptr = new Ptr(new TD(rule(Attr.newWord("xsl-footnote-separator"), 0), session));
                    rptr.newColumn(true);
                    MTF fmt = oolMTF(strm, fnpath, rptr);
                    rptr = null;
                    mkStream(fmt);
                    fmt = null;
                    fmtList(strm, fnpath, footnotes, blanche);
                    fnstate = footnotes.isEmpty() ? (short)1 : (short)2;
                } else {
                    fnstate = 1;
                }

                appendAbsolute(strm, reg);
                if (reg.phi != 0)
                    strm.append(new Cntl.Rotate(360 - reg.phi));
                appendZIndexed(strm);
                registerChangeBars = false;
                
              } // fi(sc != null)  
            }   // rof(REGION)

            for (Enumeration emarkers = page.markers.keys();
                    emarkers.hasMoreElements(); ) {
                Attr key = (Attr)emarkers.nextElement();
                // The marker's value at position 3 becomes the sequence-level fallback for that
                // name.
                Flow flow = ((Marker)page.markers.get(key)).get(3);
                if (flow != null)
                    seqmarkers.put(key, flow);
            }
            page.markers = null;
            
        }
        } finally {
        session.closeState("static-content");
        }
    }

    /**
     * Splices every stream headed by this region (absolute containers) onto the end of strm
     * without the head, and keeps the other streams in strmtab in order.
     */
    private void appendAbsolute(List strm, Region reg) {
        List newstrmtab = new List();
        Enumeration e = page.strmtab.elements();
        while (e.hasMoreElements()) {
            List astrm = (List)e.nextElement();
            if (astrm.isPair() && astrm.car() == reg) {
                strm.append(astrm.cdr());
            } else {
                newstrmtab.snoc(astrm);
            }
        }
        page.strmtab.clear().append(newstrmtab);
    }
    
    /**
     * Orders fixed containers around strm by z-index: streams with negative values go just before
     * strm, the others just after, each group ascending. Example: z-indexes -1, 2 and 0 give -1,
     * strm, 0, 2. The Fixed item heading each stream is dropped, and the Integer pushed in its
     * place is dropped again when the stream is put back.
     */
    private void appendZIndexed(List strm) {
        List newstrmtab = new List();
        Array ztab_n = new Array();
        Array ztab_p = new Array();
        Enumeration e = page.strmtab.elements();
        while (e.hasMoreElements()) {
            List astrm = (List)e.nextElement();
            if (astrm.isPair() && astrm.car() instanceof Item.Fixed) {
                Item.Fixed fix = (Item.Fixed)astrm.car();
                int zindex = fix.get(Attn.$z_index) != null ? fix.get(Attn.$z_index).count() : 0;
                if (zindex < 0) {
                    ztab_n.put(ztab_n.length(), astrm.cdr().unshift(new Integer(zindex)));
                } else {
                    ztab_p.put(ztab_p.length(), astrm.cdr().unshift(new Integer(zindex)));
                }
            } else {
                newstrmtab.snoc(astrm);
            }
        }
        ztab_n = sortZI(ztab_n);
        ztab_p = sortZI(ztab_p);
        page.strmtab.clear();
        e = newstrmtab.elements();
        while (e.hasMoreElements()) {
            List astrm = (List)e.nextElement();
            if (astrm == strm) {
                if (ztab_n.length() != 0) {
                    for (int i = 0; i < ztab_n.length(); i++) {
                        page.strmtab.snoc(((List)ztab_n.get(i)).cdr());
                    }
                }
                page.strmtab.snoc(astrm);
                if (ztab_p.length() != 0) {
                    for (int i = 0; i < ztab_p.length(); i++) {
                        page.strmtab.snoc(((List)ztab_p.get(i)).cdr());
                    }
                }
            } else {
                page.strmtab.snoc(astrm);
            }
        }
    }
    
    /**
     * Sorts ascending by each entry's leading Integer, swapping whenever a later entry is smaller
     * than the one at i. Example: 3, 1, 2 become 1, 3, 2, then 1, 2, 3.
     */
    private Array sortZI(Array arr) {
        for (int i = 0; i < arr.length() - 1; i++) {
            int min = i;
            for (int j = (i + 1); j < arr.length(); j++) {
                int zindex = ((Integer)((List)arr.get(j)).car()).intValue();
                int minzindex = ((Integer)((List)arr.get(i)).car()).intValue();
                if (zindex < minzindex) { 
                    min = j;
                    Object t = arr.get(j);
                    arr.put(min, arr.get(i));
                    arr.put(i, t);
                }
            }
        }
        return arr;
    }
    
    /**
     * Recovery for content that cannot be placed: in the first TD whose flow starts with inline
     * material, the run up to the point where spans balance out is replaced by skipped clones. A
     * leading non-span inline item balances at once, so only it is skipped. Returns false when no
     * TD starts with inline material.
     */
    private boolean skipBigInline() {
        Enumeration e = ptr.tab.elements();
        while (e.hasMoreElements()) {
            TD td = (TD)e.nextElement();
            Item item = (Item)td.flow.car();
            Flow flow = td.flow;
            List toskip = new List();
            int level = 0;
            while (item instanceof Item.Span
                        || item instanceof Item.Ends
                        || item instanceof Item.Inline
                        || item instanceof Item.Space.Inline
                        || item instanceof Item.Washer.Inline
                        || item instanceof Item.Exception) {
                if (item instanceof Item.Span) {
                    ++level;
                } else
                if (item instanceof Item.Ends) {
                    --level;
                }
                toskip.cons(flow);
                if (level == 0) {
                    while (toskip.isPair()) {
                        Flow at = (Flow)toskip.shift();
                        item = (Item)((Item)at.car()).clone();
                        item.skip();
                        at.setCar(item);
                    }
                    return true;
                }
                flow = (Flow)flow.cdr();
                item = (Item)flow.car();
            }
        }
        return false;
    }

    /**
     * Drops trailing pages that contain no line and no filled item in any stream, starting from
     * the newest, and returns how many it dropped. Example: the last two pages blank gives 2.
     */
    private int cutBlankTail() {
        int i = 0;
        while (!pages.isEmpty()) {
            page = (Page)pages.car();
            Enumeration estrm = page.strmtab.elements();
            while (estrm.hasMoreElements()) {
                Enumeration eobj = ((List)estrm.nextElement()).elements();
                while (eobj.hasMoreElements()) {
                    Object o = eobj.nextElement();
                    if (o instanceof Line || o instanceof Item.Filled) 
                        return i;
                }
            }
            ++i;
            pages.shift();
        }
        return i;
    }

    /**
     * Creates the pages of one sequence until the flow, floats and footnotes are exhausted. Each
     * page gets a snapshot of the flow position, and its body is laid out by mkBody. At the end,
     * trailing blanks are cut, force-page-count may add a page, and the last page may be redone on
     * a last-page master; if that fails, LastPageException reverts to the normal page and appends
     * another one.
     */
    private void mkFlow() {
        session.openState("flow");
        Page page_r = null;
        int ipg = -1;
        try {
            try {
                seq.master.rewind();
                pages = new List();
                ptr = new Ptr(new TD(seq.flow, session));
                seq.flow = null;
                topfloats.clear();
                footnotes.clear();
                flstate = -1;
                state = -1;
                fnstate = -1;
                int iskipped = 0;
                for (ipg = 0;; ++ipg) {
                    // The state word starts as 0x10 combined with 1 for the first page or 4 for
                    // the others; the constructor adds the parity bit.
                    page = new Page(this, ipg, seq,
                                    0x10 | (ipg == 0 ? 1 : 4));
                    if (recovery_step != 0)
                        --recovery_step;
                    // Columns waiting for any new page, or for a page of this parity, are released
                    // to waiting 3.
                    Enumeration etd = ptr.tab.elements();
                    while (etd.hasMoreElements()) {
                        TD cur = (TD)etd.nextElement();
                        if (cur.waiting == 4
                            || cur.waiting == (page.number%2 == 0 ? 6 : 5))
                            cur.waiting = 3;
                    }
                    page.ptr = ptr.ln();
                    page.state = state;
                    page.topfloats = new List();
                    page.footnotes = new List();
                    Enumeration efl = topfloats.elements();
                    while (efl.hasMoreElements())
                        page.topfloats.snoc(((Ptr)efl.nextElement()).ln());
                    Enumeration efn = footnotes.elements();
                    while (efn.hasMoreElements())
                        page.footnotes.snoc(((Ptr)efn.nextElement()).ln());
                    boolean lastpage = false;
                    page_r = null;
                    for (;;) {
                        session.event("page-number", page.id);
                        if (lastpage)
                            DebugLogger.logger().
                                debug("BkMaker", "reformatting the last page with last page master");
                        pages.cons(page);
                        feedPage();
                        // A master without the flow region gives a page with no body; two such
                        // pages in a row end the sequence with an error.
                        if (!page.master.regtab.containsKey(seq.flowname)) {
                            if (lastpage) {
                                session.error("No region " + seq.flowname
                                                           + " on last page #"
                                                           + page.id);
                                throw new LastPageException(this);
                            }
                            if (++iskipped == 2) {
                                session.error("No region " + seq.flowname
                                                           + " on page #"
                                                           + page.id);
                                return;
                            }
                            break;
                        }
                        iskipped = 0;
                        fillStartingIncludingCarryover();
                        page.strmtab.snoc(strm = new List());
                        reg = (Region)page.master.regtab.get(seq.flowname);
                        reg.put(Attn.$justify_columns, seq.get(Attn.$justify_columns));
                        firstcol = FC_BEFORE;
                        if (reg.phi != 0)
                            strm.append(new Cntl.Rotate(reg.phi));
                        mkBody();
                        appendAbsolute(strm, reg);
                        if (reg.phi != 0)
                            strm.append(new Cntl.Rotate(360 - reg.phi));
                        appendZIndexed(strm);
                        fillEndingIncludingCarryover();

                        page.markers.Reconcile();
                        // Everything placed: trailing blanks are cut and force-page-count may add
                        // one more page before returning.
                        if (flstate == 1 && topfloats.isEmpty()
                            && state == 1 && fnstate == 1) {
                            if (!lastpage) {
                                ipg -= cutBlankTail();
                                if (uneven(ipg, seq.get(Attn.$force_page_count))) {
                                    DebugLogger.logger().
                                        debug("BkMaker", "adding page to satisfy force-page-count='"
                                                         + seq.get(Attn.$force_page_count) + "'");
                                    pages.cons(page = new Page(this, ++ipg, seq, 10));
                                    feedPage();
                                    return;
                                }
                                // The last page is tried again on a page built for the same index
                                // with other state flags; only if that picks another master is it
                                // redone, restoring the flow snapshot kept in page_r.
                                if (!pages.isEmpty()) {
                                    page_r = (Page)pages.car();
                                    if (ipg == 0) {
                                        seq.master.rewind();
                                        page = new Page(this, ipg, seq, 144);
                                    } else {
                                        seq.master.retry();
                                        page = new Page(this, ipg, seq, 18);
                                    }
                                    if (page.master != page_r.master) {
                                        DebugLogger.logger().
                                            debug("BkMaker", "last page master found");
                                        pages.shift();
                                        ptr = page_r.ptr;
                                        state = page_r.state;
                                        topfloats = page_r.topfloats;
                                        footnotes = page_r.footnotes;
                                        lastpage = true;
                                        continue;
                                    }
                                }
                            }
                            return;
                        }
                        // Reaching here with the last-page master means content was left over,
                        // which switches back to the normal page.
                        if (lastpage)
                            throw new LastPageException(this);
                        // No progress: the page is empty, or the flow, the first footnote and the
                        // first float are where they were when the page began.
                        if (!isFilled()
                             || !ptr.movedSince(page.ptr)
                                && (!page.footnotes.isPair()
                                    || footnotes.length() >= page.footnotes.length()
                                       && !((Ptr)footnotes.car())
                                              .movedSince((Ptr)page.footnotes.car()))
                                && (!page.topfloats.isPair()
                                    || topfloats.length() >= page.topfloats.length()
                                       && !((Ptr)topfloats.car())
                                              .movedSince((Ptr)page.topfloats.car()))) {
                            // No progress on this page: it is only kept when
                            // some column waits for a page of the other parity.
                            boolean parityWait = false;
                            Enumeration etd1 = ptr.tab.elements();
                            while (etd1.hasMoreElements()) {
                                TD cur = (TD)etd1.nextElement();
                                if (cur.waiting == (page.number%2 == 0 ? 5 : 6)) {
                                    parityWait = true;
                                    break;
                                }
                            }
                            // Without a parity wait the page is dropped and the blocking item is
                            // handled: a stuck float or footnote is discarded with a warning, and
                            // a stuck element starts or continues recovery.
                            if (!parityWait) {
                                pages.shift();
                                --ipg;
                                if (flstate == 2) {
                                    session.warning("no space for a float, some data will be lost");
                                    topfloats = topfloats.cdr();
                                }
                                if (state == 2) {
                                    session.error("no space for an element, trying to recover");
                                    if (recovery_step == 1) {
                                        if (!skipBigInline()) {
                                            session.error("failed to recover, truncating");
                                            state = 1;
                                        }
                                    } else
                                        recovery_step = 2;
                                }
                                if (fnstate == 2) {
                                    session.warning("no place for a footnote, some data will be lost");
                                    footnotes.shift();
                                }
                                break;
                            }
                            // A page kept only for parity gets its master selected again with
                            // other flags and is replaced if that picks another master.
                            if (!isFilled()) {
                                Page page_f = page;
                                seq.master.retry();
                                page = new Page(this, ipg, seq,
                                                8 | (ipg == 0 ? 1 : 4));
                                if (page.master != page_f.master) {
                                    pages.setCar(page);
                                    feedPage();
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (LastPageException e) {
                session.warning("last page's content does not fit into the last page"
                                       + ", reverting to 'rest'");
                this.pages.setCar(page_r);
                if (uneven(ipg + 1, seq.get(Attn.$force_page_count))) {
                    this.pages.cons(page = new Page(this, ++ipg, seq, 12));
                    feedPage();
                }
                this.pages.cons(page = new Page(this, ++ipg, seq, 10));
                feedPage();
            }
        } catch (NoPageMasterException e) {
            session.error(e.toString());
        } finally {
            session.closeState("flow");
        }
    }

    /**
     * Starts the first stream of the page with one block for each region of the master; change-bar
     * recording stays off until a body region is registered.
     */
    private void feedPage() {
        registerChangeBars = false;
        strm = new List();
        page.strmtab.snoc(strm);
        Enumeration eregs = page.master.regtab.elements();
        while (eregs.hasMoreElements()) {
            reg = (Region)eregs.nextElement();
            strm.append(new BPB(reg.a, reg.r[0], session));
        }
    }
    
    /**
     * Lays out every sequence, then runs pass 1 over the outline and all page streams and pass 2
     * over the streams of each page. Returns the book's pages in order.
     */
    public List mkBook() {
        passno = 0;
        book = new List();
        idtab = new Hashtable();
        iktab = new Hashtable();
        keytab = new KeyTable(session);
        seqmarkers = new Hashtable();
        topfloats = new List();
        footnotes = new List();
        bodynotes = new List();
        Enumeration eseq = sequences.elements();
        while (eseq.hasMoreElements()) {
            seq = (Sequence)eseq.nextElement();
            session.openState("sequence");
            try {
                session.event("master-reference",
                                        seq.get(Attn.$master_reference).word());
                // An explicit initial page number is clamped to at least 1; auto-odd and auto-even
                // add one when the continued number has the wrong parity. Example: previous
                // sequence ending on page 4 gives 5, and auto-even turns it into 6.
                if (seq.get(Attn.$initial_page_number) instanceof Attr.Count) {
                    initial_page_number = seq.get(Attn.$initial_page_number).count();
                    if (initial_page_number < 1)
                        initial_page_number = 1;
                } else
                if ((initial_page_number %2 == 1)
                    ? seq.get(Attn.$initial_page_number) == Attr.newWord("auto-even")
                    : seq.get(Attn.$initial_page_number) == Attr.newWord("auto-odd"))
                    ++initial_page_number;
                mkFlow();
                // Sequence-level ids point at the head of pages, the page added last, at position
                // (0, 0).
                if (pages.isPair() && seq.lids.isPair()) {
                    Enumeration elids = seq.lids.elements();
                    while (elids.hasMoreElements()) {
                        Item.Lid lid = new Item.Lid(seq,
                                                    (Attr)elids.nextElement());
                        lid.page = (Page)pages.car();
                        lid.y = 0;
                        lid.x = 0;
                        idtab.put(lid.id, lid);
                    }
                }
                mkStatic();
                book.append(pages.reverse());
                initial_page_number += pages.length();
                seqmarkers.clear();
            } finally {
                session.closeState("sequence");
            }
        }
        // Layout-only state is released before the passes.
        seqmarkers = null;
        bodynotes = null;
        footnotes = null;
        topfloats = null;
        fnpath = null;
        path = null;
        reg = null;
        emptypath = null;
        // Pass 1 resolves citations, anchors, bookmarks and block shifts; the outline comes first,
        // then every stream of every page.
        passno = 1;
        Enumeration einstr = outline.elements();
        while (einstr.hasMoreElements()) 
           ((Instruction)einstr.nextElement()).pass(this);
        Enumeration epag = book.elements();
        while (epag.hasMoreElements()) {
            page = (Page)epag.nextElement();
            Enumeration estrm = page.strmtab.elements();
            while (estrm.hasMoreElements()) {
                Enumeration einstr1 = ((List)estrm.nextElement()).elements();
                while (einstr1.hasMoreElements()) 
                     ((Instruction)einstr1.nextElement()).pass(this);
            }
        }
        idtab = null;
        keytab = null;
        // Pass 2 maps recorded positions to page coordinates, starting each page from identity or
        // the master's rotation.
        passno = 2;
        Enumeration epag1 = book.elements();
        while (epag1.hasMoreElements()) {
            int[][] m = new int[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
            M = m;
            page = (Page)epag1.nextElement();
            if (page.master.phi != 0)
                M = mul(RM[page.master.phi/90 - 1], M, 3, 3, 3);
            Enumeration estrm = page.strmtab.elements();
            while (estrm.hasMoreElements()) {
                Enumeration einstr1 = ((List)estrm.nextElement()).elements();
                while (einstr1.hasMoreElements())
                   ((Instruction)einstr1.nextElement()).pass(this);
            }
        }
        return book;
    }

    /**
     * True when the current stream holds at least one line or filled item.
     */
    private boolean isFilled() {
        Enumeration eobj = strm.elements();
        do {
            if (!eobj.hasMoreElements())
                return false;
            Object o = eobj.nextElement();
            if (o instanceof Line || o instanceof Item.Filled)
                return true;
        } while (true);
    }

    /**
     * Signals that the content does not fit the last-page master; mkFlow catches it and reverts to
     * the normal page.
     */
    private static class LastPageException extends Exception {
        private final BkMaker owner;
        private LastPageException(BkMaker owner) {
            this.owner = owner;
        }
    }

    /**
     * Returns the m by p product of A (m by n) and B (n by p); every call here uses 3 by 3. Since
     * points are row vectors, a point times A times B applies A before B.
     */
    private final int[][] mul(int[][] A, int[][] B, int m, int n, int p) {
        int[][] C = new int[m][p];
        for (int i = 0; i != m; ++i)
            for (int j = 0; j != p; ++j) {
                C[i][j] = 0;
                for (int k = 0; k != n; ++k)
                    C[i][j] += A[i][k]*B[k][j];
            }
        return C;
    }

}
