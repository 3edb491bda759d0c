package com.ixrivia.xep.fmt;

import com.ixrivia.util.Applicator;
import com.ixrivia.util.List;
import com.ixrivia.util.Stack;
import com.ixrivia.xep.cmp.Flow;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.lib.DebugLogger;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.lib.Util;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.Enumeration;

/**
 * Builds one line, phrase by phrase: the words that Line sets, with their width against the
 * available width and the height of the line above and below its baseline. Each span fragment on
 * the line gets a box of its own, and the indents of the spans go into the words as washers.
 * LineCounter adds up widths the same way without building anything.
 */
final class LineBuffer {

    /**
     * A run of items between two break opportunities. It remembers the thread's position and
     * span state from before its first item, so that restore puts them back; and what a footnote
     * or float in it hands over (the queues, a side float's stream, edges and Y), so that a phrase
     * read again hands each over once.
     */
    static class Phrase {
        private TD cur;
        private Flow flow;
        private Stack sstack;
        private Item.Span s;
        private MTF fmt;
        private List topfloats;
        private List footnotes;
        private List bodynotes;
        private boolean footnotes_pending;
        private List.Mark strmmark;
        private List strmtab;
        private Edge start_edge, end_edge, cur_start_edge, cur_end_edge;
        private int Y;
        private BPB.Frame fbpb;
        private Edge fbpb_start_edge, fbpb_end_edge;
        private int y0s, y0e;
        /** The words as sized: washers for the span indents added, merged spaces in place. */
        private List sized = new List();
        List words = new List();
        boolean empty = true;
        boolean hyphenated = false;
        int width;
        int max_width;
        int height_before;
        int height_after;

        /**
         * A phrase always belongs to a line, so the thread's line buffer is opened here if none
         * is open yet.
         */
        Phrase(MTF fmt) {
            cur = fmt.cur;
            flow = cur.flow;
            sstack = (Stack)cur.sstack.map(new Stack(), new Applicator() {
                public Object f(Object x) { return ((Item.Span)x).clone(); }
            });
            s = (Item.Span)cur.s.clone();
            this.fmt = fmt;
            topfloats = (List)fmt.bkm.topfloats.clone();
            footnotes = (List)fmt.bkm.footnotes.clone();
            bodynotes = (List)fmt.bkm.bodynotes.clone();
            footnotes_pending = fmt.footnotes_pending;
            strmmark = fmt.strm.mark();
            strmtab = (List)fmt.bkm.page.strmtab.clone();
            start_edge = fmt.start_edge;
            end_edge = fmt.end_edge;
            cur_start_edge = cur.start_edge;
            cur_end_edge = cur.end_edge;
            Y = fmt.Y;
            // The frame whose edges a side float changes, as BkMaker finds it.
            Item.Block fr = cur.b instanceof Item.Frame ? cur.b
                : !cur.frstack.isEmpty() ? (Item.Block)cur.frstack.car() : null;
            if (fr != null) {
                fbpb = (BPB.Frame)fr.bpb;
                fbpb_start_edge = fbpb.start_edge;
                fbpb_end_edge = fbpb.end_edge;
                y0s = fbpb.y0s;
                y0e = fbpb.y0e;
            }
            if (fmt.ptr.lb == null)
                fmt.ptr.lb = new LineBuffer(fmt);
        }

        void restore() {
            cur.flow = flow;
            cur.sstack = sstack;
            cur.s = s;
            fmt.bkm.topfloats.clear().append(topfloats);
            fmt.bkm.footnotes.clear().append(footnotes);
            fmt.bkm.bodynotes.clear().append(bodynotes);
            fmt.footnotes_pending = footnotes_pending;
            fmt.strm.cut(strmmark);
            fmt.bkm.page.strmtab.clear().append(strmtab);
            fmt.start_edge = start_edge;
            fmt.end_edge = end_edge;
            cur.start_edge = cur_start_edge;
            cur.end_edge = cur_end_edge;
            fmt.Y = Y;
            if (fbpb != null) {
                fbpb.start_edge = fbpb_start_edge;
                fbpb.end_edge = fbpb_end_edge;
                fbpb.y0s = y0s;
                fbpb.y0e = y0e;
            }
        }
    }

    TD cur;
    /** The words, first to last until epilog reverses them for Line. */
    List words = new List();
    int width;
    int max_width;
    int height_before;
    int height_after;
    boolean empty = true;
    boolean hyphenated = false;

    private final Session session;
    /** The available width before float intrusions are taken off. */
    private int base_width;
    private Item.Space.Inline iaccu = new Item.Space.Inline();

    /**
     * Opens a line at the thread's position. The line is at least as high as the strut of the
     * block, and it starts with the spans left open by the previous line.
     */
    LineBuffer(MTF fmt) {
        cur = fmt.cur;
        session = fmt.session;
        width = 0;
        base_width = max_width = cur.width - (cur.b.bpb.first_line ? cur.b.text_indent : 0);
        Item.TextTraits tt = cur.b.tt;
        int lead = tt.line_height - tt.ascender + tt.descender;
        height_before = tt.ascender + lead / 2;
        height_after = lead - lead / 2 - tt.descender;
        prolog();
    }

    /**
     * The leading of an inline item: what the line height of its text leaves above its ascender
     * and below its descender together. Images take none.
     */
    private static int leading(Item.Inline inline) {
        Item.TextTraits tt = inline instanceof Item.Text ? ((Item.Text)inline).tt
            : inline instanceof Item.Leader ? ((Item.Leader)inline).tt : null;
        return tt == null ? 0 : tt.line_height - inline.ascender + inline.descender;
    }

    /**
     * Reopens the spans open at the end of the previous line, from the outermost inward and
     * without the root: each gets a copy with a box of its own for this line, preceded by its
     * start indent. Border and padding that are discarded at a break are left out of both.
     */
    private void prolog() {
        if (cur.sstack.isEmpty())
            return;
        Enumeration spans = cur.sstack.reverse().elements();
        Stack sstack = new Stack();
        sstack.push(spans.nextElement()); // the root span stays as it is
        int prev_start_indent = 0;
        Item.Span open, span;
        do {
            open = spans.hasMoreElements() ? (Item.Span)spans.nextElement() : cur.s;
            span = box((Item.Span)open.cow());
            int w = span.start_indent - prev_start_indent
                - discard(span, Attn.$border_start_width_conditionality, Attn.$border_start_width_length)
                - discard(span, Attn.$padding_start_conditionality, Attn.$padding_start_length);
            if (Util.ne0(w)) {
                words.append(new Item.Washer.Inline(w));
                width += w;
            }
            words.append(span);
            prev_start_indent = span.start_indent;
            if (open != cur.s)
                sstack.push(span);
        } while (open != cur.s);
        cur.sstack = sstack;
        cur.s = span;
    }

    /**
     * A border or padding side that is discarded at a line break is left out of the span's box
     * on this line; its width is returned so that the indent leaves it out too.
     */
    private static int discard(Item.Span span, Attn conditionality, Attn length) {
        if (span.get(conditionality) != Attr.discard)
            return 0;
        span.bpb.put(length, Attr.zerolength);
        return span.get(length).length();
    }

    /** Gives the span a box of its own on this line, not drawn until content follows. */
    private Item.Span box(Item.Span span) {
        span.bpb = span instanceof Item.Anchor
            ? new BPB.Anchor((Item.Anchor)span, new int[4], session)
            : new BPB.Inline(span, new int[4], session);
        span.bpb.draw = false;
        return span;
    }

    /**
     * Measures the phrase as if it were added to the line: its width, the width available next
     * to the floats at the height it gives the line, and that height. Spans opened in the
     * phrase get their boxes. With apply false the thread's span state is left as it was.
     */
    void size(Phrase p, boolean apply) {
        if (p == null)
            return;
        DebugLogger.logger().debug("LineBuffer", "<size>");
        p.width = width;
        p.height_before = height_before;
        p.height_after = height_after;
        p.sized = new List();
        Stack sstack = apply ? cur.sstack : (Stack)cur.sstack.clone();
        Item.Span s = cur.s;
        Item.Space.Inline accu = apply ? iaccu : (Item.Space.Inline)iaccu.clone();
        Item item = null;
        for (Enumeration e = p.words.elements(); e.hasMoreElements(); ) {
            item = (Item)e.nextElement();
            DebugLogger.logger().debug("LineBuffer", item.toString());
            if (item.breaksInlineSpace())
                accu = new Item.Space.Inline();
            if (item instanceof Item.Span) {
                Item.Span span = box((Item.Span)item);
                span.dimensions(s, cur.width);
                if (Util.ne0(span.start_indent))
                    accu = new Item.Space.Inline();
                int w = span.start_indent - s.start_indent;
                if (Util.ne0(w)) {
                    p.sized.append(new Item.Washer.Inline(w));
                    p.width += w;
                }
                p.sized.append(span);
                sstack.push(s);
                s = span;
            } else if (item instanceof Item.Ends) {
                if (Util.ne0(s.end_indent))
                    accu = new Item.Space.Inline();
                p.sized.append(item);
                Item.Span sprev = s;
                s = (Item.Span)sstack.pop();
                int w = sprev.end_indent - s.end_indent;
                if (Util.ne0(w)) {
                    p.sized.append(new Item.Washer.Inline(w));
                    p.width += w;
                }
            } else if (item instanceof Item.Inline) {
                Item.Inline inline = (Item.Inline)item;
                p.width += inline.width;
                int lead = leading(inline);
                // Content is shifted with the spans around it (a superscript's text).
                int offset = inline.offset + s.offset;
                if (apply)
                    inline.offset = offset;
                if (offset + inline.ascender + lead / 2 > p.height_before)
                    p.height_before = offset + inline.ascender + lead / 2;
                if (lead - lead / 2 - offset - inline.descender > p.height_after)
                    p.height_after = lead - lead / 2 - offset - inline.descender;
                p.sized.append(item);
            } else if (item instanceof Item.Washer.Inline) {
                p.width += ((Item.Washer.Inline)item).thickness;
                p.sized.append(item);
            } else if (item instanceof Item.Space.Inline && Util.ne0(((Item.Space.Inline)item).optimum)) {
                // Only the part not covered by the adjacent space is set.
                Item.Space.Inline left = (Item.Space.Inline)accu.merge((Item.Space.Inline)item);
                p.width += left.optimum;
                p.sized.append(left);
            } else
                p.sized.append(item);
        }
        if (apply) {
            cur.s = s;
            iaccu = accu;
        }
        // The line keeps clear of the floats over its whole height.
        p.max_width = base_width;
        int bottom = cur.y - p.height_before - p.height_after;
        int depth = cur.start_edge.depth(bottom, cur.y);
        if (depth > cur.b.start_indent)
            p.max_width -= depth - cur.b.start_indent;
        depth = cur.end_edge.depth(bottom, cur.y);
        if (depth > cur.b.end_indent)
            p.max_width -= depth - cur.b.end_indent;
        // Only the last item decides; an empty word list leaves this false.
        p.hyphenated = (item instanceof Item.Text) && ((Item.Text)item).isHyphenated();
        DebugLogger.logger().debug("LineBuffer", "</size>");
    }

    /**
     * Adds a sized phrase to the line.
     */
    void add(Phrase p) {
        if (p == null)
            return;
        words.append(p.sized);
        empty = empty && p.empty;
        hyphenated = p.hyphenated;
        width = p.width;
        max_width = p.max_width;
        height_before = p.height_before;
        height_after = p.height_after;
    }

    /**
     * Ends the line. Blank text and spaces after its last content are dropped, a hyphen is set
     * after a hyphenated last word, and each span still open is closed with its end indent, so
     * that every span of the words ends on the line. The spans stay open on the thread. The words
     * are then left last to first, the order in which Line reads them.
     */
    void epilog() {
        Object[] a = new Object[words.length()];
        int n = 0, end = -1;
        for (Enumeration e = words.elements(); e.hasMoreElements(); n++) {
            Item item = (Item)(a[n] = e.nextElement());
            if (item instanceof Item.Inline && !(item instanceof Item.Span) && !blank(item))
                end = n;
        }
        List newords = new List();
        for (int i = 0; i != n; i++) {
            Item item = (Item)a[i];
            if (i > end && blank(item))
                width -= ((Item.Inline)item).width;
            else if (i > end && item instanceof Item.Space.Inline && !((Item.Space.Inline)item).retain)
                width -= ((Item.Space.Inline)item).optimum;
            else
                newords.append(item);
            if (i == end && hyphenated && item instanceof Item.Text) {
                Item.Text text = (Item.Text)item;
                String hc = text.get(Attn.$hyphenation_character).word();
                // The base fonts have no glyph for U+2010, the initial value; their hyphen is "-".
                if (hc.equals("\u2010") && !text.tt.te.getMetric().exists('\u2010'))
                    hc = "-";
                Item.Text hyphen = new Item.Text(hc.toCharArray(), hc.length(), text.a, session, text.a, text.tt);
                hyphen.offset = text.offset;
                newords.append(hyphen);
                width += hyphen.width;
            }
        }
        words = newords;
        Item.Span span = cur.s;
        for (Enumeration e = cur.sstack.elements(); e.hasMoreElements(); ) {
            Item.Span parent = (Item.Span)e.nextElement();
            words.append(Item.ends);
            int w = span.end_indent - parent.end_indent
                - discard(span, Attn.$border_end_width_conditionality, Attn.$border_end_width_length)
                - discard(span, Attn.$padding_end_conditionality, Attn.$padding_end_length);
            if (Util.ne0(w)) {
                words.append(new Item.Washer.Inline(w));
                width += w;
            }
            span = parent;
        }
        words = words.reverse();
    }

    /** Blank text that white-space treatment lets go at a line end. */
    private static boolean blank(Item item) {
        return item instanceof Item.Text
            && ((Item.Text)item).nwsp == ((Item.Text)item).chars.length
            && (((Item.Text)item).tt.wst & 0x1) != 0;
    }
}
