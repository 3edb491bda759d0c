package com.ixrivia.xep.fmt;

import com.ixrivia.util.Stack;
import com.ixrivia.xep.cmp.Flow;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;

/**
 * One formatting thread of a Ptr table: its position in a flow, the blocks and spans open there,
 * and its place in the current area.
 */
final class TD implements Cloneable {

    private final Session session;

    /** The current position; the item to format next is flow.car(). */
    Flow flow;

    /** The innermost open block and span; the outer ones are on bstack and sstack. */
    Item.Block b;
    Item.Span s;
    Stack bstack = new Stack(), sstack = new Stack(), frstack = new Stack();

    /** Line start, current y (moving down), lowest y, line width, lines set in the area. */
    int x, y, y0, width, lineno;

    /**
     * 0: a break is allowed here; 1: kept (Keep); 2: nothing breakable since the last savepoint;
     * 3: new area, not filled; 4: new column.
     */
    short empty = 0;

    /**
     * 0: ready; 1: waits for its sync partner; 2: for the next path area; 3: for the next column;
     * 4: for the next page; 5: for an odd page; 6: for an even page.
     */
    short waiting = 0;

    boolean filled = false, container_edge = false;

    /** Display space accumulated since the last item that breaks it. */
    Item.Space.Display daccu = new Item.Space.Display();

    /** Float intrusions on the start and end sides. */
    Edge start_edge = Edge.empty, end_edge = Edge.empty;

    /** The keep group the thread is in. */
    Group group = Group.nogroup;

    /** The thread number: copies made by ln() keep it, forks made by dup() get a new one. */
    int tno;

    /**
     * A thread at the start of flow. A root block stays at the bottom of bstack; the block of the
     * flow itself, the one open at its top level, is b. Its box is not drawn until the area gives
     * it one; a Ptr built on a context TD replaces it with the context's box. The root span is s.
     */
    TD(Flow flow, Session session) {
        this.session = session;
        this.flow = flow;
        bstack.push(new Item.Block(AttList.empty, session));
        b = new Item.Block(AttList.empty, session);
        b.bpb = new BPB.Block(b, new int[4], session);
        b.bpb.draw = false;
        s = new Item.Span(AttList.empty, session);
        tno = session.nextno();
    }

    /**
     * A copy for look-ahead and savepoints. It shares the flow, the blocks and the spans, but has
     * stacks and a display space accumulator of its own.
     */
    TD ln() {
        try {
            TD td = (TD)super.clone();
            td.bstack = (Stack)bstack.clone();
            td.sstack = (Stack)sstack.clone();
            td.frstack = (Stack)frstack.clone();
            td.daccu = (Item.Space.Display)daccu.clone();
            return td;
        } catch (CloneNotSupportedException e) {
            // Not reached, as the class implements Cloneable.
            return null;
        }
    }

    /**
     * A new thread forked at adr, for a table or list cell. It starts in the block context and
     * the place of this one, ready to run.
     */
    TD dup(Flow adr) {
        TD td = ln();
        td.tno = session.nextno();
        td.waiting = 0;
        td.flow = adr;
        return td;
    }

    public String toString() {
        return "TD" + tno;
    }
}
