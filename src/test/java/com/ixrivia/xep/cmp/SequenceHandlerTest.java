/*
 * Checks that SequenceHandler looks up a Sequence's master-reference in a table of page masters
 * keyed by Attr words, stores the found master in seq.master, and builds seq.numstr from the
 * format attributes. A name that is missing from the table raises CompilerException with that name
 * in its message.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Parser;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.CompilerException;

import junit.framework.TestCase;

/**
 * A page sequence takes its page master and its page number format from its attributes.
 */
public class SequenceHandlerTest extends TestCase {

    protected void setUp() throws Exception {
        Parser.init();
    }

    /**
     * Format "i" with grouping size 0 and an empty separator, so page 4 formats as "iv".
     */
    private static Sequence sequence(String master) {
        AttList al = new AttList();
        al.put(Attn.$master_reference, Attr.newWord(master));
        al.put(Attn.$format, Attr.newWord("i"));
        al.put(Attn.$grouping_size, Attr.newCount(0));
        al.put(Attn.$grouping_separator, Attr.newWord(""));
        return new Sequence(al);
    }

    public void testMasterAndNumbering() throws CompilerException {
        Hashtable masters = new Hashtable();
        SM sm = new SM(AttList.empty);
        masters.put(Attr.newWord("main"), sm);
        Sequence seq = sequence("main");
        new SequenceHandler(seq, masters, null);
        assertSame(sm, seq.master);
        assertEquals("iv", seq.numstr.format(4));
        try {
            // "other" has no entry in the table, so construction fails.
            new SequenceHandler(sequence("other"), masters, null);
            fail("a sequence without its master was accepted");
        } catch (CompilerException e) {
            assertTrue(e.getMessage().indexOf("other") >= 0);
        }
    }
}
