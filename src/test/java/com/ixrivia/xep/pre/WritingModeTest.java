package com.ixrivia.xep.pre;

import com.ixrivia.xep.pre.att.Alias;

import junit.framework.TestCase;

/**
 * Writing modes: the relative side that each absolute side stands for, and the context's writing
 * mode and direction as the writing-mode property sets them.
 */
public class WritingModeTest extends TestCase {

    protected void setUp() throws Exception {
        Parser.init();
    }

    public void testSides() {
        WritingMode lr = WritingMode.get("lr-tb"), rl = WritingMode.get("rl-tb"), tb = WritingMode.get("tb-rl");
        assertEquals(WritingMode.BEFORE, lr.sides[WritingMode.TOP]);
        assertEquals(WritingMode.START, lr.sides[WritingMode.LEFT]);
        assertEquals(WritingMode.END, rl.sides[WritingMode.LEFT]);
        assertEquals(WritingMode.START, rl.sides[WritingMode.RIGHT]);
        assertEquals(WritingMode.START, tb.sides[WritingMode.TOP]);
        assertEquals(WritingMode.BEFORE, tb.sides[WritingMode.RIGHT]);
        assertEquals(WritingMode.AFTER, tb.sides[WritingMode.LEFT]);
        assertTrue(lr.isHorizontal && rl.isHorizontal && !tb.isHorizontal);
        assertSame(tb, WritingMode.get("tb"));
    }

    public void testSetWritingModeReachesDescendantsOnly() throws Exception {
        ParserContext root = new ParserContext(null, Elem.getDescriptor("root"), null);
        ParserContext container = new ParserContext(root, Elem.getDescriptor("block-container"));
        Attn.byName("writing-mode").process("rl-tb", container);
        ParserContext block = new ParserContext(container, Elem.getDescriptor("block"));

        assertSame(WritingMode.get("rl-tb"), block.activeMode);
        assertSame(Bidi.RIGHTTOLEFT, block.direction);
        assertSame(WritingMode.LR_TB, root.activeMode);
        assertSame(Bidi.LEFTTORIGHT, root.direction);
        // The container's own sides still resolve in its parent's mode, its children's in its own.
        Attn left = Attn.byName("border-left-color");
        assertSame(Attn.byName("border-start-color"), ((Alias) left).resolveAlias(container));
        assertSame(Attn.byName("border-end-color"), ((Alias) left).resolveAlias(block));
        // Absolute keywords are stored as the relative sides they stand for; no maximum is auto.
        Attn.$caption_side.process("left", block);
        assertEquals("end", block.specified.get(Attn.$caption_side).toString());
        Attn.$caption_side.process("bottom", root);
        assertEquals("after", root.specified.get(Attn.$caption_side).toString());
        Attn.byName("max-width").process("none", block);
        assertSame(Attr.auto, block.specified.get(Attn.$inline_progression_dimension_maximum));
    }
}
