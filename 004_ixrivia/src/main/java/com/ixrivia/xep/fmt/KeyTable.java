/*
 * Collects index key start and end markers by key attribute and id, then builds the sorted page
 * ranges for one key. put fills the start or end half of a Range that is created on demand in a
 * two-level table. get completes unbalanced ranges and sorts them by the start page number. It
 * then joins ranges that overlap, and also ranges on adjacent pages when merge is set.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.Enumeration;

class KeyTable {

  private final Session session;
  /**
   * These guards, with page numbers Integer.MIN_VALUE and Integer.MAX_VALUE, sit at the bottom of
   * the two sort stacks in get, so the page comparisons stop without checks for an empty stack.
   */
  private final Range aguard = new Range();
  private final Range bguard = new Range();

  public KeyTable(Session session) {
    this.session = session;
    aguard.key = new Item.Key(AttList.empty, session);
    aguard.key.page = new BkMaker.Page(Integer.MIN_VALUE);
    bguard.key = new Item.Key(AttList.empty, session);
    bguard.key.page = new BkMaker.Page(Integer.MAX_VALUE);
  }
  private Hashtable tab = new Hashtable();

  static class Range implements Cloneable {
    Item.Key key = null;
    Item.Endk endk = null;
    public Range copy() {
      try {
        return (Range) super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalException(e.getMessage());
      }
    }

  }

  private Range getRange(Attr key, Attr id) {
    Hashtable rangetab = (Hashtable) tab.get(key);
    if (rangetab == null)
      tab.put(key, rangetab = new Hashtable());
    Range range = (Range) rangetab.get(id);
    if (range == null)
      rangetab.put(id, range = new Range());
    return range;
  }

  void put(Item.Key key) {
    getRange(key.get(Attn.$key), key.id).key = key;
  }

  void put(Item.Endk endk) {
    getRange(endk.get(Attn.$key), endk.id).endk = endk;
  }

  List get(Attr id, boolean merge) {
    List rangelist = new List();
    Hashtable rangetab = (Hashtable) tab.get(id);
    boolean info;
    if ((info = DebugLogger.logger().isDebugged("KeyTable"))) {
      DebugLogger.logger().message("Entering state: keytable-get");
      DebugLogger.logger().message("{!id " + id.word() + "}");
    }
    if (rangetab != null) {
      if (info)
        DebugLogger.logger().message("Entering state: sort");
      List a = new List(), b = new List();
      Range ahead = aguard, bhead = bguard;
      a.cons(ahead);
      b.cons(bhead);
      for (Enumeration e = rangetab.elements(); e.hasMoreElements();) {
        Range range = (Range) e.nextElement();
        // A missing half is copied from the other marker into the table's own Range, so a later
        // get for the same key does not warn again.
        if (range.endk == null) {
          range.endk = new Item.Endk(range.key.a, range.key.id);
          range.endk.page = range.key.page;
          range.endk.x = range.key.x;
          range.endk.y = range.key.y;
          session.warning(
              "unbalanced start key '" + id + "' " +
              "on page " + range.key.page.id);
        } else if (range.key == null) {
          range.key = new Item.Key(range.endk.a, session);
          range.key.id = range.endk.id;
          range.key.page = range.endk.page;
          range.key.x = range.endk.x;
          range.key.y = range.endk.y;
          session.warning(
              "unbalanced end key '" + id + "' " +
              "on page " + range.key.page.id);
        }
        // This is an insertion sort around a movable cursor. Stack a holds smaller page numbers
        // with the largest on top, and stack b holds larger ones with the smallest on top. Heads
        // move across until the range fits, and then the range goes onto b; an equal page number
        // also stops the moving.
        while (true)
          if (range.key.page.no > bhead.key.page.no) {
            ahead = bhead; b = b.cdr(); bhead = (Range) b.car(); a.cons(ahead);
          } else if (range.key.page.no < ahead.key.page.no) {
            bhead = ahead; a = a.cdr(); ahead = (Range) a.car(); b.cons(bhead);
          } else
            break;
        bhead = range;
        b.cons(bhead);
      }
      // Everything in a except its guard moves onto b, which leaves b ascending from the top with
      // bguard at the bottom.
      while (true) {
        Range range = (Range) a.car();
        if ((a = a.cdr()).isEmpty())
          break;
        b.cons(range);
      }
      a = null;
      if (info)
        DebugLogger.logger().message("Leaving state: sort");
      if (info)
        DebugLogger.logger().message("Entering state: merge");
      if (b.length() != 1) {
        // Ranges are copied so that extending endk leaves the stored ones alone. Example: pages
        // 3-4, 5-5 and 8-9 give 3-5 and 8-9 with merge, since 5 <= 4+1, and stay as three ranges
        // without it.
        Range range = ((Range) b.car()).copy();
        b = b.cdr();
        rangelist.snoc(range);
        while (b.length() != 1) {
          Range a2 = ((Range) b.car()).copy();
          b = b.cdr();
          if (a2.key.page.no > range.endk.page.no + (merge ? 1 : 0))
            rangelist.snoc(range = a2);
          else if (a2.endk.page.no > range.endk.page.no)
            range.endk = a2.endk;
        }
      }
      if (info)
        DebugLogger.logger().message("Leaving state: merge");
    } else
      session.error("no entries for index key '" + id + "'");
    if (info)
      DebugLogger.logger().message("Leaving state: keytable-get");
    return rangelist;
  }

}
