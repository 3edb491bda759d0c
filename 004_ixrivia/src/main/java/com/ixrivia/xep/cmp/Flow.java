/*
 * A Flow is a linked list of Items that ld prepares for use. terminate reorders keeps and ends the
 * flow with an Eofl. buildJumpTable walks the flow and every flow nested in exceptions, block and
 * span markers and table headers and footers, and each Jump or Fork id is then resolved to the
 * flow following its label. All nested flows share one label table, so a jump may reach a label in
 * another nested flow, and an unknown id is reported through the session.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.lib.Session;

import java.util.Enumeration;

public class Flow extends List {
    public void ld(Session session) {
	terminate();
	Hashtable labels = new Hashtable();
	List jumps = new List();
	buildJumpTable(labels, jumps);
	for (Enumeration e = jumps.elements(); e.hasMoreElements(); ) {
	    Item.Fctl item = (Item.Fctl) e.nextElement();
	    // An unresolved item keeps its previous adr.
	    if (labels.containsKey(item.id))
		item.adr = (Flow)labels.get(item.id);
	    else
		session.error("undefined label "+item.id);
	}
    }

    /**
     * Replaces the last item. A terminated flow that is spliced into another thus ends in a Jump
     * back instead of its Eofl.
     */
    public void setLast(Item item) {
	Flow cell = this;
	while (cell.cdr().isPair())
	    cell = (Flow) cell.cdr();
	cell.setCar(item);
    }

    private void buildJumpTable(Hashtable labels, List jumps) {
	for (Flow cur = this; !cur.isEmpty(); ) {
	    Item item = (Item) cur.car();
	    if (item instanceof Item.Exception) {
		if (((Item.Exception)item).flow != null) {
		    ((Item.Exception)item).flow.terminate();
		    ((Item.Exception)item).flow.buildJumpTable(labels, jumps);
		}
	    } else if (item instanceof Item.Block) {
		if (((Item.Block)item).markers != null) {
		    for (Enumeration e = ((Item.Block)item).markers.elements(); e.hasMoreElements(); ) {
			Flow flow = (Flow) e.nextElement();
			flow.terminate();
			flow.buildJumpTable(labels, jumps);
		    }			
		}
		if (item instanceof Item.Table) {
		    ((Item.Table)item).header.terminate();
		    ((Item.Table)item).header.buildJumpTable(labels, jumps);
		    ((Item.Table)item).footer.terminate();
		    ((Item.Table)item).footer.buildJumpTable(labels, jumps);
		}
	    } else  if (item instanceof Item.Span) {
		if (((Item.Span)item).markers != null) {
		    for (Enumeration e = ((Item.Span)item).markers.elements(); e.hasMoreElements(); ) {
			Flow flow = (Flow) e.nextElement();
			flow.terminate();
			flow.buildJumpTable(labels, jumps);
		    }			
		}
	    }
	    cur = (Flow) cur.cdr();
	    // a label points to the flow following it
	    if (item instanceof Item.Label) {
		// The stored value is cur, already advanced past the label.
		labels.put(((Item.Label)item).id, cur);
	    } else if ((item instanceof Item.Jump || item instanceof Item.Fork) && ((Item.Fctl)item).id != null) {
		jumps.cons(item);
	    }
	}
    }

    private void terminate() {
	keepUp();
	// An Eofl is appended only when missing, so terminating the same flow twice adds no second
	// one.
	if (isEmpty() || !(last() instanceof Item.Eofl))
	    append(Item.eofl);
    }

    /**
     * Trace: Text, A, B, Keep becomes Text, Keep, A, B when that Text counts as inline (its nwsp
     * differs from its chars length). A is held as the first item after inline content, and on
     * reaching the Keep each cell from A's on shifts one place later.
     */
    private void keepUp() {
	Item held = null;
	Flow tail = null;
	boolean afterInline = false;
	for (Flow flow = this; !flow.isEmpty(); flow = (Flow) flow.cdr()) {
	    Item item = (Item) flow.car();
	    if (held != null && item instanceof Item.Keep) {
		// A Keep directly after inline content is left where it is.
		if (!afterInline) {
		    // move the keep in front of the held item, shifting the items in between
		    tail.setCar(item);
		    for (;;) {
			tail = (Flow) tail.cdr();
			Item temp = (Item) tail.car();
			tail.setCar(held);
			if (temp instanceof Item.Keep)
			    break;
			held = temp;
		    }
		}
		held = null;
		tail = null;
	    } else {
		if (item instanceof Item.Text && ((Item.Text)item).nwsp != ((Item.Text)item).chars.length 
		    || item instanceof Item.Ends) {
		    afterInline = true;
		    // continue skips the reset below, so the next item still sees afterInline set.
		    continue;
		}
		if (afterInline) {
		    held = item;
		    tail = flow;
		}
	    }
	    afterInline = false;
	}
    }
}
