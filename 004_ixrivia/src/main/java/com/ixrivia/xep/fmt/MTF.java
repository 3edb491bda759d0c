/*
 * Lays out one or more threads of formatting items into rectangular areas taken one at a time from
 * a path, and appends block boxes, lines and filled items to an output stream. fmt runs a loop
 * with three actions: hand the current thread's next item to one of the process overloads, switch
 * to another thread, or return a status code. The process methods move the thread's flow forward
 * and set the next action. Vertical positions fall as content is placed, and Y tracks the lowest
 * point any thread has reached in the area. Boxes are registered per area by block number, and
 * SavedState snapshots let the formatter roll back to the last break point when content does not
 * fit.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.Flow;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.cmp.ItemDispatcher;
import com.ixrivia.xep.cmp.TableContext;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.lib.Util;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;
import lombok.SneakyThrows;

import java.util.Enumeration;

final class MTF implements ItemDispatcher {
   static final short COL = 0;
   static final short AUX = 1;
   static final short OOL = 2;
   short mode = 0;
   static final short KEEPT = 1;
   static final short KEEPW = 2;
   /**
    * Bit mask of KEEPT and KEEPW, both set by default. process(Item.Block) opens a keep-together
    * group only while the KEEPT bit is on.
    */
   short keep = 3;
   /**
    * When true, fmt never judges a phrase too tall for the area, so lines are not sent to the next
    * area for height.
    */
   boolean runoff = false;
   /**
    * Receives boxes, lines and filled items in placement order. SavedState marks it and cuts it
    * back on rollback.
    */
   List strm;
   Path path;
   Path fnpath;
   /**
    * Holds the thread table tab, whose head is the thread being run, the sync registry syn and the
    * current line buffer lb.
    */
   Ptr ptr;
   BkMaker bkm;
   /**
    * Set when a committed table header added footnotes. The next break point then pushes
    * Item.footnotesPending onto the flow instead of saving state.
    */
   boolean footnotes_pending = false;
   Session session;
   /**
    * Float edges that bArea starts each thread from; each thread keeps its own copies, which bArea
    * dips, narrows or clears.
    */
   Edge start_edge;
   Edge end_edge;
   /**
    * Current area as {start, after, end, before}. before is the top and after the bottom, since y
    * decreases downward.
    */
   int[] area;
   /**
    * Maps block numbers to the boxes made in the current area, so threads sharing an ancestor
    * block share its box. It is rebuilt by pathArea and by SavedState.restore.
    */
   private Hashtable breg;
   /**
    * Lowest y reached by any thread in the current area; RETURN gives the part of the area below
    * it back to the path.
    */
   int Y;
   /**
    * Largest slack seen. pathArea starts it at area start minus end, and flushLine and bArea raise
    * it.
    */
   int dW;
   /**
    * Largest running sums of the start-side and end-side pushes that float edges cause in bArea.
    */
   int dWs;
   int dWe;
   /**
    * Sum of the negated gaps of fixed-width blocks in the current nesting. Each bArea recomputes
    * it, and flushLine adds it to every line's slack.
    */
   int dW0;
   /**
    * Thread being run. fmt, bArea and the process methods all read and change its y, flow, block
    * stack and empty code.
    */
   TD cur;
   /**
    * Table passed to every Block.dimensions call; pathArea makes a fresh one for each area.
    */
   private Hashtable lindtab;
   /**
    * Words gathered since the last phrase break. fmt decides where they go against the line buffer
    * when a phrase-breaking item arrives, then clears it.
    */
   LineBuffer.Phrase phrase;
   /**
    * Cache for first-line formatting: the last attribute set that was overlaid, and the overlay
    * result in firstLineAttrs.
    */
   private Attributed lastAttrs;
   private Attributed firstLineAttrs;
   /**
    * Attributes and traits of the previous first-line text piece, passed into the rebuild of the
    * next piece.
    */
   private Attributed firstLineAttrs0;
   private Item.TextTraits firstLineTraits;
   /**
    * Next step of the fmt loop: NEXT, SWITCH or RETURN. It is reset to -1 before each dispatch, so
    * the method that handles the item has to set it or the loop throws.
    */
   private short action;
   private static final short NEXT = 0;
   private static final short SWITCH = 1;
   private static final short RETURN = 2;
   /**
    * Status that fmt returns, one of the codes declared just below.
    */
   private short retcode;
   static final short EXCEPTION = 0;
   static final short END_OF_FLOW = 1;
   static final short END_OF_PATH = 2;
   static final short BEG_OF_WIDE = 3;
   static final short END_OF_WIDE = 4;
   /**
    * Last snapshot to roll back to. It is null after a rollback until the next break point saves a
    * new one.
    */
   SavedState sast;
   /**
    * Modes of bArea: a fresh area, a block being opened, or a block being closed.
    */
   private static final short BA_NEWPA = 0;
   private static final short BA_BOBA = 1;
   private static final short BA_EOBA = 2;

   /**
    * Stores its collaborators and opens the first area when there is both a path and at least one
    * thread. Threads waiting with code 3 are first moved to code 2, because pathArea wakes only
    * threads at 2.
    */
   MTF(final List strm, final Path path, final Path fnpath, final Ptr ptr, final BkMaker bkm, final Session session) {
      this.start_edge = Edge.empty;
      this.end_edge = Edge.empty;
      this.area = null;
      this.breg = null;
      this.Y = Integer.MIN_VALUE;
      this.dW = Integer.MIN_VALUE;
      this.dWs = Integer.MIN_VALUE;
      this.dWe = Integer.MIN_VALUE;
      this.dW0 = Integer.MIN_VALUE;
      this.cur = null;
      this.lindtab = null;
      this.phrase = null;
      this.lastAttrs = null;
      this.firstLineAttrs = null;
      this.firstLineAttrs0 = null;
      this.firstLineTraits = null;
      this.action = -1;
      this.retcode = -1;
      DebugLogger.logger().debug("MTF.MT", "new MTF");
      this.strm = strm;
      this.path = path;
      this.fnpath = fnpath;
      this.ptr = ptr;
      this.bkm = bkm;
      this.session = session;
      final Enumeration e = ptr.tab.elements();
      while (e.hasMoreElements()) {
         this.cur = (TD)e.nextElement();
         if (this.cur.waiting == 3) {
            this.cur.waiting = 2;
         }
      }
      // Without an area, fmt finds area null and returns END_OF_PATH at once.
      if (!path.isEmpty() && !ptr.tab.isEmpty()) {
         this.pathArea();
         this.cur = (TD)this.ptr.tab.car();
      }
   }

   /**
    * Takes the next area off the path and rebuilds every thread's geometry in it. Y starts at the
    * area top, dW at start minus end, and the box and indent tables start empty. bAreas reopens
    * each thread's nested boxes. The snapshot is taken last, after bAreas has filled breg, so a
    * rollback returns to the start of this area.
    */
   private void pathArea() {
      this.area = (int[])this.path.shift();
      this.Y = this.area[3];
      this.dW = this.area[0] - this.area[2];
      this.breg = new Hashtable();
      this.lindtab = new Hashtable();
      final Enumeration e = this.ptr.tab.elements();
      while (e.hasMoreElements()) {
         this.cur = (TD)e.nextElement();
         // Threads that were waiting for a path can run again now that one is open.
         if (this.cur.waiting == 2) {
            this.cur.waiting = 0;
         }
         // Unless the thread has placed filled content, its empty code is raised to at least 3 for
         // the new area.
         if (!this.cur.filled && this.cur.empty < 3) {
            this.cur.empty = 3;
         }
         // A thread still at a container's edge starts with an empty display-space accumulator.
         if (this.cur.container_edge) {
            this.cur.daccu = new Item.Space.Display();
         }
         // bAreas pushes frames onto frstack again as it reopens them.
         this.cur.frstack.clear();
         this.bAreas();
         // Y ends as the lowest of the area top and every thread's starting y.
         if (this.cur.y < this.Y) {
            this.Y = this.cur.y;
         }
      }
      this.sast = new SavedState();
   }

   @SneakyThrows
   short fmt() {
      if (this.ptr.tab.isEmpty()) {
         this.action = RETURN;
         this.retcode = END_OF_FLOW;
      }
      else if (this.area != null) {
         if (!this.path.isEmpty()) {
            final int[] a1 = (int[])this.path.car();
            // merge with the next path area if it directly continues this one
            if (this.area[1] == a1[3] && this.area[0] == a1[0] && this.area[2] == a1[2]) {
               // Example: area [0, 500, 400, 900] followed on the path by [0, 100, 400, 500]
               // becomes [0, 100, 400, 900], and the second area is dropped.
               this.area[1] = a1[1];
               this.path.shift();
            }
         }
         // Recompute every thread's lower limit y0 from the area bottom, which may have just
         // moved, plus the after indents of its open frames and of its current block.
         final Enumeration e = this.ptr.tab.elements();
         while (e.hasMoreElements()) {
            this.cur = (TD)e.nextElement();
            this.cur.y0 = this.area[1];
            Enumeration ef = this.cur.frstack.elements();
            while (ef.hasMoreElements()) {
               final Item.Frame frame = (Item.Frame)ef.nextElement();
               this.cur.y0 += frame.after_indent;
            }
            this.cur.y0 += this.cur.b.after_indent;
         }
         this.cur = (TD)this.ptr.tab.car();
         // Resume with the head thread if it is ready, otherwise look for another.
         this.action = (this.cur.waiting == 0) ? NEXT : SWITCH;
         DebugLogger.logger().debug("MTF.MT", "starting with thread " + this.cur + " empty=" + this.cur.empty);
      }
      else {
         this.retcode = 2;
         this.action = 2;
      }
      loop:
      while (true) {
         switch (this.action) {
            // NEXT: handle the current thread's next item.
            case 0: {
               this.action = -1;
               Item item = (Item)this.cur.flow.car();
               // Skipped items are only stepped over.
               if (item.isSkipped()) {
                  DebugLogger.logger().debug("MTF.Item", "SKIPPED: " + item.toString() + "\tgroup=" + this.cur.group.bno);
                  this.cur.flow = (Flow)this.cur.flow.cdr();
                  this.action = NEXT;
                  continue;
               }
               DebugLogger.logger().debug("MTF.Item", item.toString() + "\tgroup=" + this.cur.group.bno + "\tY=" + this.Y + "\tcur.container_edge=" + this.cur.container_edge + " breaks_phrase=" + item.breaksPhrase());
               if (DebugLogger.logger().isDebugged("MTF.Item")) {
                  this.ptr.empties();
               }
               // Any item that does not keep the filled mark clears it, so the next pathArea will
               // reset this thread's empty code.
               if (!item.keepsFilled()) {
                  this.cur.filled = false;
               }
               // A phrase ends here. The code decides whether it joins the current line, starts a
               // new line, or sends the thread to the next area.
               if (item.breaksPhrase() && this.phrase != null) {
                  boolean restored = false;
                  this.ptr.lb.size(this.phrase, true);
                  // A phrase counts as too wide only when it passes the line end, less the span's
                  // end indent, by more than 50. With max_width 1000, end_indent 0 and width 1040
                  // it still fits.
                  final boolean too_wide = !this.phrase.empty && this.phrase.width > this.phrase.max_width - this.cur.s.end_indent + 50;
                  // Too tall when the line placed from cur.y would end more than 50 units below
                  // the thread's lower limit y0.
                  final boolean too_tall = !this.runoff && this.cur.y - this.phrase.height_before - this.phrase.height_after + 50 < this.cur.y0;
                  if ((too_wide && this.cur.b.wrap) || too_tall) {
                     // The phrase is undone and what the line buffer holds is flushed. Then the
                     // earlier snapshot and a nonzero empty code (2 if it was 0) are put back,
                     // since flushLine can replace both, before the thread waits for the next
                     // area.
                     if (too_tall) {
                        this.phrase.restore();
                        restored = true;
                        final SavedState prevsast = this.sast;
                        final short prev_empty = (this.cur.empty != 0) ? this.cur.empty : (short)2;
                        this.flushLine(false, false);
                        this.cur.empty = prev_empty;
                        this.sast = prevsast;
                        this.waitForPath();
                     }
                     else if (this.ptr.lb.empty) {
                        if (!this.cur.start_edge.isEmpty() || !this.cur.end_edge.isEmpty()) {
                           DebugLogger.logger().debug("LineBuffer", "stepping down to fit text");
                           final int nexty = Edge.nexty(this.cur.y, this.cur.start_edge, this.cur.end_edge);
                           // Only a lower step helps; when none exists the phrase is added
                           // overfull.
                           if (nexty < this.cur.y) {
                              this.phrase.restore();
                              restored = true;
                              this.flushLine(false, false);
                              this.cur.y = nexty;
                              this.TAME();
                           }
                           else {
                              this.ptr.lb.add(this.phrase);
                              this.action = NEXT;
                           }
                        }
                        else {
                           DebugLogger.logger().debug("LineBuffer", "squeezing phrase");
                           this.ptr.lb.add(this.phrase);
                           this.action = NEXT;
                        }
                     }
                     else if (!(((this.ptr.lb.hyphenated && !this.phrase.hyphenated) || ((this.ptr.lb.hyphenated || !this.phrase.hyphenated) && this.phrase.width - this.phrase.max_width < this.phrase.max_width - this.ptr.lb.width)) && (this.phrase.width + this.cur.s.end_indent - this.phrase.max_width) * this.session.config.LTF < this.phrase.max_width)) {
                        DebugLogger.logger().debug("LineBuffer", "restoring phrase");
                        this.phrase.restore();
                        restored = true;
                        this.flushLine(false, false);
                        this.TAME();
                     }
                     else {
                        DebugLogger.logger().debug("LineBuffer", "adding phrase with overfull");
                        this.ptr.lb.add(this.phrase);
                        this.action = NEXT;
                     }
                  }
                  else {
                     this.ptr.lb.add(this.phrase);
                     this.action = NEXT;
                  }
                  this.phrase = null;
                  // The item that broke the phrase is handled now only if the phrase was added and
                  // NEXT still holds. Otherwise the loop acts on the new action first.
                  if (restored || this.action != NEXT) {
                     continue;
                  }
               }
               // The line is flushed first, and the flow head is read again because flushLine may
               // push Item.footnotesPending in front of the item.
               if (item.breaksLine()) {
                  this.flushLine(true, item.breaksBlock());
                  item = (Item)this.cur.flow.car();
               }
               // A fresh accumulator keeps display spaces on either side of this item from
               // merging.
               if (item.breaksDisplaySpace()) {
                  this.cur.daccu = new Item.Space.Display();
               }
               // Hands the item to this dispatcher; the overload that takes it moves the flow and
               // sets action.
               item.pass(this);
               continue;
            }
            // SWITCH: choose the ready thread that stands highest. Outside a keep group any thread
            // may be chosen. Inside one, only threads of the same group are considered until none
            // can proceed; then waitForPath is called and the search widens to all threads.
            case 1: {
               if (this.cur.y < this.Y) {
                  this.Y = this.cur.y;
               }
               DebugLogger.logger().debug("MTF.MT", "SWITCH at Y=" + this.Y + " cur.y=" + this.cur.y);
               boolean any = this.cur.group == Group.nogroup;
               boolean waiting_path = false;
               boolean waiting_column = false;
               while (true) {
                  TD cur0 = this.cur;
                  TD best = null;
                  int y = Integer.MIN_VALUE;
                  // go round the threads once, looking for the highest one that can proceed
                  while (true) {
                     // Round robin: rotate the table by one and look at its new head.
                     this.ptr.nxt();
                     this.cur = (TD)this.ptr.tab.car();
                     if (!any && cur0.group != this.cur.group) {
                        continue;
                     }
                     switch (this.cur.waiting) {
                        case 0: {
                           // A ready thread with only discardable items left before its Eofl is
                           // taken at once, so the Eofl can retire it.
                           if (this.nothing_left()) {
                              DebugLogger.logger().debug("MTF.MT", "switching to " + this.ptr.tab.car() + " at Eofl");
                              this.action = NEXT;
                              continue loop;
                           }
                           // Greater y is higher up, so the ready thread that has placed the least
                           // is preferred.
                           if (this.cur.y > y) {
                              best = this.cur;
                              y = this.cur.y;
                           }
                           break;
                        }
                        case 1: {
                           break;
                        }
                        case 2: {
                           waiting_path = true;
                           break;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                           waiting_column = true;
                           break;
                        }
                        default: {
                           throw new InternalException("illegal wait condition");
                        }
                     }
                     // Back at the starting thread after one full round.
                     if (this.cur == cur0) {
                        if (best != null) {
                           // Rotate the table until the chosen thread is at its head.
                           do {
                              this.ptr.nxt();
                              this.cur = (TD)this.ptr.tab.car();
                           } while (best != this.cur);
                           this.action = NEXT;
                           DebugLogger.logger().debug("MTF.MT", "switching to " + this.cur);
                           continue loop;
                        }
                        if (any) {
                           // No thread is ready and none waits with code 2 or codes 3 to 6, so
                           // only sync waits remain; they are reported with the pending sync ids.
                           if (!waiting_path && !waiting_column) {
                              String syns = "";
                              final Enumeration esyn = this.ptr.syn.keys();
                              while (esyn.hasMoreElements()) {
                                 syns = syns + " " + (String)esyn.nextElement();
                              }
                              throw new InternalException("dead lock:" + syns);
                           }
                           DebugLogger.logger().debug("MTF.MT", "waiting for path");
                           // If a snapshot exists and ptr.empties() allows it, roll back to the
                           // last break point. Then every ready thread is marked waiting with code
                           // 2 if some thread waited for a path, and code 3 otherwise.
                           if (this.sast != null && this.ptr.empties()) {
                              DebugLogger.logger().debug("MTF.MT", "rolling back");
                              this.sast.restore();
                              this.sast = null;
                              this.forceWait(waiting_path ? (short)2 : (short)3);
                              this.action = SWITCH;
                              continue loop;
                           }
                           // With no rollback, close every thread's open boxes at its current y
                           // and lay out the footers of its open tables before leaving the area.
                           DebugLogger.logger().debug("MTF.MT", "closing blocks on all streams");
                           final Enumeration e2 = this.ptr.tab.elements();
                           while (e2.hasMoreElements()) {
                              this.cur = (TD)e2.nextElement();
                              this.bpbOuts();
                           }
                           final Enumeration e3 = this.ptr.tab.elements();
                           while (e3.hasMoreElements()) {
                              this.cur = (TD)e3.nextElement();
                              this.tableFooters();
                           }
                           // Go on in the next path area only if some thread waits for a path and
                           // an area is left; otherwise return END_OF_PATH.
                           if (waiting_path && !this.path.isEmpty()) {
                              DebugLogger.logger().debug("MTF.MT", "path continued");
                              this.pathArea();
                              this.action = SWITCH;
                           }
                           else {
                              DebugLogger.logger().debug("MTF.MT", "no more areas");
                              this.action = RETURN;
                              this.retcode = END_OF_PATH;
                           }
                           this.cur = (TD)this.ptr.tab.car();
                           continue loop;
                        }
                        // Inside a group nothing else can run, so the group is rolled back and
                        // made to wait, and the search then covers all threads.
                        this.cur = cur0;
                        this.waitForPath();
                        any = true;
                        break;
                     }
                  }
               }
            }
            // RETURN: shorten the open area to what was used, then return retcode.
            case 2: {
               if (this.area != null) {
                  // give the unused rest of the area back to the path
                  final int[] a1 = this.area.clone();
                  // The cut point is the lower of the current thread's y and Y. Example: area [0,
                  // 0, 400, 900] cut at 350 keeps [0, 350, 400, 900] and pushes [0, 0, 400, 350]
                  // onto the front of the path.
                  a1[3] = this.area[1] = (this.cur != null && this.cur.y < this.Y) ? this.cur.y : this.Y;
                  this.path.cons(a1);
               }
               if (this.cur != null) {
                  DebugLogger.logger().debug("MTF.MT", "exiting with cur=" + this.cur + " cur.empty=" + this.cur.empty);
               }
               DebugLogger.logger().debug("MTF.dW", "dW=" + this.dW + " dWs=" + this.dWs + " dWe=" + this.dWe);
               return this.retcode;
            }
            default: {
               throw new InternalException("unknown action");
            }
         }
      }
   }

   /**
    * Scans the current thread's flow without consuming it, following jumps. A block, inline, fork
    * or text that is not all spaces means work remains. All-space text with a nonzero wst is
    * passed over, and so are other items. Reaching Eofl first returns true.
    */
   private boolean nothing_left() {
      Flow flow = this.cur.flow;
      while (true) {
         final Object item = flow.car();
         flow = (Flow)flow.cdr();
         if (item instanceof Item.Block) {
            return false;
         }
         if (item instanceof Item.Text) {
            final Item.Text text = (Item.Text)item;
            if (text.nwsp == text.chars.length && text.tt.wst != 0) {
               continue;
            }
            return false;
         }
         if (item instanceof Item.Inline) {
            return false;
         }
         if (item instanceof Item.Fork) {
            return false;
         }
         if (item instanceof Item.Eofl) {
            return true;
         }
         if (item instanceof Item.Jump) {
            flow = ((Item.Jump)item).adr;
         }
      }
   }

   /**
    * Chooses the action after an item. The thread yields to others only if it is outside a keep
    * group, its empty code is 0, other threads exist and it has reached the lowest point Y;
    * otherwise it continues. Example: two threads, cur.y 300 and Y 300 give SWITCH.
    */
   private void TAME() {
      this.action = (this.cur.group == Group.nogroup && this.cur.empty == 0 && this.ptr.tab.length() > 1 && this.cur.y <= this.Y) ? SWITCH : NEXT;
   }

   private int tableHeaderOrFooter(final Attr writing_mode, final int[] area, final Flow header) {
      return this.tableHeaderOrFooter(writing_mode, area, header, true);
   }

   /**
    * Formats a header or footer flow in a sub-formatter over the given area and returns the height
    * it used, or 0 for an empty flow. Example: area top 900 and bottom 100 start dy at 800; if the
    * run ends its flow leaving [.., 100, .., 780] at the head of its path, dy becomes 800 - 680 =
    * 120. With commit false the sub-formatter's snapshot is restored, so only the height remains.
    */
   private int tableHeaderOrFooter(final Attr writing_mode, int[] area, final Flow header, final boolean commit) {
      int dy = 0;
      if (header.isPair()) {
         // Right-to-left areas are mirrored by negating and swapping start and end, in place, so
         // callers pass fresh arrays.
         if (writing_mode == Attr.rl_tb) {
            final int swap = -area[2];
            area[2] = -area[0];
            area[0] = swap;
         }
         dy = area[3] - area[1];
         final int footnotes_length = this.bkm.footnotes.length();
         final MTF fmt = this.bkm.auxMTF(this.strm, new Path(area), this.fnpath, new Ptr(new TD(header, this.session)));
         // Kept from before the run so that a measure-only call can undo the sub-formatter's
         // output.
         final SavedState sast = fmt.sast;
         final int state = this.bkm.mkStream(fmt);
         if (state == END_OF_FLOW && fmt.path.isPair()) {
            area = (int[])fmt.path.car();
            dy -= area[3] - area[1];
         }
         if (commit) {
            // Committed content that added footnotes outside body-wide mode makes the next break
            // point queue them.
            if (footnotes_length != this.bkm.footnotes.length() && !this.bkm.bodywide) {
               this.footnotes_pending = true;
            }
         }
         else {
            sast.restore();
         }
      }
      return dy;
   }

   private void bAreas() {
      this.bArea(BA_NEWPA);
   }

   private void ibArea() {
      this.bArea(BA_BOBA);
   }

   private void obArea() {
      this.bArea(BA_EOBA);
   }

   /**
    * Recomputes the current thread's extent in the area by walking its open blocks from outermost
    * to innermost. On the way it mirrors coordinates where the writing mode changes, pushes blocks
    * clear of float edges, sizes tables, reserves room for table headers and footers, and makes,
    * reuses or reopens boxes according to mode. It ends by setting the thread's x, width and y0,
    * and its y when the area is fresh, then sizing its open spans.
    */
   private void bArea(final short mode) {
      DebugLogger.logger().debug("MTF.Area", "mode=" + mode);
      // Local copies of the area sides; entering a frame narrows them as the walk goes inward.
      int start = this.area[0];
      int end = this.area[2];
      int before = this.area[3];
      int after = this.area[1];
      Attr writing_mode = Attr.lr_tb;
      int dWidthStart0 = 0;
      int dWidthEnd0 = 0;
      this.dW0 = 0;
      this.cur.start_edge = this.start_edge;
      this.cur.end_edge = this.end_edge;
      if (!this.cur.bstack.isEmpty()) {
         final Enumeration blocks = this.cur.bstack.reverse().elements();
         Item.Block prev = (Item.Block)blocks.nextElement();
         BPB.Frame fbpb = null;
         Item.ListBlock lb = null;
         boolean afterHeader = false;
         while (true) {
            Item.Block blk;
            if (blocks.hasMoreElements()) {
               blk = (Item.Block)blocks.nextElement();
            }
            else {
               blk = this.cur.b;
            }
            final boolean newblock = mode == BA_NEWPA || (mode == BA_BOBA && blk == this.cur.b);
            // Writing-mode change: start and end are mirrored by negation and the float edges
            // swapped. For example, start 0 and end 400 become start -400 and end 0.
            if (blk.writing_mode != writing_mode) {
               final int swap = start;
               final Edge swap_edge = this.cur.start_edge;
               start = -end;
               this.cur.start_edge = this.cur.end_edge;
               end = -swap;
               this.cur.end_edge = swap_edge;
               writing_mode = blk.writing_mode;
            }
            int y;
            // A block being opened starts at its before indent below the thread's y, less the
            // parent's before indent, which y already includes unless the parent is a frame. Other
            // blocks use the top of their existing box.
            if (newblock) {
               y = this.cur.y + blk.before_indent;
               if (!(prev instanceof Item.Frame)) {
                  y -= prev.before_indent;
               }
            }
            else {
               y = blk.bpb.r[3];
            }
            final int start2 = start;
            final int end2 = end;
            final int savedWidthStart0 = dWidthStart0;
            final int savedWidthEnd0 = dWidthEnd0;
            final int savedWidthStart2 = this.dWs;
            final int savedWidthEnd2 = this.dWe;
            final Edge start_edge0 = this.cur.start_edge;
            final Edge end_edge0 = this.cur.end_edge;
            // Size the block and let float edges push it. New displaced blocks are retried lower
            // while they are too narrow.
            while (true) {
               if (newblock) {
                  blk.base = Integer.MIN_VALUE;
               }
               blk.dimensions(prev, lb, this.lindtab, end - start);
               if (!this.cur.start_edge.isEmpty()) {
                  // Displace 0 drops the start edge, 1 and 2 dip it by a frame's start indent, and
                  // 3 moves the block clear of it; any other value throws.
                  switch (blk.displace) {
                     case 0: {
                        this.cur.start_edge = Edge.empty;
                        break;
                     }
                     case 1:
                     case 2: {
                        if (blk instanceof Item.Frame) {
                           this.cur.start_edge = this.cur.start_edge.dip(blk.start_indent);
                           break;
                        }
                        break;
                     }
                     case 3: {
                        // Example: edge depth 120 at this y with start_indent 80 gives dS 40. A
                        // frame moves its start 40 inward and is sized again; other blocks add 40
                        // to their start indent and margin.
                        final int start_depth = this.cur.start_edge.depth(after, y);
                        if (start_depth > blk.start_indent) {
                           final int dS = start_depth - blk.start_indent;
                           dWidthStart0 -= dS;
                           if (dWidthStart0 > this.dWs) {
                              this.dWs = dWidthStart0;
                           }
                           if (blk instanceof Item.Frame) {
                              start += dS;
                              blk.dimensions(prev, lb, this.lindtab, end - start);
                           }
                           else {
                              blk.start_indent += dS;
                              blk.abs_margin[2] += dS;
                           }
                        }
                        if (blk instanceof Item.Frame) {
                           this.cur.start_edge = Edge.empty;
                           break;
                        }
                        break;
                     }
                     default: {
                        throw new InternalException("illegal displace mode " + blk.displace);
                     }
                  }
               }
               if (!this.cur.end_edge.isEmpty()) {
                  switch (blk.displace) {
                     case 0: {
                        this.cur.end_edge = Edge.empty;
                        break;
                     }
                     case 1:
                     case 2: {
                        if (blk instanceof Item.Frame) {
                           this.cur.end_edge = this.cur.end_edge.dip(blk.end_indent);
                           break;
                        }
                        break;
                     }
                     case 3: {
                        final int end_depth = this.cur.end_edge.depth(after, y);
                        if (end_depth > blk.end_indent) {
                           final int dE = end_depth - blk.end_indent;
                           dWidthEnd0 -= dE;
                           if (dWidthEnd0 > this.dWe) {
                              this.dWe = dWidthEnd0;
                           }
                           if (blk instanceof Item.Frame) {
                              end -= dE;
                              blk.dimensions(prev, lb, this.lindtab, end - start);
                           }
                           else {
                              blk.end_indent += dE;
                              blk.abs_margin[3] += dE;
                           }
                        }
                        if (blk instanceof Item.Frame) {
                           this.cur.end_edge = Edge.empty;
                           break;
                        }
                        break;
                     }
                     default: {
                        throw new InternalException("illegal displace mode " + blk.displace);
                     }
                  }
               }
               if (!newblock) {
                  break;
               }
               DebugLogger.logger().debug("MTF.Area", "base=" + blk.base + " content_width=" + blk.content_width);
               // Stepping down stops unless the block is displaced, floats were present, and
               // either base is at most 50 or content_width exceeds base by more than 50. Base 300
               // with content_width 360 steps down.
               if (blk.displace != 3 || (start_edge0.isEmpty() && end_edge0.isEmpty()) || (blk.base > 50 && (blk.content_width == Integer.MIN_VALUE || blk.base - blk.content_width >= -50))) {
                  break;
               }
               DebugLogger.logger().debug("MTF.Area", "stepping down to fit a block");
               // Move to the next y where the edges change. Each retry first restores the sides,
               // width sums and edges saved before the loop.
               final int nexty = Edge.nexty(y, start_edge0, end_edge0);
               if (nexty >= y) {
                  break;
               }
               y = nexty;
               this.cur.y = y - blk.before_indent;
               if (!(prev instanceof Item.Frame)) {
                  this.cur.y += prev.before_indent;
               }
               start = start2;
               end = end2;
               dWidthStart0 = savedWidthStart0;
               dWidthEnd0 = savedWidthEnd0;
               this.dWs = savedWidthStart2;
               this.dWe = savedWidthEnd2;
               this.cur.start_edge = start_edge0;
               this.cur.end_edge = end_edge0;
            }
            // Columns are pinned to the content width, or to the room between the indents, and gap
            // and end indent follow from the table width. For example, base 500 and table_width
            // 450 add 50 to gap.
            if (blk instanceof Item.Table) {
               final TableContext context = ((Item.Table)blk).context;
               final int base = (blk.content_width != Integer.MIN_VALUE) ? blk.content_width : (end - start - blk.start_indent - blk.end_indent);
               context.pin(base, false);
               blk.gap += base - context.table_width;
               blk.content_width = context.table_width;
               blk.end_indent = end - start - blk.start_indent - blk.content_width;
            }
            // Fixed-width blocks subtract their gap from dW0, and dW keeps the largest value seen.
            if (blk.content_width != Integer.MIN_VALUE && (this.dW0 -= blk.gap) > this.dW) {
               this.dW = this.dW0;
            }
            if (newblock) {
               if (mode == BA_NEWPA) {
                  // Another thread has already made this block's box in this area, so the box is
                  // shared, and its frame edges and table header and footer heights are reused.
                  if (this.breg.containsKey(blk.bno)) {
                     blk.bpb = (BPB.Block)this.breg.get(blk.bno);
                     if (blk instanceof Item.Frame) {
                        this.cur.frstack.push(blk);
                        fbpb = (BPB.Frame)blk.bpb;
                        this.cur.start_edge = fbpb.start_edge;
                        this.cur.end_edge = fbpb.end_edge;
                     }
                     this.strm.append(blk.bpb);
                     if (blk instanceof Item.Table) {
                        if (((BPB.Table)blk.bpb).dyh != 0) {
                           before -= ((BPB.Table)blk.bpb).dyh;
                           afterHeader = true;
                        }
                        if (((BPB.Table)blk.bpb).dyf != 0) {
                           after += ((BPB.Table)blk.bpb).dyf;
                        }
                     }
                  }
                  else {
                     this.newBpb(before, start, end, blk, prev.bpb, false);
                     // A box continued from an earlier area drops its discardable before border
                     // and padding. Right after a repeated table header it keeps them, unless
                     // DISCARD_AFTER_HEADER is set.
                     if (!afterHeader || this.session.config.DISCARD_AFTER_HEADER) {
                        if (blk.bpb.get(Attn.$border_before_width_conditionality) == Attr.discard) {
                           blk.bpb.put(Attn.$border_before_width_length, Attr.zerolength);
                           blk.bpb.put(Attn.$border_before_width_collapsed, Attr.zerolength);
                        }
                        if (blk.bpb.get(Attn.$padding_before_conditionality) == Attr.discard) {
                           blk.bpb.put(Attn.$padding_before_length, Attr.zerolength);
                        }
                     }
                     if (blk instanceof Item.Frame) {
                        this.cur.frstack.push(blk);
                        fbpb = (BPB.Frame)blk.bpb;
                        fbpb.start_edge = this.cur.start_edge;
                        fbpb.end_edge = this.cur.end_edge;
                     }
                     this.strm.append(blk.bpb);
                     if (blk instanceof Item.Table) {
                        // The header is repeated when table-display-header-before is column. When
                        // bkm.firstcol is 0 it is also repeated for page, for odd-page on an odd
                        // page and for even-page on an even page. The room below then shrinks by
                        // the header's height.
                        final Attr when = ((Item.Table)blk).get(Attn.$table_display_header_before);
                        if (when != Attr.newWord("column") && (this.bkm.firstcol != 0 || (when != Attr.newWord("page") && (when != Attr.newWord("odd-page") || this.bkm.page.number % 2 != 1) && (when != Attr.newWord("even-page") || this.bkm.page.number % 2 != 0)))) {
                           ((BPB.Table)blk.bpb).dyh = 0;
                        }
                        else if ((((BPB.Table)blk.bpb).dyh = this.tableHeaderOrFooter(writing_mode, new int[] { start + blk.start_indent, after + blk.after_indent, end - blk.end_indent, before - blk.before_indent }, ((Item.Table)blk).header)) != 0) {
                           before -= ((BPB.Table)blk.bpb).dyh;
                           afterHeader = true;
                        }
                        // The footer is only measured, without committing, and its height is
                        // reserved at the bottom.
                        if ((((BPB.Table)blk.bpb).dyf = this.tableHeaderOrFooter(writing_mode, new int[] { start + blk.start_indent, after + blk.after_indent, end - blk.end_indent, before - blk.before_indent }, ((Item.Table)blk).footer, false)) != 0) {
                           after += ((BPB.Table)blk.bpb).dyf;
                        }
                     }
                  }
               }
               else if (mode == BA_BOBA) {
                  // A block opened inside an area gets a first box with its top at the current y.
                  this.newBpb(this.cur.y + blk.before_indent, start, end, blk, prev.bpb, true);
                  if (blk instanceof Item.Frame) {
                     fbpb = (BPB.Frame)blk.bpb;
                     fbpb.start_edge = this.cur.start_edge;
                     fbpb.end_edge = this.cur.end_edge;
                  }
                  this.strm.append(blk.bpb);
                  if (blk instanceof Item.Table) {
                     // The header is placed unless table-omit-initial-header is set, and y drops
                     // by its height.
                     if (!blk.get(Attn.$table_omit_initial_header).bool()) {
                        this.cur.y -= (((BPB.Table)blk.bpb).dyh = this.tableHeaderOrFooter(writing_mode, new int[] { start + blk.start_indent, after + blk.after_indent, end - blk.end_indent, this.cur.y }, ((Item.Table)blk).header));
                     }
                     after += (((BPB.Table)blk.bpb).dyf = this.tableHeaderOrFooter(writing_mode, new int[] { start + blk.start_indent, after + blk.after_indent, end - blk.end_indent, this.cur.y }, ((Item.Table)blk).footer, false));
                  }
               }
            }
            else {
               // Blocks that are only being revisited keep their boxes; frames take back their
               // saved float edges and tables keep their footer room.
               if (blk instanceof Item.Frame) {
                  fbpb = (BPB.Frame)blk.bpb;
                  this.cur.start_edge = fbpb.start_edge;
                  this.cur.end_edge = fbpb.end_edge;
               }
               if (blk instanceof Item.Table) {
                  if (((BPB.Table)blk.bpb).dyf != 0) {
                     after += ((BPB.Table)blk.bpb).dyf;
                  }
               }
            }
            if (blk == this.cur.b) {
               break;
            }
            prev = blk;
            // Entering a frame narrows the working sides by its indents, because indents inside a
            // frame are measured from it.
            if (prev instanceof Item.Frame) {
               start += prev.start_indent;
               end -= prev.end_indent;
               before -= prev.before_indent;
               after += prev.after_indent;
            }
            if (prev instanceof Item.ListBlock) {
               lb = (Item.ListBlock)prev;
            }
         }
      }
      // Only a fresh area puts the thread at the top of its innermost block.
      if (mode == BA_NEWPA) {
         this.cur.y = before - this.cur.b.before_indent;
      }
      this.cur.y0 = after + this.cur.b.after_indent;
      this.cur.x = start + this.cur.b.start_indent;
      this.cur.width = end - this.cur.b.end_indent - this.cur.x;
      this.cur.lineno = 0;
      DebugLogger.logger().debug("MTF.Area", "x=" + this.cur.x + " width=" + this.cur.width);
      // Spans are sized from the first entry of the reversed sstack onward against the thread
      // width. Afterwards the last entry of sstack, or the current span when sstack is empty,
      // takes the block's text traits.
      if (!this.cur.sstack.isEmpty()) {
         final Enumeration spans = this.cur.sstack.reverse().elements();
         Item.Span prevSpan = (Item.Span)spans.nextElement();
         while (true) {
            Item.Span nextSpan;
            if (spans.hasMoreElements()) {
               nextSpan = (Item.Span)spans.nextElement();
            }
            else {
               nextSpan = this.cur.s;
            }
            nextSpan.dimensions(prevSpan, this.cur.width);
            if (nextSpan == this.cur.s) {
               break;
            }
            prevSpan = nextSpan;
         }
         ((Item.Span)this.cur.sstack.last()).tt = this.cur.b.tt;
      }
      else {
         this.cur.s.tt = this.cur.b.tt;
      }
   }

   /**
    * Makes the box for block b with its top at before. r holds the border-box start, an open
    * bottom of Integer.MAX_VALUE that closeBpb lowers later, the border-box end and the top. The
    * box type follows the block type. The box is registered in breg, drawn unless the block
    * collapses, and linked to parent box bpb. Example: start 0, start_indent 30, padding 5 and
    * border 2 give r[0] 23.
    */
   private void newBpb(final int before, final int start, final int end, final Item.Block b, final BPB.Block bpb, final boolean first) {
      final int[] r = { start + b.start_indent - b.get(Attn.$padding_start_length).length() - b.get(Attn.$border_start_width_length).length(), Integer.MAX_VALUE, end - b.end_indent + b.get(Attn.$padding_end_length).length() + b.get(Attn.$border_end_width_length).length(), before - b.before_indent + b.get(Attn.$padding_before_length).length() + b.get(Attn.$border_before_width_length).length() };
      b.bpb = ((b instanceof Item.Frame) ? ((b instanceof Item.Table) ? new BPB.Table((Item.Table)b, r, this.session) : new BPB.Frame((Item.Frame)b, r, this.session)) : ((b instanceof Item.ListItem) ? new BPB.ListItem((Item.ListItem)b, r, this.session) : new BPB.Block(b, r, this.session)));
      this.breg.put(b.bno, b.bpb);
      b.bpb.draw = !b.collapse;
      b.bpb.first = first;
      b.bpb.par = bpb;
   }

   /**
    * Lowers the bottom of b's box to the border-box bottom for content ending at after, and never
    * raises it. When r[1] moves, the registered boxes of the blocks listed in b's level are
    * lowered to the same value. Example: after 400 with padding 10 and border 2 gives r1 388.
    */
   private void closeBpb(final int after, final Item.Block b) {
      final int r1 = after - b.get(Attn.$padding_after_length).length() - b.get(Attn.$border_after_width_length).length();
      if (DebugLogger.logger().isDebugged("MTF.bpb")) {
         DebugLogger.logger().message("Entering state: MTF.bpb");
         DebugLogger.logger().message("Entering state: closeBpb, bno=" + b.bno);
         DebugLogger.logger().message("{!before: r=[" + b.bpb.r[0] + "," + b.bpb.r[1] + "," + b.bpb.r[2] + "," + b.bpb.r[3] + "], b.bpb.r1=" + b.bpb.r1 + ", r1=" + r1 + "}");
      }
      if (r1 < b.bpb.r1) {
         b.bpb.r1 = r1;
         if (r1 < b.bpb.r[1]) {
            b.bpb.r[1] = r1;
            if (b.level != null) {
               for (Enumeration e1 = b.level.bnos.elements(); e1.hasMoreElements(); ) {
                  final Integer bno = (Integer)e1.nextElement();
                  if (this.breg.containsKey(bno)) {
                     final BPB.Block bpb = (BPB.Block)this.breg.get(bno);
                     if (r1 < bpb.r[1]) {
                        bpb.r[1] = r1;
                     }
                  }
               }
            }
         }
      }
      if (DebugLogger.logger().isDebugged("MTF.bpb")) {
         DebugLogger.logger().message("{!after: r=[" + b.bpb.r[0] + "," + b.bpb.r[1] + "," + b.bpb.r[2] + "," + b.bpb.r[3] + "], b.bpb.r1=" + b.bpb.r1 + "}");
         DebugLogger.logger().message("Leaving state: closeBpb");
         DebugLogger.logger().message("Leaving state: MTF.bpb");
      }
   }

   /**
    * Records the baseline of b's first line and links the box upward through its parents. The walk
    * stops at the first parent that already has a desc link. A list item box keeps the first chain
    * to arrive in alt and the second in desc, and passes itself upward in their place.
    */
   private void relastore(final int baseline, final Item.Block b) {
      BPB.Block bpb = b.bpb;
      BPB.Block desc = bpb;
      desc.baseline = baseline;
      do {
         if (bpb instanceof BPB.ListItem) {
            final BPB.ListItem lpb = (BPB.ListItem)bpb;
            if (lpb.alt == null) {
               lpb.alt = desc;
            }
            else {
               lpb.desc = desc;
            }
            desc = lpb;
         }
         else {
            bpb.desc = desc;
         }
         bpb = bpb.par;
      } while (bpb != null && bpb.desc == null);
   }

   /**
    * Settles a list item's baseline once both of its chains have arrived. Under relative-align
    * baseline the higher child is moved down by the difference. The item's bottom is extended if
    * that child now reaches lower, and if the bottom passes the area bottom plus the after indent,
    * both children move back up together. Otherwise the item takes the higher baseline. Returns
    * the new after and clears both links.
    */
   private int relashift(int after, final Item.ListItem b) {
      final BPB.ListItem lpb = (BPB.ListItem)b.bpb;
      if (lpb.desc != null) {
         int diff = lpb.desc.baseline - lpb.alt.baseline;
         if (lpb.get(Attn.$relative_align) == Attr.baseline) {
            BPB.Block desc;
            BPB.Block alt;
            // Example: desc baseline 500 and alt 480 give diff 20, so the desc side drops 20. With
            // bottom 290 and after then at 280, both sides move back up 10 and after becomes 290.
            if (diff > 0) {
               desc = lpb.desc;
               alt = lpb.alt;
            }
            else {
               diff = -diff;
               desc = lpb.alt;
               alt = lpb.desc;
            }
            lpb.baseline = alt.baseline;
            // The shift applies to the direct child of the list item that leads to desc.
            while (desc.par != lpb) {
               desc = desc.par;
            }
            desc.shifty -= diff;
            if (desc.r[1] - diff < after) {
               after = desc.r[1] - diff;
            }
            final int bottom = this.area[1] + b.after_indent;
            if (after < bottom) {
               final int back = bottom - after;
               after = bottom;
               desc.shifty += back;
               alt.shifty += back;
               lpb.baseline += back;
            }
         }
         else {
            lpb.baseline = ((diff > 0) ? lpb.desc.baseline : lpb.alt.baseline);
         }
      }
      else if (lpb.alt != null) {
         lpb.baseline = lpb.alt.baseline;
      }
      lpb.alt = null;
      lpb.desc = null;
      return after;
   }

   /**
    * Brings cur.y into place before a box closes: no higher than a frame's y0s and y0e, below a
    * table's reserved footer, and to a list item's settled bottom.
    */
   private void adjcury(final Item.Block b) {
      if (b instanceof Item.Frame) {
         final BPB.Frame fbpb = (BPB.Frame)b.bpb;
         if (this.cur.y > fbpb.y0s) {
            this.cur.y = fbpb.y0s;
         }
         if (this.cur.y > fbpb.y0e) {
            this.cur.y = fbpb.y0e;
         }
      }
      if (b instanceof Item.Table) {
         this.cur.y -= ((BPB.Table)b.bpb).dyf;
      }
      if (b instanceof Item.ListItem) {
         this.cur.y = this.relashift(this.cur.y, (Item.ListItem)b);
      }
   }

   /**
    * Lays out and commits table b's footer in the band dyf high that sits just above its inner
    * bottom edge, the box bottom plus after padding and border.
    */
   private void tableFooter(final Item.Table b) {
      final int before = b.bpb.r[1] + b.get(Attn.$padding_after_length).length() + b.get(Attn.$border_after_width_length).length();
      this.tableHeaderOrFooter(b.writing_mode, new int[] { b.bpb.r[0] + b.get(Attn.$padding_start_length).length() + b.get(Attn.$border_start_width_length).length(), before, b.bpb.r[2] - b.get(Attn.$padding_end_length).length() - b.get(Attn.$border_end_width_length).length(), before + ((BPB.Table)b.bpb).dyf }, b.footer, true);
   }

   /**
    * Closes the current block's box when the block ends. A first box is always drawn, and a drawn
    * box also marks the enclosing block's box as drawn.
    */
   private void bpbOut() {
      this.adjcury(this.cur.b);
      this.closeBpb(this.cur.y, this.cur.b);
      if (this.cur.b instanceof Item.Table) {
         this.tableFooter((Item.Table)this.cur.b);
      }
      if (this.cur.b.bpb.first) {
         this.cur.b.bpb.draw = true;
      }
      if (this.cur.bstack.length() > 1) {
         // While cur.b is still the ending block, the head of bstack is the block that encloses
         // it.
         final Item.Block bprev = (Item.Block)this.cur.bstack.car();
         if (this.cur.b.bpb.draw) {
            bprev.bpb.draw = true;
         }
      }
   }

   /**
    * Closes the thread's open boxes at the end of an area, starting from cur.b and moving outward.
    * y moves down by each block's after indent and back up by the next block's when that one is
    * not a frame. Example: a child with after_indent 30 inside a non-frame parent with 10 lowers y
    * by 20 between the two boxes. Discardable after sides are zeroed unless the enclosing block is
    * a table with footer room.
    */
   private void bpbOuts() {
      if (!this.cur.bstack.isEmpty()) {
         Enumeration e = this.cur.bstack.elements();
         Item.Block b = this.cur.b;
         Item.Block B = null;
         while (true) {
            this.adjcury(b);
            this.closeBpb(this.cur.y, b);
            this.cur.y -= b.after_indent;
            B = (Item.Block)e.nextElement();
            if (!(B instanceof Item.Table) || ((BPB.Table)B.bpb).dyf <= 0) {
               if (b.bpb.get(Attn.$padding_after_conditionality) == Attr.discard) {
                  b.bpb.put(Attn.$padding_after_length, Attr.zerolength);
               }
               if (b.bpb.get(Attn.$border_after_width_conditionality) == Attr.discard) {
                  b.bpb.put(Attn.$border_after_width_length, Attr.zerolength);
                  b.bpb.put(Attn.$border_after_width_collapsed, Attr.zerolength);
               }
            }
            final boolean draw = b.bpb.draw;
            if (!e.hasMoreElements()) {
               break;
            }
            b = B;
            if (!(b instanceof Item.Frame)) {
               this.cur.y += b.after_indent;
            }
            if (draw) {
               b.bpb.draw = true;
            }
         }
      }
   }

   /**
    * Lays out the footers of the open tables, starting from cur.b and going outward. Each box is
    * flagged so that its footer is placed only once.
    */
   private void tableFooters() {
      if (!this.cur.bstack.isEmpty()) {
         Enumeration e = this.cur.bstack.elements();
         Item.Block b = this.cur.b;
         do {
            if (b instanceof Item.Table && !((BPB.Table)b.bpb).footer) {
               this.tableFooter((Item.Table)b);
               ((BPB.Table)b.bpb).footer = true;
            }
            b = (Item.Block)e.nextElement();
         } while (e.hasMoreElements());
      }
   }

   /**
    * Emits the line buffer as a Line, moves y past it, and updates the empty code, the snapshot
    * and dW. The buffer is dropped whether or not it held anything. last_line also sets the empty
    * code to 0.
    */
   private void flushLine(final boolean endl, final boolean last_line) {
      if (this.ptr.lb != null && !this.ptr.lb.empty) {
         if (this.ptr.lb.words.isPair()) {
            // drop leading discardable white space up to the first real inline
            final List newords = new List();
            final Enumeration e = this.ptr.lb.words.elements();
            while (e.hasMoreElements()) {
               final Item item = (Item)e.nextElement();
               // While the block's wst has bit 0x2, leading all-space text and leaders with no
               // pattern and zero maximum length are dropped and their widths subtracted. Leading
               // inline spaces that are not retained are always dropped. Spans, span ends and
               // non-inline items are kept and the scan goes on past them.
               if ((this.cur.b.tt.wst & 0x2) == 0x2 && ((item instanceof Item.Text && ((Item.Text)item).nwsp == ((Item.Text)item).chars.length) || (item instanceof Item.Leader && ((Item.Leader)item).leader_pattern == 0 && ((Item.Leader)item).len_max == 0))) {
                  this.ptr.lb.width -= ((Item.Inline)item).width;
               }
               else if (item instanceof Item.Space.Inline && !((Item.Space.Inline)item).retain) {
                  this.ptr.lb.width -= ((Item.Space.Inline)item).optimum;
               }
               else {
                  newords.append(item);
                  if (item instanceof Item.Span || item instanceof Item.Ends || !(item instanceof Item.Inline)) {
                     continue;
                  }
                  break;
               }
            }
            while (e.hasMoreElements()) {
               newords.append(e.nextElement());
            }
            this.ptr.lb.words = newords;
         }
         // The baseline sits height_before below the old y. The first line records it so that
         // relashift can align list items.
         this.cur.y -= this.ptr.lb.height_before;
         this.strm.append(new Line(this.strm, this.ptr.lb, endl || last_line, this.session, this.bkm.page.curCol));
         if (this.cur.b.bpb.first_line) {
            this.relastore(this.cur.y, this.cur.b);
            this.cur.b.bpb.first_line = false;
         }
         this.cur.y -= this.ptr.lb.height_after;
         this.cur.container_edge = false;
         this.cur.lineno++;
         if (last_line) {
            this.cur.empty = 0;
         }
         else {
            // The empty code becomes 0 only when at least widows lines remain and lineno has
            // reached orphans. Example: with widows 2 and orphans 2, after the first line lineno
            // is 1, so the code stays 2.
            final int linesleft = this.countLines(this.cur.b.widows);
            if (linesleft >= this.cur.b.widows) {
               if (this.cur.lineno >= this.cur.b.orphans) {
                  this.cur.empty = 0;
               }
               else {
                  this.cur.empty = 2;
               }
            }
            else {
               this.cur.empty = 2;
            }
         }
         if (!this.cur.bstack.isEmpty()) {
            this.cur.b.bpb.draw = true;
         }
         // A break point: unless this is the last line or ptr.empties() holds, state is saved
         // here, or a footnote marker is queued on the flow if footnotes are pending.
         if (!last_line && !this.ptr.empties()) {
            if (this.footnotes_pending) {
               this.cur.flow.cons(Item.footnotesPending);
               this.footnotes_pending = false;
            }
            else {
               this.sast = new SavedState();
            }
         }
         // Slack is width minus max width, capped at 0, plus dW0. Width 400, max 450 and dW0 -20
         // give -70, and dW keeps the largest value.
         int dw = this.ptr.lb.width - this.ptr.lb.max_width;
         if (dw > 0) {
            dw = 0;
         }
         dw += this.dW0;
         if (dw > this.dW) {
            this.dW = dw;
         }
         DebugLogger.logger().debug("MTF.dW", "width=" + this.ptr.lb.width + " max_width=" + this.ptr.lb.max_width + " dw=" + dw + " dW=" + this.dW);
      }
      this.ptr.lb = null;
   }

   /**
    * Counts up to limit lines still to come by breaking a duplicate of the thread, taken from
    * cur.ln(), into lines with a LineCounter. It uses the same 50-unit tolerance and LTF test as
    * fmt, and stops at a block break or the end of the flow. A line is counted when a phrase first
    * gets visible content while the counter is absent or empty.
    */
   private int countLines(final int limit) {
      TD cur = this.cur.ln();
      int count = 0;
      LineCounter.Phrase phrase = null;
      LineCounter lc = null;
      while (count != limit && !cur.flow.isEmpty()) {
         final Item item = (Item)cur.flow.car();
         if (item.isSkipped()) {
            cur.flow = (Flow)cur.flow.cdr();
         }
         else {
            if (item.breaksPhrase() && phrase != null) {
               if (lc == null) {
                  // The counter starts in first-line mode only on a block's first line and before
                  // any line has been counted.
                  lc = new LineCounter(cur, cur.b.bpb.first_line && count == 0);
               }
               lc.size(phrase);
               final boolean too_wide = ((cur.b.tt.wst & 0x4) != 0x4 || !phrase.empty) && phrase.width > phrase.max_width - cur.s.end_indent + 50;
               if (too_wide && cur.b.wrap) {
                  if (lc.empty) {
                     lc.add(phrase);
                     this.action = NEXT;
                  }
                  else if ((lc.hyphenated && !phrase.hyphenated) || (lc.hyphenated == phrase.hyphenated && phrase.width - phrase.max_width < phrase.max_width - lc.width)) {
                     if ((phrase.width + cur.s.end_indent - phrase.max_width) * this.session.config.LTF < phrase.max_width) {
                        lc.add(phrase);
                     }
                     else {
                        phrase.restore();
                        lc = null;
                     }
                  }
                  else {
                     phrase.restore();
                     lc = null;
                  }
               }
               else {
                  lc.add(phrase);
               }
               phrase = null;
            }
            else {
               // A line break drops the counter so a new line begins; a block break ends the
               // count.
               if (item.breaksLine()) {
                  lc = null;
                  if (item.breaksBlock()) {
                     break;
                  }
               }
               if (phrase == null) {
                  phrase = new LineCounter.Phrase(cur);
               }
               item.dimensions(cur.width);
               phrase.words.append(item);
               if (phrase.empty && ((item instanceof Item.Text && (((Item.Text)item).nwsp != ((Item.Text)item).chars.length || cur.b.tt.wst == 0)) || item instanceof Item.Leader || item instanceof Item.Image)) {
                  phrase.empty = false;
                  if (lc == null || lc.empty) {
                     ++count;
                  }
               }
               cur.flow = (Flow)cur.flow.cdr();
            }
         }
      }
      return count;
   }

   /**
    * Sends the current thread to wait for a new area. Inside a keep group it first rolls back to
    * the group's snapshot, so the whole group moves together.
    */
   private void waitForPath() {
      DebugLogger.logger().debug("MTF.MT", "waitForPath:" + this.cur.group.bno);
      if (this.cur.group != Group.nogroup) {
         this.cur.group.sast.restore();
      }
      this.cur.waiting = 2;
      this.action = SWITCH;
   }

   /**
    * Makes every ready thread wait with the given code. A pending phrase is first put on the line.
    * The line is then rolled back to the last snapshot if the next item does not break the line,
    * and flushed otherwise.
    */
   void forceWait(final short waiting) {
      if (this.ptr.lb != null) {
         this.ptr.lb.size(this.phrase, true);
         this.ptr.lb.add(this.phrase);
         this.phrase = null;
         final Item item = (Item)this.cur.flow.car();
         if (!item.breaksLine() && this.sast != null) {
            DebugLogger.logger().debug("MTF.MT", "rolling back (forceWait)");
            this.sast.restore();
            this.sast = null;
         }
         else {
            this.flushLine(item.breaksLine(), item.breaksBlock());
         }
      }
      final Enumeration e = this.ptr.tab.elements();
      while (e.hasMoreElements()) {
         this.cur = (TD)e.nextElement();
         if (this.cur.waiting == 0) {
            this.cur.waiting = waiting;
         }
      }
      this.cur = (TD)this.ptr.tab.car();
   }

   /**
    * Opens a nested block. It starts a keep group if needed, pushes the old block, moves y past
    * the new block's before margin, border and padding, sets up the new box through ibArea and
    * marks its first line.
    */
   public void process(final Item.Block item) {
      if (item.keep_together && this.cur.group == Group.nogroup && (this.keep & 0x1) != 0x0) {
         this.cur.group = new Group(item.bno, new SavedState());
         DebugLogger.logger().debug("MTF.MT", "+group " + this.cur.group.bno);
      }
      this.cur.flow = (Flow)this.cur.flow.cdr();
      this.cur.bstack.push(this.cur.b);
      if (this.cur.b instanceof Item.Frame) {
         this.cur.frstack.push(this.cur.b);
      }
      // The new block starts at a container edge when the old one is a list item or frame. Display
      // space that is not retained is dropped there.
      if (this.cur.b instanceof Item.ListItem || this.cur.b instanceof Item.Frame) {
         this.cur.container_edge = true;
      }
      final Item.Block bprev = this.cur.b;
      this.cur.b = item;
      // Example: margin 10, border 2 and padding 5 move y down 17 and reset the space accumulator.
      final int h = item.get(Attn.$margin_before).length_or_ratio(this.cur.width) + item.get(Attn.$border_before_width_length).length() + item.get(Attn.$padding_before_length).length_or_ratio(this.cur.width);
      if (Util.ne0(h)) {
         this.cur.y -= h;
         this.cur.daccu = new Item.Space.Display();
         this.cur.container_edge = false;
      }
      this.ibArea();
      this.cur.b.bpb.first_line = true;
      if (this.cur.b.markers != null) {
         this.bkm.page.markers.Starting(this.cur.b.markers);
      }
      this.TAME();
   }

   public void process(final Item.ListBlock item) {
      this.process((Item.Block)item);
   }

   public void process(final Item.Frame item) {
      this.process((Item.Block)item);
   }

   public void process(final Item.Table item) {
      this.process((Item.Frame)item);
   }

   /**
    * Closes the current block. It leaves a keep group the block opened, pops the parent, moves y
    * by the extra after indent and reopens the parent's geometry through obArea.
    */
   public void process(final Item.Endb item) {
      if (this.cur.b.markers != null) {
         this.bkm.page.markers.Ending(this.cur.b.markers);
      }
      this.bpbOut();
      if (this.cur.b.bno == this.cur.group.bno) {
         DebugLogger.logger().debug("MTF.MT", "-group " + this.cur.b.bno);
         this.cur.group = Group.nogroup;
      }
      this.cur.flow = (Flow)this.cur.flow.cdr();
      final Item.Block bprev = this.cur.b;
      this.cur.b = (Item.Block)this.cur.bstack.pop();
      // Indents outside frames are cumulative, so only the difference is applied. A child with 30
      // inside a non-frame parent with 10 moves y down 20.
      int h = bprev.after_indent;
      if (!(this.cur.b instanceof Item.Frame)) {
         h -= this.cur.b.after_indent;
      }
      if (Util.ne0(h)) {
         this.cur.y -= h;
         this.cur.daccu = new Item.Space.Display();
         this.cur.container_edge = false;
      }
      if (this.cur.b instanceof Item.Frame) {
         this.cur.frstack.pop();
      }
      this.obArea();
      // When the next item's ss() holds, no break point is recorded here.
      if (((Item)this.cur.flow.car()).ss()) {
         this.action = NEXT;
      }
      else {
         if (!this.ptr.empties()) {
            if (this.footnotes_pending) {
               this.cur.flow.cons(Item.footnotesPending);
               this.footnotes_pending = false;
               this.action = NEXT;
               return;
            }
            this.sast = new SavedState();
         }
         this.TAME();
      }
   }

   public void process(final Item.Endl item) {
      this.cur.flow = (Flow)this.cur.flow.cdr();
      this.TAME();
   }

   /**
    * Returns true while the block's first line is being built and its property list holds entry
    * 24. The item's attributes are then overlaid with that entry's attributes into firstLineAttrs.
    * The overlay is reused while the same attribute object comes in again.
    */
   private boolean firstLine(final Attributed attrs) {
      if (this.cur.b.bpb.first_line && this.cur.b.proplist.contains((short)24)) {
         final AttList first_line_marker = this.cur.b.proplist.get0((short)24);
         if (attrs == this.lastAttrs) {
            return true;
         }
         this.lastAttrs = attrs;
         this.firstLineAttrs = (Attributed)this.lastAttrs.clone();
         Enumeration e = first_line_marker.keys();
         while (e.hasMoreElements()) {
            final Attn key = (Attn)e.nextElement();
            this.firstLineAttrs.put(key, first_line_marker.get(key));
         }
         return true;
      }
      else {
         return false;
      }
   }

   /**
    * Appends item.cow() to the current phrase, creating the phrase and line buffer when needed,
    * then moves the flow on and asks for NEXT.
    */
   private void addToPhrase(final Item item) {
      if (this.phrase == null) {
         this.phrase = new LineBuffer.Phrase(this);
         if (this.ptr.lb == null) {
            this.ptr.lb = new LineBuffer(this);
         }
      }
      this.phrase.words.append(item.cow());
      this.cur.flow = (Flow)this.cur.flow.cdr();
      this.action = NEXT;
   }

   public void process(final Item.Span item) {
      this.addToPhrase(item);
      if (item.markers != null) {
         this.bkm.page.markers.Starting(item.markers);
      }
   }

   public void process(final Item.Anchor item) {
      this.process((Item.Span)item);
   }

   public void process(final Item.Ends item) {
      this.addToPhrase(item);
      if (this.cur.s.markers != null) {
         this.bkm.page.markers.Ending(this.cur.s.markers);
      }
   }

   public void process(Item.Text item) {
      // All-space text is dropped when the block's wst has bit 0x4 and neither the line nor the
      // phrase holds visible content yet.
      if (item.nwsp == item.chars.length && (this.cur.b.tt.wst & 0x4) == 0x4 && (this.ptr.lb == null || this.ptr.lb.empty) && (this.phrase == null || this.phrase.empty)) {
         this.cur.flow = (Flow)this.cur.flow.cdr();
         this.action = NEXT;
      }
      else {
         if (this.firstLine(item.a)) {
            if (item instanceof Item.PageId) {
               // A citation stays one, with traits of its own, so BkMaker puts its page number in.
               item = (item instanceof Item.PageLid) ? new Item.PageLid(this.firstLineAttrs, this.session) : new Item.PageId(this.firstLineAttrs, this.session);
            }
            else {
               // Rebuilt with the first-line attributes; flag 32 carries over the hyphenated
               // state, and the previous piece's attributes and traits are passed into the
               // rebuild.
               final int flags = item.isHyphenated() ? 32 : 0;
               item = new Item.Text(item.chars, item.chars.length, this.firstLineAttrs, this.session, this.firstLineAttrs0, this.firstLineTraits);
               this.firstLineAttrs0 = item.a;
               this.firstLineTraits = item.tt;
               item.setFlags(flags);
            }
         }
         this.addToPhrase(item);
         // Text that is not all spaces, or any text when wst is 0, makes the phrase non-empty.
         if (item.nwsp != item.chars.length || this.cur.b.tt.wst == 0) {
            this.phrase.empty = false;
         }
      }
   }

   public void process(final Item.PageId item) {
      this.process((Item.Text)item);
   }

   public void process(Item.Leader item) {
      if (this.firstLine(item.a)) {
         item = new Item.Leader(this.firstLineAttrs, this.session);
      }
      item.dimensions(this.cur.width);
      this.addToPhrase(item);
      // Leaders always count as visible content.
      this.phrase.empty = false;
   }

   public void process(Item.Image item) {
      if (this.firstLine(item.a)) {
         item = new Item.Image(this.firstLineAttrs, this.session);
      }
      item.dimensions(this.cur.width);
      this.addToPhrase(item);
      // Images always count as visible content.
      this.phrase.empty = false;
   }

   public void process(final Item.Washer.Inline item) {
      this.addToPhrase(item);
   }

   public void process(final Item.Space.Inline item) {
      item.dimensions(this.cur.width);
      // Inline space is kept only if it is retained or follows visible content on the line or
      // phrase; leading space is skipped.
      if (item.retain || (this.ptr.lb != null && !this.ptr.lb.empty) || (this.phrase != null && !this.phrase.empty)) {
         DebugLogger.logger().debug("LineBuffer", "adding inline space");
         this.addToPhrase(item);
      }
      else {
         DebugLogger.logger().debug("LineBuffer", "skipping inline space");
         this.cur.flow = (Flow)this.cur.flow.cdr();
         this.action = NEXT;
      }
   }

   public void process(final Item.Washer.Display item) {
      // A fixed-height item advances if it fits above y0 and otherwise sends the thread to the
      // next area.
      if (this.cur.y - item.thickness >= this.cur.y0) {
         this.cur.flow = (Flow)this.cur.flow.cdr();
         this.cur.y -= item.thickness;
         this.TAME();
      }
      else {
         this.waitForPath();
      }
   }

   public void process(final Item.Space.Display item) {
      item.dimensions(this.cur.width);
      // Spaces with zero optimum and precedence 0 are dropped, as are spaces at a container edge
      // that are not retained.
      if ((!Util.ne0(item.optimum) && item.precedence == 0) || (!item.retain && this.cur.container_edge)) {
         this.cur.flow = (Flow)this.cur.flow.cdr();
         this.action = NEXT;
      }
      else {
         DebugLogger.logger().debug("MTF.Space", "adding " + item);
         // The accumulator returns what is left to add. y drops by that, clamped at y0, as long as
         // y is not already below y0. Example: y 105, y0 100 and 12 left give y 100.
         final Item.Space left = this.cur.daccu.merge(item);
         DebugLogger.logger().debug("MTF.Space", "left to add " + left);
         if (this.cur.y >= this.cur.y0) {
            this.cur.y -= left.optimum;
            if (this.cur.y < this.cur.y0) {
               this.cur.y = this.cur.y0;
            }
            this.cur.flow = (Flow)this.cur.flow.cdr();
            this.TAME();
         }
         else {
            this.waitForPath();
         }
      }
   }

   public void process(final Item.Exception item) {
      this.action = RETURN;
      this.retcode = EXCEPTION;
   }

   /**
    * Starts a new thread from a duplicate of the current one at the fork target; the current
    * thread continues after the fork.
    */
   public void process(final Item.Fork item) {
      this.cur.flow = (Flow)this.cur.flow.cdr();
      this.ptr.add(this.cur.dup(item.adr));
      this.action = NEXT;
   }

   public void process(final Item.Jump item) {
      this.cur.flow = item.adr;
      this.action = NEXT;
   }

   public void process(final Item.Label item) {
      this.cur.flow = (Flow)this.cur.flow.cdr();
      this.action = NEXT;
   }

   /**
    * Two threads meet at the same id. The first to arrive registers and waits with code 1. The
    * second releases it, and both move past their sync items. A hard sync also gives both the
    * larger empty code, clears both container edges when they differ, and puts both at the lower
    * y. Either way the action becomes SWITCH.
    */
   public void process(final Item.Sync item) {
      if (this.ptr.syn.containsKey(item.id)) {
         DebugLogger.logger().debug("MTF.MT", "synced with " + item.id);
         this.cur.flow = (Flow)this.cur.flow.cdr();
         final TD other = (TD)this.ptr.syn.get(item.id);
         this.ptr.syn.remove(item.id);
         other.waiting = 0;
         other.flow = (Flow)other.flow.cdr();
         if (!(item instanceof Item.Softsync)) {
            if (other.empty > this.cur.empty) {
               this.cur.empty = other.empty;
            }
            else if (this.cur.empty > other.empty) {
               other.empty = this.cur.empty;
            }
            if (this.cur.container_edge != other.container_edge) {
               other.container_edge = false;
               this.cur.container_edge = false;
            }
            if (other.y < this.cur.y) {
               this.cur.y = other.y;
            }
            else {
               other.y = this.cur.y;
            }
         }
      }
      else {
         DebugLogger.logger().debug("MTF.MT", "waiting for " + item.id);
         this.ptr.syn.put(item.id, this.cur);
         this.cur.waiting = 1;
      }
      this.action = SWITCH;
   }

   public void process(final Item.Softsync item) {
      this.process((Item.Sync)item);
   }

   /**
    * Records a break point, or queues pending footnotes instead, and raises the empty code to at
    * least 2.
    */
   public void process(final Item.Empty item) {
      if (!this.ptr.empties()) {
         if (this.footnotes_pending) {
            this.cur.flow.cons(Item.footnotesPending);
            this.footnotes_pending = false;
            this.action = NEXT;
            return;
         }
         this.sast = new SavedState();
      }
      if (this.cur.empty < 2) {
         this.cur.empty = 2;
      }
      this.cur.flow = (Flow)this.cur.flow.cdr();
      this.action = NEXT;
   }

   public void process(final Item.Filled item) {
      this.cur.flow = (Flow)this.cur.flow.cdr();
      // Filled content is stepped over while the empty code is 1. Otherwise it is appended to the
      // stream and the thread is marked filled.
      if (this.cur.empty == 1) {
         this.action = NEXT;
      }
      else {
         this.cur.empty = 0;
         this.cur.filled = true;
         this.cur.container_edge = false;
         this.strm.append(item);
         if (((Item)this.cur.flow.car()).ss()) {
            this.action = NEXT;
         }
         else {
            if (!this.ptr.empties()) {
               if (this.footnotes_pending) {
                  this.cur.flow.cons(Item.footnotesPending);
                  this.footnotes_pending = false;
                  this.action = NEXT;
                  return;
               }
               this.sast = new SavedState();
            }
            this.TAME();
         }
      }
   }

   /**
    * Retires the current thread. Its open boxes are closed from cur.b outward, with y moved by
    * after indents as in bpbOuts. Y is lowered, and the thread is removed; with no threads left
    * fmt returns END_OF_FLOW.
    */
   public void process(final Item.Eofl item) {
      // With a single thread, pending footnotes get a marker in front of the end of flow, so they
      // are placed first.
      if (this.ptr.tab.length() == 1 && this.footnotes_pending) {
         this.cur.flow.cons(Item.footnotesPending);
         this.footnotes_pending = false;
         this.action = NEXT;
         return;
      }
      if (!this.cur.bstack.isEmpty()) {
         Enumeration e = this.cur.bstack.elements();
         Item.Block b = this.cur.b;
         while (true) {
            this.closeBpb(this.cur.y, b);
            this.cur.y -= b.after_indent;
            final boolean draw = b.bpb.draw;
            b = (Item.Block)e.nextElement();
            if (!e.hasMoreElements()) {
               break;
            }
            if (!(b instanceof Item.Frame)) {
               this.cur.y += b.after_indent;
            }
            if (draw) {
               b.bpb.draw = true;
            }
         }
      }
      if (this.cur.y < this.Y) {
         this.Y = this.cur.y;
      }
      this.ptr.del();
      if (this.ptr.tab.isEmpty()) {
         this.action = RETURN;
         this.retcode = END_OF_FLOW;
      }
      else {
         this.cur = (TD)this.ptr.tab.car();
         this.action = SWITCH;
      }
   }

   /**
    * A column-span boundary makes fmt return BEG_OF_WIDE or END_OF_WIDE; it needs exactly one
    * thread and a block stack depth of one. A deeper boundary is reported through session.error
    * and skipped, while several threads throw.
    */
   private void handleWide(final Item item) {
      try {
         if (this.ptr.tab.length() != 1) {
            throw new InternalException("more than one thread on a column span boundary");
         }
         if (this.cur.bstack.length() != 1) {
            throw new NotATopLevelWide(this, "span='all' may only be specified on a child of fo:flow");
         }
         if (this.cur.y < this.Y) {
            this.Y = this.cur.y;
         }
         this.action = RETURN;
         this.retcode = (short)((item instanceof Item.Wide) ? BEG_OF_WIDE : END_OF_WIDE);
      }
      catch (NotATopLevelWide e) {
         this.session.error(e.getMessage());
         this.cur.flow = (Flow)this.cur.flow.cdr();
         this.action = NEXT;
      }
   }

   public void process(final Item.Wide item) {
      this.handleWide(item);
   }

   public void process(final Item.Endw item) {
      this.handleWide(item);
   }

   public void process(final Item.FootnotesAppended item) {
      this.cur.flow = (Flow)this.cur.flow.cdr();
      if (((Item)this.cur.flow.car()).ss()) {
         this.action = NEXT;
      }
      else {
         if (!this.ptr.empties()) {
            this.sast = new SavedState();
         }
         this.TAME();
      }
   }

   /**
    * Lowers the boxes of the listed blocks so their bottoms, less margin_after, reach the current
    * y. Example: y 300, margin_after 10 and r[1] 350 give r[1] 310.
    */
   public void process(final Item.Level item) {
      for (Enumeration e = item.bnos.elements(); e.hasMoreElements(); ) {
         final Integer bno = (Integer)e.nextElement();
         if (this.breg.containsKey(bno)) {
            final BPB.Block bpb = (BPB.Block)this.breg.get(bno);
            if (this.cur.y < bpb.r[1] - bpb.margin_after) {
               bpb.r[1] = this.cur.y + bpb.margin_after;
            }
         }
      }
      this.cur.container_edge = false;
      this.cur.flow = (Flow)this.cur.flow.cdr();
      this.action = NEXT;
   }

   public void process(final Item.Bookmark item) {
   }

   /**
    * Thrown and caught within handleWide to report a span boundary below the top level.
    */
   private static class NotATopLevelWide extends Exception
   {
      private final MTF owner;

      NotATopLevelWide(final MTF owner, final String message) {
         super(message);
         this.owner = owner;
      }
   }

   /**
    * Also saves a frame box's y0s, y0e and float edges.
    */
   private static final class SavedFrameBpb extends SavedBpb
   {
      final int y0s;
      final int y0e;
      final Edge start_edge;
      final Edge end_edge;

      SavedFrameBpb(final Integer bno, final BPB.Frame fbpb) {
         super(bno, fbpb);
         this.y0s = fbpb.y0s;
         this.y0e = fbpb.y0e;
         this.start_edge = fbpb.start_edge;
         this.end_edge = fbpb.end_edge;
      }

      /**
       * Writes the saved frame values back, on top of the fields the base class restores.
       */
      BPB.Block BPB() {
         final BPB.Frame fbpb = (BPB.Frame)super.BPB();
         fbpb.y0s = this.y0s;
         fbpb.y0e = this.y0e;
         fbpb.start_edge = this.start_edge;
         fbpb.end_edge = this.end_edge;
         return fbpb;
      }
   }

   // snapshot of the mutable geometry of a block's border/padding box
   private static class SavedBpb
   {
      final Integer bno;
      final BPB.Block bpb;
      final int r_1;
      final int r1;
      final boolean draw;

      SavedBpb(final Integer bno, final BPB.Block bpb) {
         this.bno = bno;
         this.bpb = bpb;
         this.r_1 = bpb.r[1];
         this.r1 = bpb.r1;
         this.draw = bpb.draw;
      }

      /**
       * Writes the saved bottom, r1 and draw flag back into the same box object and returns it;
       * its other fields keep their current values.
       */
      BPB.Block BPB() {
         this.bpb.r[1] = this.r_1;
         this.bpb.r1 = this.r1;
         this.bpb.draw = this.draw;
         return this.bpb;
      }
   }

   // formatter state to roll back to when content has to move to the next area
   final class SavedState
   {
      private final List.Mark strmmark;
      private final Path path;
      private final Path fnpath;
      private final Ptr ptr;
      private final List topfloats;
      private final List footnotes;
      private final List bodynotes;
      private final List strmtab;
      private final Markers markers;
      private final int[] area;
      private final int minY;
      private final Edge start_edge;
      private final Edge end_edge;
      private final SavedBpb[] dbreg;
      private final BkMaker.ChangeBarsState cbs;

      /**
       * Copies the path, the footnote path, the thread table through ptr.ln(), the float and note
       * lists, the page stream table, the markers and the change-bar state, marks the output
       * stream, and records the changeable state of each registered box. An area must be open,
       * since area and breg are read.
       */
      @SneakyThrows
      SavedState() {
         this.cbs = MTF.this.bkm.saveChangeBarsState();
         this.strmmark = MTF.this.strm.mark();
         this.path = (Path)MTF.this.path.clone();
         this.fnpath = (Path)MTF.this.fnpath.clone();
         this.ptr = MTF.this.ptr.ln();
         this.topfloats = (List)MTF.this.bkm.topfloats.clone();
         this.footnotes = (List)MTF.this.bkm.footnotes.clone();
         this.bodynotes = (List)MTF.this.bkm.bodynotes.clone();
         this.strmtab = (List)MTF.this.bkm.page.strmtab.clone();
         this.markers = (MTF.this.bkm.page.markers.isEmpty() ? new Markers() : ((Markers)MTF.this.bkm.page.markers.clone()));
         this.area = MTF.this.area.clone();
         this.minY = MTF.this.Y;
         this.start_edge = MTF.this.start_edge;
         this.end_edge = MTF.this.end_edge;
         this.dbreg = new SavedBpb[MTF.this.breg.size()];
         int i = 0;
         Enumeration e = MTF.this.breg.elements();
         while (e.hasMoreElements()) {
            final BPB.Block bpb = (BPB.Block)e.nextElement();
            if (bpb instanceof BPB.Frame) {
               this.dbreg[i++] = new SavedFrameBpb(bpb.bno, (BPB.Frame)bpb);
            }
            else {
               this.dbreg[i++] = new SavedBpb(bpb.bno, bpb);
            }
         }
         DebugLogger.logger().debug("MTF.MT", "saving state " + this.toString() + ", " + MTF.this.ptr.tab.length() + " threads at " + MTF.this.cur.y);
      }

      /**
       * Puts everything back. The stream is cut at the mark, the lists are refilled in place, breg
       * is rebuilt from the saved boxes, footnotes_pending is cleared, the head thread becomes
       * current and any pending phrase is dropped.
       */
      void restore() {
         DebugLogger.logger().debug("MTF.MT", "restoring state " + this.toString());
         MTF.this.strm.cut(this.strmmark);
         MTF.this.path.clear().append(this.path);
         MTF.this.fnpath.clear().append(this.fnpath);
         MTF.this.ptr.restore(this.ptr);
         MTF.this.bkm.topfloats.clear().append(this.topfloats);
         MTF.this.bkm.footnotes.clear().append(this.footnotes);
         MTF.this.bkm.bodynotes.clear().append(this.bodynotes);
         MTF.this.bkm.restoreChangeBarsState(this.cbs);
         MTF.this.footnotes_pending = false;
         MTF.this.bkm.page.strmtab.clear().append(this.strmtab);
         MTF.this.bkm.page.markers.clear();
         Enumeration e = this.markers.keys();
         while (e.hasMoreElements()) {
            final Object key = e.nextElement();
            MTF.this.bkm.page.markers.put(key, this.markers.get(key));
         }
         MTF.this.area = this.area;
         MTF.this.Y = this.minY;
         MTF.this.start_edge = this.start_edge;
         MTF.this.end_edge = this.end_edge;
         MTF.this.breg = new Hashtable();
         for (int i = 0; i != this.dbreg.length; ++i) {
            final SavedBpb dbpb = this.dbreg[i];
            MTF.this.breg.put(dbpb.bno, dbpb.BPB());
         }
         MTF.this.cur = (TD)MTF.this.ptr.tab.car();
         MTF.this.phrase = null;
      }
   }
}
