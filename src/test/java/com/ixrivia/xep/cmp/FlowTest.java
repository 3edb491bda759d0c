package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Parser;

import java.util.Enumeration;

import junit.framework.TestCase;

/**
 * Flow.ld: labels, keeps and the end of a compiled flow.
 */
public class FlowTest extends TestCase {

    protected void setUp() throws Exception {
        Parser.init();
    }

    /** A jump, also from inside an exception's flow, goes to the items after its label. */
    public void testJumpsResolveToTheirLabels() {
        Flow flow = new Flow();
        Item.Jump jump = new Item.Jump("end");
        Item.Footnote note = new Item.Footnote(AttList.empty);
        Item.Jump inner = new Item.Jump("end");
        note.flow.append(inner);
        flow.append(jump).append(note).append(new Item.Label("end")).append(Item.filled);
        flow.ld(null);
        assertSame(Item.filled, jump.adr.car());
        assertSame(jump.adr, inner.adr);
        assertTrue(flow.last() instanceof Item.Eofl);
        assertTrue(note.flow.last() instanceof Item.Eofl);
        // a flow spliced into another ends in a jump back instead
        Item.Jump back = new Item.Jump(flow);
        note.flow.setLast(back);
        assertSame(back, note.flow.last());
        assertEquals(2, note.flow.length());
    }

    /** A keep moves in front of the first item after the last inline run before it. */
    public void testKeepMovesUp() {
        Flow flow = new Flow();
        Item.Keep keep = new Item.Keep(AttList.empty);
        flow.append(Item.ends).append(Item.empty).append(Item.filled).append(keep);
        flow.ld(null);
        Enumeration e = flow.elements();
        assertSame(Item.ends, e.nextElement());
        assertSame(keep, e.nextElement());
        assertSame(Item.empty, e.nextElement());
        assertSame(Item.filled, e.nextElement());
    }
}
