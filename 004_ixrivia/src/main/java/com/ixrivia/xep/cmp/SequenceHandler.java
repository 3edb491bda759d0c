package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.NumStr;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.ElementHandler;

/**
 * A handler for the children of <code>page-sequence</code>: <code>flow</code>,
 * <code>static-content</code> and <code>title</code>.
 * Each flow is compiled by a FlowHandler of its own, and is attached to the sequence once its
 * labels are resolved.
 */
class SequenceHandler implements ElementHandler {

    private final Sequence seq;
    private final Session session;
    private ElementHandler subhandler = null;
    private Flow flow = null;
    private Attr flowname = null;
    /**
     * The number of elements open in the subhandler; the child of the sequence ends when it
     * drops back to 0.
     */
    private int depth = 0;

    /**
     * Selects the sequence's page master and builds its page number format. A master-reference
     * that names no master is a compiler error.
     */
    SequenceHandler(Sequence seq, Hashtable masters, Session session) throws CompilerException {
        this.seq = seq;
        this.session = session;
        Attr ref = seq.get(Attn.$master_reference);
        seq.master = (SM)masters.get(ref);
        if (seq.master == null)
            throw new CompilerException("No page master named '" + ref + "'");
        seq.numstr = new NumStr(
            seq.get(Attn.$format).word(),
            seq.get(Attn.$grouping_size).count(),
            seq.get(Attn.$grouping_separator).word()
        );
    }

    public void startElement (short id, AttList al) throws CompilerException {
        if (subhandler == null) {
            switch (id) {
            case 17:
            case 18:
                flow = new Flow();
                flowname = al.get(Attn.$flow_name);
                subhandler = new FlowHandler(flow, session);
                break;
            case 19:
                subhandler = new NullHandler();
                break;
            default:
                throw new CompilerException("Invalid element " + Elem.getName(id) + " in page-sequence");
            }
        }
        // The flow element itself goes to the FlowHandler too, which passes over it.
        depth++;
        subhandler.startElement(id, al);
    }

    public void endElement (short id) throws CompilerException {
        if (subhandler == null)
            throw new CompilerException("Invalid element " + Elem.getName(id) + " in page-sequence");
        subhandler.endElement(id);
        if (--depth != 0)
            return;
        if (flow != null) {
            flow.ld(session);
            if (id == 17) {
                seq.flow = flow;
                seq.flowname = flowname;
            } else
                seq.sctab.put(flowname, flow);
            flow = null;
        }
        subhandler = null;
    }
}
