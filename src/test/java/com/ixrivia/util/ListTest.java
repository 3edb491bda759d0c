package com.ixrivia.util;

import java.util.Enumeration;

import junit.framework.TestCase;

/**
 * The list behaviour that the compiler and the layout rely on: suffixes that share cells, changes
 * in place, and undo marks.
 */
public class ListTest extends TestCase {

    private static List list(Object[] a) {
        List l = new Stack();
        for (int i = 0; i != a.length; i++)
            l.snoc(a[i]);
        return l;
    }

    /** cdr is a suffix of the same class; changes through it, and to the end, show in the whole. */
    public void testSharedSuffix() {
        List l = list(new Object[] {"a", "b"});
        List rest = l.cdr();
        assertTrue(rest instanceof Stack);
        List end = rest.cdr();
        assertTrue(end.isEmpty());
        assertSame(end, end.cdr());
        rest.setCar("B");
        // a label kept on the empty end sees what is appended later
        l.snoc("c");
        assertEquals("(c)", end.toString());
        assertEquals("(a B c)", l.toString());
        // z-index sorting puts a key in front of a suffix and takes it off again with cdr()
        List keyed = rest.unshift(Integer.valueOf(-1));
        assertEquals("(-1 B c)", keyed.toString());
        assertEquals("(B c)", keyed.cdr().toString());
        assertEquals(3, l.length());
        assertEquals("c", l.last());
    }

    /**
     * cons moves only the head it is called on: a page number put in front of the rest of a
     * static flow leaves the flow as it was for the next page, while a thread that conses onto its
     * own position reads the new item and then the ones it stood before.
     */
    public void testConsMovesOnlyTheHead() {
        List flow = list(new Object[] {"page-number", "x"});
        for (int page = 1; page <= 3; page++) {
            List cur = flow;
            cur = cur.cdr().cons(String.valueOf(page));
            assertEquals("(" + page + " x)", cur.toString());
        }
        assertEquals("(page-number x)", flow.toString());
        List cur = flow.cdr();
        cur.cons("footnotes-pending");
        assertEquals("footnotes-pending", cur.car());
        assertEquals("x", cur.cdr().car());
        assertEquals("(page-number x)", flow.toString());
    }

    /** cons keeps the receiver as the head; shift drains from the front, nulls included. */
    public void testInPlaceFront() {
        List l = new List();
        List head = l;
        l.cons("b").cons(null).snoc("c");
        assertSame(head, l);
        assertEquals("(null b c)", head.toString());
        assertNull(l.shift());
        assertEquals("b", l.shift());
        l.snoc("d");
        assertEquals("(c d)", l.toString());
        assertEquals("c", l.shift());
        assertEquals("d", l.shift());
        assertTrue(l.isEmpty());
        assertNull(l.shift());
        assertNull(l.car());
        l.snoc("e");
        assertEquals("(e)", l.toString());
    }

    /** mark/cut undo what came after the mark; insert puts an item right at the mark. */
    public void testMarkCutInsert() {
        List strm = new List();
        List.Mark empty = strm.mark();
        strm.snoc("region");
        List.Mark mark = strm.mark();
        strm.snoc("line1").snoc("line2");
        strm.insert(mark, "translate-down");
        strm.snoc("translate-up");
        assertEquals("(region translate-down line1 line2 translate-up)", strm.toString());
        strm.cut(mark);
        assertEquals("(region)", strm.toString());
        strm.snoc("again");
        assertEquals("(region again)", strm.toString());
        strm.insert(empty, "first");
        assertEquals("(first region again)", strm.toString());
        strm.cut(empty);
        assertTrue(strm.isEmpty());
        strm.snoc("x");
        assertEquals("(x)", strm.toString());
    }

    /**
     * remove, reverse and clone give new lists; append(List) copies, so the source may be cleared
     * and the receiver refilled from a list made from itself.
     */
    public void testNewListsAndCopies() {
        List stack = list(new Object[] {"a", "b", "a", "c"});
        List removed = stack.remove("a");
        assertEquals("(a b a c)", stack.toString());
        assertEquals("(b c)", removed.toString());
        assertTrue(removed instanceof Stack);
        stack.clear().append(removed);
        assertEquals("(b c)", stack.toString());

        List pending = list(new Object[] {"p1", "p2"});
        List invalidated = new List().append(pending);
        pending.clear();
        assertEquals("(p1 p2)", invalidated.toString());

        List saved = (List)invalidated.clone();
        invalidated.snoc("p3");
        assertEquals("(p1 p2)", saved.toString());
        assertEquals("(p3 p2 p1)", invalidated.reverse().toString());
        assertEquals("(p1 p2 p3)", invalidated.toString());

        List words = list(new Object[] {"x", "y"});
        words.prepend(list(new Object[] {"span", "w", "ends"}));
        assertEquals("(span w ends x y)", words.toString());
        assertTrue(words.contains("w"));
        assertFalse(words.contains("v"));

        List lengths = words.map(new Stack(), new Applicator() {
            public Object f(Object o) {
                return Integer.valueOf(((String)o).length());
            }
        });
        assertTrue(lengths instanceof Stack);
        assertEquals("(4 1 4 1 1)", lengths.toString());
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = words.elements(); e.hasMoreElements(); )
            sb.append(e.nextElement());
        assertEquals("spanwendsxy", sb.toString());
    }
}
