package com.ixrivia.xep.fmt;

import com.ixrivia.util.Applicator;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.Stack;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.lib.DebugLogger;

import java.util.Enumeration;

/** Ptr objects are used by various page composition operators in MTF.
* They combine a strand of TD objects (in a list) with auxiliary data
* structures.
*/

final class Ptr {

	Ptr() {
		tab = new List();
		syn = new Hashtable();
		lb = null;
		atwide = false;
		wide = null;
		orig = null;
	}

	Ptr(TD td) {
		this();
		orig = td;
		add(td);
	}

	/**
	 * td takes context's bpb and clones of its span and of every span on its stack.
	 */
	Ptr(TD context, TD td) {
		this(td);
		td.b.bpb = context.b.bpb;
		td.s = (Item.Span)context.s.clone();
		td.sstack = 
			(Stack)context.sstack.map(new Stack(),
									   new Applicator() {
										   public Object f(Object x) {
											   return ((Item.Span)x).clone();
										   }
									   });
	}

	// "current table tail",
	// i.e. one past current position in that range
	List tab;

	// "synchro pointers", i.e. positions in two or more ctt's
	// which have the same stream
	Hashtable syn;

	// a disconnected linebuffer which holds leading part of s-edly
	// filled line (still in ttl)
	LineBuffer lb;

	// flag showing that subsequent positioning operations are in
	// steady down motion: fill the gap, then move down
	boolean atwide;
	Item.Wide wide;

	// original TD for ptr
	TD orig;

	void add(TD td) {
		tab.snoc(td);
	}

	TD del() {
		return (TD)tab.shift();
	}

	/**
	 * Rotates tab: the head moves to the tail.
	 */
	void nxt() {
		add(del());
	}

	/**
	 * Shares copy's list and table rather than copying them.
	 */
	void restore(Ptr copy) {
		syn = copy.syn;
		tab = copy.tab;
		lb = copy.lb;
		atwide = copy.atwide;
		wide = copy.wide;
		orig = copy.orig;
	}

	// clones tab leaving shells to be filled in later.
	// Clones the synchro pointers but only copies the
	// reference to the stream inside
	Ptr ln() {
		Ptr other = new Ptr();

		other.atwide = atwide;
		other.wide = wide;
		other.orig = orig;

		// Inverted table from each synchronized TD to its key, so that key can point at the TD's
		// shell in other.
		Hashtable nys = new Hashtable();
		for (Enumeration e = syn.keys(); e.hasMoreElements(); ) {
			Object v = e.nextElement();
			nys.put(syn.get(v), v);
		}

		for (Enumeration e = tab.elements(); e.hasMoreElements(); ) {
			TD td = (TD)e.nextElement();
			other.tab.append(td.ln());
			if (nys.containsKey(td))
				other.syn.put(nys.get(td), other.tab.last());
		}

		return other;
	}

	boolean empties() {
		for (Enumeration e = tab.elements(); e.hasMoreElements(); ) {
			TD td = (TD)e.nextElement();
			if (td.empty != 0 || td.group != Group.nogroup) {
				DebugLogger.logger().debug("MTF.MT",
										   "empty: " + td + ":" +
										   td.empty +
										   " group: " + td.group.bno);
				return true;
			}
		}
		return false;
	}

	void newPage() {
	}

	void newColumn(boolean container_edge) {
		for (Enumeration e = tab.elements(); e.hasMoreElements(); ) {
			TD cur = (TD)e.nextElement();
			cur.container_edge = container_edge;
			// Raises empty to 4 only for unfilled TDs; a higher value is kept.
			if (!cur.filled && cur.empty < 4)
				// for indicating new-column return value from some MTF places
				cur.empty = 4;
		}
	}

	/**
	 * False when the pointers start from different TDs; true when the lengths differ, no rotation
	 * of ptr0 matches tab's head tno, or a flow differs. Rotates ptr0.tab in place.
	 */
	boolean movedSince(Ptr ptr0) {
		if (orig != ptr0.orig)
			return false;
		if (tab.length() != ptr0.tab.length())
			return true;
		if (tab.length() == 0)
			return false;
		else {
			TD td0 = (TD)tab.car();
			TD td00 = (TD)ptr0.tab.car();

			// rotate ptr0 until it lines up with tab, then compare flows
			do 
				if (((TD)ptr0.tab.car()).tno == td0.tno) {
					Enumeration e = tab.elements();
					Enumeration e0 = ptr0.tab.elements();

					do if (! e.hasMoreElements())
						return false;
					while (((TD)e.nextElement()).flow == ((TD)e0.nextElement()).flow);

					return true;
				} else
					ptr0.nxt();
			while (ptr0.tab.car() != td00);

			return true;
		}
	}

}
