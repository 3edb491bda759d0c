/*
 * Records, for one marker, flows in six fixed slots; lastset holds the slot written last, which
 * steers where putStarting and putEnding store, and reconcile later fills empty slots from
 * neighbours.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Flow;

class Marker implements Cloneable {

	Marker() {
		for (int i = 0; i != flows.length; i++)
			flows[i] = null;
		lastset = -1;
	}

	private Flow[] flows = new Flow[6];
	private int lastset;

	public Object clone() {
		try {
			Marker other = (Marker)super.clone();
			other.flows = new Flow[flows.length];
			System.arraycopy (flows, 0, other.flows, 0, flows.length);
			return other;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	final Flow put(int idx, Flow flow) {
		lastset = idx;
		flows[idx] = flow;
		return flow;
	}

	final Flow get(int idx) {
		return flows[idx];
	}

	/**
	 * Slot 3 is used only if some other slot was written since: putStarting(A) then putStarting(B)
	 * stores A in slot 1 and returns null for B.
	 */
	final Flow putStarting(Flow flow) {
		if (flows[1] == null)
			return put(1, flow);
		else if (lastset != 1 && lastset != 3)
			return put(3, flow);
		else
			return null;
	}

	/**
	 * A repeated end overwrites slot 2 unless something else was written in between, in which case
	 * it goes to slot 4.
	 */
	final Flow putEnding(Flow flow) {
		if (flows[2] != null && lastset != 2)
			return put(4, flow);
		else
			return put(2, flow);
	}

	// fills unset slots from their neighbours: flows[0] <--> flows[1],
	// flows[4] <-- flows[2], flows[5] <--> flows[4], flows[3] <-- flows[1]
	// and flows[2] <-- flows[4].

	final void reconcile() {
		if (flows[0] == null)
			flows[0] = flows[1];
		else if (flows[1] == null)
			flows[1] = flows[0];

		if (flows[4] == null)
			flows[4] = flows[2];

		if (flows[5] == null)
			flows[5] = flows[4];
		else if (flows[4] == null)
			flows[4] = flows[5];

		if (flows[3] == null)
			flows[3] = flows[1];
		if (flows[2] == null)
			flows[2] = flows[4];
	}

}
