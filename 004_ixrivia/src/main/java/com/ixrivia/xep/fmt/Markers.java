/*
 * Keeps one Marker per Attr key and spreads each table of Attr-to-Flow definitions into the
 * matching slot of its marker: Starting and Ending follow the marker's own slot rules, First
 * writes slot 0 and Last slot 5. Markers are created on first use, and Reconcile finishes every
 * stored marker.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.cmp.Flow;
import com.ixrivia.xep.pre.Attr;

import java.util.Enumeration;

/** This class encapsulates a hashtable for markers, along with
operations to record marker flows by position.
 */

class Markers extends Hashtable {

	/**
	 * Each value is replaced by its own Marker clone so slot writes on the copy do not reach this
	 * table's markers.
	 */
	public Object clone() {
		Markers other = (Markers)super.clone();
		for(Enumeration e = other.keys(); e.hasMoreElements(); ) {
			Object key = e.nextElement();
			other.put(key, ((Marker) other.get(key)).clone());
		}
		return other;
	}

	/**
	 * Whether a flow is stored depends on the marker's previous writes; a null return from
	 * putStarting is ignored here.
	 */
	void Starting(Hashtable markerdefs) {
		for(Enumeration e = markerdefs.keys(); e.hasMoreElements(); ) {
			Attr key = (Attr)e.nextElement();
			Flow flow = (Flow)markerdefs.get(key);
			Marker marker = (Marker)this.get(key);
			if (marker == null)
				this.put(key, marker = new Marker());
			marker.putStarting(flow);
		}
	}

	void Ending(Hashtable markerdefs) {
		for(Enumeration e = markerdefs.keys(); e.hasMoreElements(); ) {
			Attr key = (Attr)e.nextElement();
			Flow flow = (Flow)markerdefs.get(key);
			Marker marker = (Marker)this.get(key);
			if (marker == null)
				this.put(key, marker = new Marker());
			marker.putEnding(flow);
		}
	}

	void First(Hashtable markerdefs) {
		for(Enumeration e = markerdefs.keys(); e.hasMoreElements(); ) {
			Attr key = (Attr)e.nextElement();
			Flow flow = (Flow)markerdefs.get(key);
			Marker marker = (Marker)this.get(key);
			if (marker == null)
				this.put(key, marker = new Marker());
			marker.put(0, flow);
		}
	}

	void Last(Hashtable markerdefs) {
		for(Enumeration e = markerdefs.keys(); e.hasMoreElements(); ) {
			Attr key = (Attr)e.nextElement();
			Flow flow = (Flow)markerdefs.get(key);
			Marker marker = (Marker)this.get(key);
			if (marker == null)
				this.put(key, marker = new Marker());
			marker.put(5, flow);
		}
	}

	void Reconcile() {
		for (Enumeration e = elements(); e.hasMoreElements(); )
			((Marker)e.nextElement()).reconcile();
	}

}
