/*
 * Dispatches the element events of a formatting-object root: at root level it switches on the
 * numeric element id, opening a named session state and installing a subhandler for masters,
 * sequences, declarations or outline, or storing root and meta-info data on fo directly. While a
 * subhandler is set, every start event and every end event other than the one closing the subtree
 * is forwarded to it. Closing a sequence appends it to fo.sequences, and closing the root resolves
 * auto force-page-count values across those sequences and warns about open change bars.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.List;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.ElementHandler;
import com.ixrivia.xep.pre.PI;
import com.ixrivia.xep.pre.PIHandler;

import java.util.Enumeration;

/**
 * A handler for the <code>root</code> element.
 * Handles <code>declarations</code>, <code>layout-master-set</code>,
 * <code>page-sequence</code>, <code>outline</code> and <code>meta-info</code>.
 */
public class RootHandler implements ElementHandler, PIHandler {

    public RootHandler(FO fo, Session session) {
        this.fo = fo;
        this.session = session;
    }

    private final Session session;
    private final FO fo;
    /**
     * Null at root level; set on entering id 4, 16, 2 or 104 and cleared when the same id ends,
     * which also closes the matching session state.
     */
    private ElementHandler subhandler = null;
    /**
     * The sequence being built; it is added to fo.sequences only when its element ends, so the
     * list stays in document order.
     */
    private Sequence seq;

    public void startElement (short id, AttList al) throws CompilerException {
        if (subhandler == null) {
            switch (id) {
            case 4:
                session.openState("masters");
                subhandler = new LMSHandler(fo.masters, session);
                break;
            case 16:
                session.openState("sequence");
                seq = new Sequence(al);
                subhandler = new SequenceHandler(seq, fo.masters, session);
                break;
            // Opens a state but installs no subhandler, so the id 105 children that follow are
            // handled here at root level.
            case 106:
                session.openState("meta-info");
                break;
            case 105:
                fo.metainfo.put(
                    al.get(Attn.$name).word(),
                    al.get(Attn.$value).word()
                );
                break;
            case 2:
                session.openState("declarations");
                subhandler = new NullHandler();
                break;
            case 104:
                session.openState("outline");
                subhandler = new OutlineHandler(fo.outline, session);
                break;
            // Each attribute is copied only when present, so fo keeps its previous value for
            // absent ones.
            case 1:
                if (al.containsKey(Attn.$initial_destination))
                    fo.initial_destination = al.get(Attn.$initial_destination);
                if (al.containsKey(Attn.$id))
                    fo.id = al.get(Attn.$id);
                if (al.containsKey(Attn.$language))
                    fo.language = al.get(Attn.$language);
                if (al.containsKey(Attn.$country))
                    fo.country = al.get(Attn.$country);
                break;
            default:
                throw new CompilerException("invalid element id: "+id);
            }
        } else {
            subhandler.startElement(id, al);
        }
    }

    public void endElement (short id) throws CompilerException {
        if (subhandler == null) {
            switch (id) {
            case 105:
                break;
            // Force-page-count is resolved first, then the root id is added to the ids of the last
            // sequence, then open change bars are reported.
            case 1:
                resolveForcePageCount();
                if (fo.id != null)
                    ((Sequence)fo.sequences.last()).lids.snoc(fo.id);
                reportUnclosedChangeBars();
                break;
            case 106:
                session.closeState("meta-info");
                break;
            default:
                throw new CompilerException("invalid element id: "+id);
            }
        } else {
            // Only ids 4, 16, 2 and 104 end the subtree; every other end event belongs to the
            // subhandler.
            switch (id) {
            case 4:
                subhandler = null;
                session.closeState("masters");
                break;
            case 16:
                fo.sequences.snoc(seq);
                if (seq.containsKey(Attn.$id))
                    seq.lids.snoc(seq.get(Attn.$id));
                seq = null;
                subhandler = null;
                session.closeState("sequence");
                break;
            case 2:
                subhandler = null;
                session.closeState("declarations");
                break;
            case 104:
                subhandler = null;
                session.closeState("outline");
                break;
            default:
                subhandler.endElement(id);
                break;
            }
        }
    }

    public void processingInstruction(String tgt, String data) throws CompilerException {
        // Inside a subtree whose handler is not a PIHandler, the instruction is dropped.
        if (subhandler == null) {
            fo.pilist.append(new PI(tgt, data));
        }
        else if (subhandler instanceof PIHandler) {
            ((PIHandler)subhandler).processingInstruction(tgt, data);
        }
    }

    /**
     * Resolves the <code>force-page-count</code>=<code>auto</code> attributes.
     */
    private void resolveForcePageCount() {
        if (fo.sequences.isEmpty())
            return;
        Sequence seq0 = (Sequence)fo.sequences.car();
        List seqs = fo.sequences.cdr();
        // Walks adjacent pairs (seq0, seq1); an auto value on seq0 is replaced using seq1's
        // initial-page-number, while non-auto sequences are skipped unchanged.
        while (true) {
            if (seq0.get(Attn.$force_page_count) == Attr.auto) {
                // The last sequence has no successor, so auto there becomes no-force.
                if (seqs.isEmpty()) {
                    seq0.put(Attn.$force_page_count, Attr.newWord("no-force"));
                    return;
                }
                Sequence seq1 = (Sequence)seqs.car();
                if (seq1.get(Attn.$initial_page_number) instanceof Attr.Count) {
                    // A numeric start page fixes parity: if seq1 starts on page 5, 5%2 is 1, so
                    // seq0 must end on an even page; a start of 4 gives end-on-odd.
                    seq0.put(
                        Attn.$force_page_count,
                        Attr.newWord(
                            ((seq1.get(Attn.$initial_page_number).count()%2 == 1)
                                ? "end-on-even"
                                : "end-on-odd"
                            )
                        )
                    );
                }
                else if (seq1.get(Attn.$initial_page_number) == Attr.newWord("auto-even")) {
                    seq0.put(Attn.$force_page_count, Attr.newWord("end-on-odd"));
                }
                else if (seq1.get(Attn.$initial_page_number) == Attr.newWord("auto-odd")) {
                    seq0.put(Attn.$force_page_count, Attr.newWord("end-on-even"));
                }
                else {
                    // Any other initial-page-number value gives no-force.
                    seq0.put(Attn.$force_page_count, Attr.newWord("no-force"));
                }
                // seq1 becomes the next seq0, so a chain of auto sequences is resolved pair by
                // pair.
                seq0 = seq1;
                seqs = seqs.cdr();
            }
            else {
                if (seqs.isEmpty())
                    return;
                seq0 = (Sequence)seqs.car();
                seqs = seqs.cdr();
            }
        }
    }

    /**
     * Checks for unclosed change bars.
     */
    private void reportUnclosedChangeBars() {
        if (!session.cbStack.isPair())
            return;
        // Each entry left on the stack produces one warning naming its change-bar class.
        for (Enumeration e = session.cbStack.elements(); e.hasMoreElements();) {
            Item.ChangeBar icb = (Item.ChangeBar)e.nextElement();
            session.warning("Unclosed change-bar-begin element of class "+icb.cbclass);
        }
    }
}
