/*
 * Keeps a list of rectangles as int arrays, entries 0 and 2 bounding one axis and 1 and 3 the
 * other. add stores copies and merges abutting rectangles; apply cuts rectangles at another
 * rectangle's edges and rebuilds the list as a difference or an intersection, which covers uses to
 * test containment.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.util.Applicator;
import com.ixrivia.util.List;
import com.ixrivia.xep.lib.InternalException;

import java.util.Enumeration;

/** A Path is used as a structure to implement two-dimensional order,
 * e.g. in floating boxes.  A Path consists of a list of rectangular
 * spans and gaps, nominally rectangular parts of the page where
 * something is, or isn't.  These rectangles are represented as
 * arrays of integer coordinates */

final class Path extends List {

	public static final short SUB = 0;
	public static final short MUL = 1;

	Path() {
	}

	Path(int[] r) {
		add(r);
	}

	Path(int[][] ra) {
		for (int i = 0; i != ra.length; i++)
			add(ra[i]);
	}

	/**
	 * Merging needs equal entries 0 and 2 and the new rectangle's entry 3 equal to the last one's
	 * entry 1: last [0,10,5,20] plus [0,4,5,10] becomes [0,4,5,20].
	 */
	Path add(int[] r) {
		if (isPair()) {
			int[] rl = (int[])last();
			if (rl[0] == r[0] &&
				rl[2] == r[2] &&
				rl[1] == r[3])
				rl[1] = r[1];
			else
				snoc(r.clone());
		} else
			snoc(r.clone());
		return this;
	}

	Path add(Path p) {
		for (Enumeration e = p.elements(); e.hasMoreElements(); )
			add ((int[])e.nextElement());
		return this;
	}

	public Object clone() {
		Path p = new Path();
		for (Enumeration e = elements(); e.hasMoreElements(); )
			p.snoc(((int[])e.nextElement()).clone());
		return p;
	}

	public String toString() {
		return map(new List(), 
				   new Applicator() {
					   public Object f(Object o) {
						   int[] r = (int[])o;
						   String s = "[";
						   for (int i = 0; ; ) {
							   s += r[i];
							   if (++i == r.length)
								   break;
							   s += " ";
						   }
						   return s + "]";
					   }
				   }).toString();
	}


	Path flipX() {
		Path p = new Path();
		for (Enumeration e = elements(); e.hasMoreElements(); ) {
			int[] r = (int[])e.nextElement();
			r = r.clone();
			int y = r[1];
			// Negating and swapping entries 1 and 3 keeps entry 1 the smaller one: [0,2,5,8]
			// becomes [0,-8,5,-2].
			r[1] = - r[3];
			r[3] = - y;
			p.cons(r);
		}
		return p;
	}

	boolean covers(Path p) {
		// Works on a clone so the caller's path is not changed by the subtraction.
		p = (Path)p.clone();
		for (Enumeration e = elements(); e.hasMoreElements(); )
			p. apply (SUB, (int[])e.nextElement());
		return !p.isPair();
	}

	Path apply(short op, int[] r) {
		Path split = new Path();
		for (Enumeration e = elements(); e.hasMoreElements(); ) {
			int[] ri = (int[])e.nextElement();
			// Cutting at r[3] and then at r[1] leaves each rectangle either inside r's band of
			// entries 1 to 3 or wholly outside it.
			if (ri[1] < r[3] && r[3] < ri[3]) {
				int[] rit = ri.clone();
				int[] rib = ri.clone();
				rit[1] = r[3];
				rib[3] = r[3];
				split.snoc(rit).snoc(rib);
			} else
				split.snoc(ri);
		}
		Path prev = split;
		split = new Path();
		for (Enumeration e = prev.elements(); e.hasMoreElements(); ) {
			int[] ri = (int[])e.nextElement();
			if (ri[1] < r[1] && r[1] < ri[3]) {
				int[] rit = ri.clone();
				int[] rib = ri.clone();
				rit[1] = r[1];
				rib[3] = r[1];
				split.snoc(rit).snoc(rib);
			} else
				split.snoc(ri);
		}
		clear();
		switch (op) {
		case SUB:
			for (Enumeration e = split.elements(); e.hasMoreElements(); ) {
				int[] ri = (int[])e.nextElement();
				// Inside the band the parts left and right of r are kept and the overlapped
				// rectangle dropped: [0,0,10,10] minus [3,0,6,10] gives [0,0,3,10] and
				// [6,0,10,10].
				if (r[1] < ri[3] && ri[3] <= r[3]) {
					if (ri[0] < r[0] && r[0] < ri[2]) {
						int[] ril = ri.clone();
						ril[2] = r[0];
						add(ril);
					}
					if (ri[0] < r[2] && r[2] < ri[2]) {
						int[] rir = ri.clone();
						rir[0] = r[2];
						add(rir);
					}
					if (ri[0] < r[2] && r[0] < ri[2])
						continue;
					add(ri);
				} else
					snoc(ri);
			}
			break;
		case MUL:
			for (Enumeration e = split.elements(); e.hasMoreElements(); ) {
				int[] ri = (int[])e.nextElement();
				// Only rectangles in the band survive, clipped to r's entries 0 and 2: [0,0,10,10]
				// with [3,0,6,10] gives [3,0,6,10].
				if (r[1] < ri[3] && ri[3] <= r[3]) {
					if (ri[0] < r[0] && r[0] < ri[2]) {
						int[] ric = ri.clone();
						ric[0] = r[0];
						if (r[2] < ri[2])
							ric[2] = r[2];
						add(ric);
						continue;
					}
					if (ri[0] < r[2] && r[2] < ri[2]) {
						int[] ric = ri.clone();
						ric[2] = r[2];
						snoc(ric);
					}
					if (r[0] <= ri[0] && ri[2] <= r[2])
						add(ri);
				}
			}
			break;
		default:
			throw new InternalException("illegal operation on path: " + op);
		}
		return this;
	}

}
