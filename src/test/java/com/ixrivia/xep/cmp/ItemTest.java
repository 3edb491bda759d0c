package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Parser;
import junit.framework.TestCase;

/**
 * The parts of the item stream that stand without a session: space resolution and the codes
 * out-of-line items read from their attributes.
 */
public class ItemTest extends TestCase {

    private static Item.Space space(Item.Space s, int opt, int precedence, boolean retain) {
        s.minimum = s.optimum = s.maximum = s.thickness = opt;
        s.precedence = precedence;
        s.retain = retain;
        s.nil = false;
        return s;
    }

    public void testDisplaySpacesResolveByPrecedenceThenSize() {
        Item.Space accu = new Item.Space.Display();
        Item.Space left = accu.merge(space(new Item.Space.Display(), 10000, 0, false));
        assertEquals(10000, left.optimum);
        assertTrue(left instanceof Item.Space.Display);
        // A smaller space of higher precedence replaces the larger one: the part already
        // placed is taken back.
        left = accu.merge(space(new Item.Space.Display(), 4000, 1, true));
        assertEquals(-6000, left.optimum);
        assertEquals(4000, accu.optimum);
        assertTrue(accu.retain);
        // At equal precedence only what exceeds the resolved space is added.
        assertEquals(2000, accu.merge(space(new Item.Space.Display(), 6000, 1, false)).optimum);
        assertEquals(0, accu.merge(space(new Item.Space.Display(), 5000, 1, false)).optimum);
        assertEquals(0, accu.merge(space(new Item.Space.Display(), 9000, 0, false)).optimum);
        assertEquals(6000, accu.thickness);
    }

    public void testForcingSpacesAddUpAndSuppressTheOthers() {
        int force = Item.Space.FORCE;
        Item.Space accu = new Item.Space.Inline();
        accu.merge(space(new Item.Space.Inline(), 12000, 5, false));
        Item.Space left = accu.merge(space(new Item.Space.Inline(), 3000, force, false));
        assertEquals(-9000, left.optimum);
        assertTrue(left instanceof Item.Space.Inline);
        assertEquals(2000, accu.merge(space(new Item.Space.Inline(), 2000, force, false)).optimum);
        assertEquals(0, accu.merge(space(new Item.Space.Inline(), 50000, 9, false)).optimum);
        assertEquals(5000, accu.optimum);
    }

    /**
     * Out-of-line items turn their attributes into the codes the page maker switches on; the
     * end of an element registers under a key of its own, which last-page citations ask for.
     */
    public void testExceptionsReadTheirAttributes() throws Exception {
        Parser.init();
        AttList a = new AttList();
        a.put(Attn.$writing_mode, Attr.rl_tb);
        a.put(Attn.$float, Attr.newWord("left"));
        a.put(Attn.$clear, Attr.newWord("left"));
        a.put(Attn.$break_after, Attr.newWord("odd-page"));
        a.put(Attn.$retrieve_position, Attr.newWord("last-ending-within-page"));
        a.put(Attn.$retrieve_boundary, Attr.newWord("document"));
        a.put(Attn.$retrieve_class_name, Attr.newWord("title"));
        a.put(Attn.$id, Attr.newWord("intro"));
        assertEquals(3, new Item.Float(a).edge);
        assertEquals(2, new Item.Clear(a).edge);
        assertEquals(3, new Item.Break(a, "after").context);
        assertEquals(0, new Item.Break(a, "before").context);
        Item.Remark remark = new Item.Remark(a);
        assertEquals(4, remark.pos);
        assertEquals(2, remark.boundary);
        Item.Id id = new Item.Id(a);
        Item.Lid lid = new Item.Lid(a, id.id);
        assertEquals("intro", id.id.word());
        assertNotSame(id.id, lid.id);
        assertSame(lid.id, Item.Lid.key(Attr.newWord("intro")));
        assertNull(new Item.Id(AttList.empty).id);
    }
}
