/*
 * Turns the words collected in a LineBuffer into one laid-out line, in two phases. The constructor
 * copies the buffer's position and widths, and applies indents and the alignment choice. It then
 * merges adjacent Text items, rewrites Thai mark sequences, and, when session.config.KERN is set,
 * applies ligatures and splits Text at kerned pairs. align() must run afterwards, once: it turns
 * inline spaces into washers and shares the leftover width among spaces, leaders and letters, or
 * shifts x. It then reorders spans whose writing mode differs, sets each span's bpb rectangle, and
 * mirrors the line for rl_tb. words is the shared state that each pass rebuilds in turn.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.KernVector;
import com.ixrivia.fonts.Metric;
import com.ixrivia.util.Array;
import com.ixrivia.util.List;
import com.ixrivia.util.Stack;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.cmp.Item.Ends;
import com.ixrivia.xep.cmp.Item.Inline;
import com.ixrivia.xep.cmp.Item.Leader;
import com.ixrivia.xep.cmp.Item.PageId;
import com.ixrivia.xep.cmp.Item.Space;
import com.ixrivia.xep.cmp.Item.Span;
import com.ixrivia.xep.cmp.Item.Text;
import com.ixrivia.xep.cmp.Item.Washer;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.lib.Util;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.Enumeration;

/**
 * Takes part in the Instruction double dispatch, and carries the item list plus the extra word and
 * letter spacing used when the line is painted.
 */
public final class Line implements Instruction {

    /**
     * Calls back the dispatcher's process overload for Line, so the dispatcher picks the handling
     * by this class's static type.
     */
    public void pass(InstructionDispatcher id) {
        id.process(this);
    }

    public int x, y; // initial position inside the parent block area
    public int wsp = 0; // extra width added to each space
    public int csp = 0; // extra width added to each character
    /**
     * Holds Text, Span, Ends, Space and other items after the constructor; once align() has
     * finished, only Inline items and Washers remain, since Span and Ends markers are dropped
     * after their rectangles are set.
     */
    public List /* Item */ words = new List();
    /**
     * Set only by the five-argument constructor; lines built through the four-argument form keep
     * 0.
     */
    public int colNo;

    BPB.Block bpb; // for later painting background and borders on the line level

    Attr writing_mode;

    /**
     * Sum of the item widths as the buffer reported it; ligature substitution and kerning adjust
     * it, and align() uses max_width - width as the slack.
     */
    int width;
    /**
     * Usable width for the line, reduced by the block's last_indent when the line is the last one.
     */
    int max_width;

    /**
     * Set when any Text item from the buffer is also a PageId.
     */
    boolean pageids = false; // if the line contains pageid-s that have to be
                             // resolved
    short align = -1;

    private boolean maybe_justify; // taken from the block's wrap setting;
                                   // lets an overflowing line be justified

    private Session session;

    /**
     * Each table is indexed first by the font's Thai encoding (font_thai_encoding) and then by a
     * character's offset within its range. DWN_GLYPS holds the down-mark range at offsets 0 to 2
     * and the tone range from offset 3.
     */
    static char DWN_GLYPS[][] = { // Downs Vowels & Tone
    };
    static char LFT_DWN_Tones[][] = {
    };
    static char LFT_Vowels[][] = {
    };
    static char LFT_Tones[][] = {
    };
    /**
     * Indexed by the consonant's offset from CH_YO_YING; it is used only for the consonants that
     * set c_dn.
     */
    static char REPLACE[][] = {
    };
    /**
     * Code points that bound the inclusive ranges tested by the classification and shift helpers
     * below.
     */
    private static final char CH_YAMAKKAN = 3662;
    private static final char CH_MAI_HANAKAT = 3633;
    private static final char CH_SARA_AA = 3634;
    private static final char CH_SARA_AM = 3635;
    private static final char CH_SARA_UEE = 3639;
    private static final char CH_MAITAIKHU = 3655;
    private static final char CH_NIKHAHIT = 3661;
    private static final char CH_SARA_U = 3640;
    private static final char CH_PHINTHU = 3642;
    private static final char CH_YO_YING = 3597;
    private static final char CH_THO_THAN = 3600;
    private static final char CH_DOTTED_CIRCLE = 9676;

    /**
     * Copies state from lb only after lb.epilog() has run. Every Span bpb met among the buffer's
     * words is appended to spans for the caller, and the column number defaults to 0.
     */
    public Line(List /* Item */ spans, LineBuffer lb, boolean last,
            Session _session) {
        session = _session;
        lb.epilog();
        x = lb.cur.x;
        y = lb.cur.y;
        max_width = lb.max_width;
        width = lb.width;
        bpb = lb.cur.b.bpb;
        writing_mode = lb.cur.b.writing_mode;
        int indent;
        // Measures the start edge's depth over the line's vertical extent, from y - height_after
        // to y + height_before. Only the part beyond start_indent moves x: for example, a depth of
        // 30 with a start_indent of 20 adds 10, while a depth of 15 adds nothing.
        indent = lb.cur.start_edge.depth(y - lb.height_after, y
                + lb.height_before);
        if (indent > lb.cur.b.start_indent) {
            x += indent - lb.cur.b.start_indent;
        }
        // text_indent applies only when the block's bpb flags the first line.
        if (lb.cur.b.bpb.first_line) {
            x += lb.cur.b.text_indent;
        }
        // The last line uses its own indent and alignment; every other line uses the block's
        // normal align.
        if (last) {
            max_width -= lb.cur.b.last_indent;
            align = lb.cur.b.align_last;
        } else {
            align = lb.cur.b.align;
        }
        List /* Bpb */ line_span_bpb = new List();
        // merge is the most recent Text put into words, and any non-Text resets it, so only
        // neighbouring Text items merge. text_in_words stays true while merge is still the
        // buffer's own object; the first merge into it clones it first, so the buffer's item is
        // never changed.
        Text merge = null;
        boolean text_in_words = false;

        for (Enumeration e = lb.words.elements(); e.hasMoreElements();) {
            Item it = (Item) e.nextElement();
            if (it instanceof Text) {
                Text t = (Text) it;
                boolean first_reloc = false;
                for (int k = 0; k != t.chars.length; k++) {
                    if (t.chars[k] == 0x00A0) {
                        if (!first_reloc) {
                            t = (Text) (t.clone());
                            char copy[] = new char[t.chars.length];
                            System.arraycopy(t.chars, 0, copy, 0, t.chars.length);
                            t.chars = copy;
                            first_reloc = true;
                        }
                        t.chars[k] = 32;
                        t.nwsp++;
                    }
                }
                // A new word starts when there is no previous Text or the tt differs. It also
                // starts when tt.merge_white_space is off and exactly one of the two has spaces:
                // with it off, "ab" (nwsp 0) then " " (nwsp 1) stay apart, and with it on they
                // merge.
                if (merge == null || t.tt != merge.tt
                        || !t.tt.merge_white_space
                        && (t.nwsp == 0) != (merge.nwsp == 0)) {
                    words.cons(t);
                    merge = t;
                    text_in_words = true;
                } else {
                    if (text_in_words) {
                        words = words.setCar(merge = (Text) (merge.clone()));
                        text_in_words = false;
                    }
                    // The merged array holds t's characters ahead of merge's. Widths and space
                    // counts add up, ascender keeps the larger value and descender the smaller.
                    char copy[] = new char[merge.chars.length + t.chars.length];
                    System.arraycopy(t.chars, 0, copy, 0, t.chars.length);
                    System.arraycopy(merge.chars, 0, copy, t.chars.length,
                            merge.chars.length);
                    merge.chars = copy;
                    merge.width += t.width;
                    merge.nwsp += t.nwsp;
                    if (merge.ascender < t.ascender) {
                        merge.ascender = t.ascender;
                    }
                    if (merge.descender > t.descender) {
                        merge.descender = t.descender;
                    }
                }
                if (it instanceof PageId) {
                    pageids = true;
                }
            } else {
                merge = null;
                words.cons(it);
                if (it instanceof Span) {
                    line_span_bpb.cons(((Span) it).bpb);
                }
            }
        }
        // Hands this line's span bpbs to the caller's list, in the order cons left them.
        spans.append(line_span_bpb);
        //
        // Thai Correction Process
        //
        for (Enumeration e = words.elements(); e.hasMoreElements();) {
            Item it = (Item) e.nextElement();
            if (it instanceof Text) {
                Text t = (Text) it;
                if (!t.tt.thai_case) {
                    continue;
                }
                // A StringBuffer is needed because splitting CH_SARA_AM inserts a character; len
                // is kept in step with each insertion.
                StringBuffer sent = new StringBuffer(new String(t.chars));
                char c, pc;
                int sh_sara_am, up_v, dn_v, up_tn;
                boolean c_dn, c_b, doc_up;
                char ch;
                int len = sent.length();
                int font_th_enco = t.tt.font_thai_encoding;
                // Starts at 1 because each step looks at the preceding character pc; only
                // positions right after a consonant (isCns) are rewritten.
                for (int i = 1; i < len; i++) {
                    pc = sent.charAt(i - 1);

                    if (!t.tt.thai_case) {
                        continue;
                    }
                    if (!isCns(pc)) {
                        continue;
                    }
                    //--- Adjusting Sara-am char ---//
                    if (sent.charAt(i) == CH_SARA_AM) {
                        sh_sara_am = 0;
                        sent.setCharAt(i, CH_NIKHAHIT);
                        if (i < len - 1
                                    && (isDnTM(sent.charAt(i + 1)) || isUpTM(sent
                                                    .charAt(i + 1)))) {
                            sh_sara_am = 1;
                        }
                        sent.insert(i + 1 + sh_sara_am, (char) CH_SARA_AA);
                        len++;
                    }
                    //--- Classify the preceding consonant ---//
                    c_dn = (pc == CH_YO_YING || pc == CH_THO_THAN);
                    c_b = (pc == 3598 || pc == 3599 || pc == 3620
                            || pc == 3622);
                    doc_up = (pc == 3611 || pc == 3613 || pc == 3615);

                    c = sent.charAt(i);
                    ch = (i < len - 1 ? sent.charAt(i + 1) : (char) 0);
                    //--- Assign Char Position each Category
                    // { up_v, up_tn , dn_v } ---//
                    up_v = isUpV(c) ? i : (isUpV(ch) ? i + 1 : -1);
                    up_tn = isUpTM(c) ? i : (isUpTM(ch) ? i + 1 : -1);
                    dn_v = isDnTM(c) ? i : (isDnTM(ch) ? i + 1 : -1);

                    // For a c_dn consonant followed by a down mark, the consonant is replaced from
                    // REPLACE and any upper tone is shifted down; the extra i++ skips past the
                    // handled tone.
                    if (c_dn && dn_v > 0) {
                        sent.setCharAt(i - 1, REPLACE[font_th_enco][pc
                                - CH_YO_YING]);
                        if (up_tn > 0) {
                            sent.setCharAt(up_tn, downShift(sent
                                            .charAt(up_tn), font_th_enco));
                            i++;
                        }
                        continue;
                    }
                    //----- adjust up_tn ---//
                    if (up_tn > 0) {
                        if (up_v < 0) {
                            if (doc_up) {
                                sent.setCharAt(up_tn, left_downShift(sent
                                                .charAt(up_tn), font_th_enco));
                            } else {
                                sent.setCharAt(up_tn, downShift(sent
                                                .charAt(up_tn), font_th_enco));
                            }
                        } else if (doc_up) {
                            sent.setCharAt(up_v, leftShift(sent
                                            .charAt(up_v), font_th_enco));
                            sent.setCharAt(up_tn, leftShift(sent
                                            .charAt(up_tn), font_th_enco));
                        }
                        //----- adjust dn_v --//
                        if (c_b && dn_v > 0) {
                            sent.setCharAt(dn_v, downShift(sent
                                            .charAt(dn_v), font_th_enco));
                        }
                    } else {
                        //----- adjust up_v but no tone ---//
                        if (doc_up && up_v > 0) {
                            sent.setCharAt(up_v, leftShift(sent
                                            .charAt(up_v), font_th_enco));
                        }
                        //----- adjust dn_v but no tone ---//
                        if (c_b && dn_v > 0) {
                            sent.setCharAt(dn_v, downShift(sent
                                            .charAt(dn_v), font_th_enco));
                        }
                    }
                    //--- Update Position ---//
                    if ((dn_v + up_v + up_tn) > 1) {
                        i++;
                    }
                }
                t.chars = sent.toString().toCharArray();
            }
        }

        //
        // Kerning Processing
        //
        if (session.config.KERN) {
            List new_words = new List();
            for (Enumeration e = words.elements(); e.hasMoreElements();) {
                Object o = e.nextElement();
                if (!(o instanceof Text)) {
                    new_words.append(o);
                } else {
                    Text t = (Text) o;
                    if (t.chars.length == 0) {
                        new_words.append(o);
                        words = new_words;
                        continue;
                    }
                    Metric metric = t.tt.te.getMetric();
                    // Ligatures apply only when tt.csp is 0. For each character c1, the candidates
                    // from the ligature table are tried in order. A candidate is skipped if the
                    // metric has no entry for its first char, repl[0], or if repl[1..] do not
                    // match the characters that follow; the first match replaces c1 and its
                    // followers with repl[0].
                    if (t.tt.te.ligatures != null && t.tt.csp == 0) {
                        for (int k = 0; k < t.chars.length; k++) {
                            char c1 = t.chars[k];
                            Array replacements = (Array) (t.tt.te.ligatures
                                    .get(c1));
                            if (replacements == null) {
                                continue;
                            }
                            loop: for (int i = 0; i < replacements.length(); i++) {
                                char[] repl = (char[]) replacements.get(i);
                                if (metric.ucm(repl[0]) == null) {
                                    continue;
                                }
                                boolean assigned = true;
                                for (int j = 1; j < repl.length; j++) {
                                    if (k + j >= t.chars.length
                                            || t.chars[k + j] != repl[j]) {
                                        assigned = false;
                                        break;
                                    }
                                }
                                if (!assigned) {
                                    continue loop;
                                }
                                // The new array drops the repl.length - 1 matched followers.
                                // Scanning then continues at k + 1 in the shortened array, so the
                                // removed characters are never revisited.
                                char[] newc = new char[t.chars.length
                                        - repl.length + 1];
                                for (int j = 0; j < k; j++) {
                                    newc[j] = t.chars[j];
                                }
                                newc[k] = repl[0];
                                for (int j = k + 1; j < t.chars.length
                                        - repl.length + 1; j++) {
                                    newc[j] = t.chars[j + repl.length - 1];
                                }
                                t.chars = newc;
                                // The width change is the ligature's wx minus those of c1 and each
                                // follower, scaled by font_stretch * font_size / 1000. For
                                // example, 550 - 300 - 300 = -50 at size 12000 and stretch 1 gives
                                // -600 for both t.width and the line width.
                                double w1 = (double) metric.ucm(repl[0]).wx
                                        - metric.ucm(c1).wx;
                                for (int j = 1; j < repl.length; j++) {
                                    w1 -= metric.ucm(repl[j]).wx;
                                }
                                int lw = (int) Math.round(w1
                                        * t.tt.font_stretch * t.tt.font_size
                                        / 1000);
                                t.width += lw;
                                width += lw;
                                break;
                            }
                        }
                    }
                    // Scans adjacent pairs. At a pair with a nonzero kern, nt is appended before
                    // the rest, t keeps the characters from k + 1 on with nt's width and spaces
                    // taken off, and the scan restarts at 0. Each split shortens t, so the loop
                    // ends when k reaches the last index.
                    boolean cloned = false;
                    int k = 0;
                    while (k != t.chars.length - 1) {
                        CharMetrics cm = metric.ucm(t.chars[k]);
                        KernVector kv = null;
                        if (cm == null) {
                            ++k;
                            continue;
                        }
                        if (cm.kernTable == null) {
                            ++k;
                            continue;
                        }
                        kv = (KernVector) (cm.kernTable.get(t.chars[k + 1]));
                        if (kv == null) {
                            ++k;
                            continue;
                        }
                        // The product is truncated before the integer division: size 12000 with
                        // kv.X = -80 gives -960, which is added to nt and to the line width.
                        int kw = (int) (t.tt.font_size * kv.X) / 1000;
                        if (kw != 0) {
                            Text nt = new Text(t.chars, k + 1, t.a, session,
                                    t.a, t.tt);
                            // Cloned once per Text, and t.chars is then replaced with a fresh
                            // array, so the item and array taken from words stay unchanged.
                            if (!cloned) {
                                t = (Text) (t.clone());
                                cloned = true;
                            }
                            t.nwsp -= nt.nwsp;
                            t.width -= nt.width;
                            width += kw;
                            nt.width += kw;
                            nt.offset = t.offset;
                            new_words.append(nt);
                            char[] nchars = new char[t.chars.length - k - 1];
                            for (int m = 0; m != nchars.length; m++) {
                                nchars[m] = t.chars[m + k + 1];
                            }
                            t.chars = nchars;
                            k = 0;
                        } else {
                            ++k;
                        }
                    }
                    new_words.append(t);
                }
                words = new_words;
            }
        }
        // Lets align() justify a line that overflows.
        maybe_justify = lb.cur.b.wrap;
    }

    /**
     * Same as the four-argument constructor, and also records the column number.
     */
    public Line(List /* Item */ spans, LineBuffer lb, boolean last,
            Session _session, int _column_number) {
        this(spans, lb, last, _session);
        colNo = _column_number;
    }

    /**
     * Must run once, after construction, since it consumes every inline Space. w is the slack, and
     * a negative value means the line overflows. An overflowing line in a block that wraps is
     * forced to justify (align 3).
     */
    void align() {
        List /* Item */ new_words;
        new_words = new List();

        int w = max_width - width;

        if (w < 0 && maybe_justify) {
            align = 3;
        }

        // go through the words, substitute inline spaces with washers and
        // distribute w among them when justifying
        for (Enumeration e = words.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof Item.Space.Inline) {
                Item.Space spc = (Space) o;
                int w2;
                // When justifying, each space takes as much of w as its range allows, and w
                // shrinks by that amount. With w = 10, optimum 4 and maximum 6, the space becomes
                // 6 and w becomes 8. With w = -3, optimum 4 and minimum 3, it becomes 3 and w
                // becomes -2.
                if (Util.ne0(w) && align == 3) {
                    if (w > 0) {
                        if (spc.maximum - spc.optimum > w) {
                            w2 = spc.optimum + w;
                        } else {
                            w2 = spc.maximum;
                        }
                    } else {
                        if (spc.minimum - spc.optimum < w) {
                            w2 = spc.optimum + w;
                        } else {
                            w2 = spc.minimum;
                        }
                    }
                    w += spc.optimum - w2;
                } else {
                    w2 = spc.optimum;
                }
                // A washer is added only when Util.ne0(w2) holds; other spaces vanish from the
                // line.
                if (Util.ne0(w2)) {
                    new_words.append(new Item.Washer.Inline(w2));
                }
            } else {
                new_words.append(o);
            }
        }
        // Swaps the lists: the old one is cleared and the result of clear() is reused as the next
        // scratch list.
        List old_words = words;
        words = new_words;
        new_words = old_words.clear();

        //
        if (Util.ne0(w)) {
            switch (align) {
            // Leaders are dimensioned against max_width and then share w evenly, round by round. A
            // leader pushed past len_max or len_min is clamped and leaves later rounds. Rounds
            // stop when no leader is left or a round changes neither w nor the set. For example,
            // two leaders of width 10 and w = 30 get 15 each, the next round adds 0, and it stops.
            case 3: {
                List new_spans;
                new_spans = new List();
                for (Enumeration e = words.elements(); e.hasMoreElements();) {
                    Item it;
                    it = (Item) e.nextElement();
                    if (it instanceof Leader) {
                        // we'll need to lay out Leader items here
                        // first we need to dimension them
                        it.dimensions(max_width);
                        new_spans.cons(it);
                    }
                }
                for (; !new_spans.isEmpty();) {
                    int iter = w / new_spans.length();
                    int total_w = w;
                    List new_new_spans = new List();
                    Leader l;
                    int l_w;
                    for (Enumeration e2 = new_spans.elements(); e2
                            .hasMoreElements();) {
                        l = (Item.Leader) e2.nextElement();
                        l_w = l.width + iter;
                        if (l_w > l.len_max) {
                            l_w = adjust_leader_length(l.len_max, l);
                        } else if (l_w < l.len_min) {
                            l_w = adjust_leader_length(l.len_min, l);
                        } else {
                            l_w = adjust_leader_length(l_w, l);
                            new_new_spans.cons(l);
                        }
                        w -= l_w - l.width;
                        l.width = l_w;
                    }
                    if (total_w == w
                            && new_spans.length() == new_new_spans.length()) {
                        break;
                    }
                    new_spans = new_new_spans;
                }
                // Counts characters from varcsp text and spaces from varwsp text. The final
                // character of a trailing Text is left out of the count, or, when its spacing is
                // fixed, its tt.csp is given back to w.
                int n_chars = 0, n_spaces = 0;
                Object last = null;
                for (Enumeration e = words.elements(); e.hasMoreElements();) {
                    last = e.nextElement();
                    if (last instanceof Text) {
                        Text t;
                        t = (Text) last;
                        if (t.tt.varcsp) {
                            n_chars += t.chars.length;
                        }
                        if (t.tt.varwsp) {
                            n_spaces += t.nwsp;
                        }
                    }
                }
                if (last instanceof Text) {
                    Text t;
                    t = (Text) last;
                    if (t.chars.length != 0) {
                        if (t.tt.varcsp) {
                            n_chars -= 1;
                        } else {
                            w += t.tt.csp;
                        }
                    }
                }
                // For positive slack, if w is at least a third of max_width and there are
                // characters, spaces get max_width / n_spaces / 4 and characters share the rest.
                // With max 300, w 120, 10 spaces and 50 characters: wsp = 7 and csp = (120 - 70) /
                // 50 = 1. Otherwise spaces take it all, or characters do when there are no spaces.
                if (w > 0) {
                    if (n_spaces != 0) {
                        if (w * 3 >= max_width && n_chars != 0) {
                            wsp = max_width / n_spaces / 4;
                            csp = (w - wsp * n_spaces) / n_chars;
                        } else {
                            wsp = w / n_spaces;
                        }
                    } else if (n_chars != 0) {
                        csp = w / n_chars;
                    }
                } else {
                    // For negative slack, the split happens only when -n_chars * w * 6 reaches
                    // n_spaces * max_width. The spaces' share then comes from max_width / n_chars
                    // / 8, and the characters take what is left.
                    if (n_spaces != 0) {
                        if (-n_chars * w * 6 >= n_spaces * max_width
                                && n_chars != 0) {
                            wsp = -max_width / n_chars / 8;
                            csp = (w - wsp * n_spaces) / n_chars;
                        } else {
                            wsp = w / n_spaces;
                        }
                    } else if (n_chars != 0) {
                        csp = w / n_chars;
                    }
                }
                Text t;
                // Folds the chosen spacing into each Text's width, so the rectangle pass below
                // measures the justified widths.
                for (Enumeration e = words.elements(); e.hasMoreElements();) {
                    Item it = (Item) e.nextElement();
                    if (it instanceof Text) {
                        t = (Text) it;
                        if (t.tt.varwsp) {
                            t.width += wsp * t.nwsp;
                        }
                        if (t.tt.varcsp) {
                            t.width += csp * t.chars.length;
                        }
                    }
                }
                break;
            }
            // Shifts x by all the slack for 2 and by half for 1, after giving back the trailing
            // Text's csp. For example, w = 40 gives x + 40 or x + 20.
            case 2:
            case 1:
                if (words.last() instanceof Item.Text) {
                    Text t;
                    t = (Text) words.last();
                    if (t.chars.length != 0) {
                        w += t.tt.csp;
                    }
                }
                x += align == 1 ? w / 2 : w;
                break;
            // The slack stays at the end of the line.
            case 0:
            case 6:
                break;
            default:
                throw new InternalException(
                        "Illegal value for align: " + align);
            }
        }

        // reorder the items of spans whose writing mode differs from the line's

        Span curr = null;
        // prev stacks the enclosing Span and prev2 the enclosing lists. Items in a span with the
        // line's writing mode are appended in order. In a span of another mode they are consed, so
        // their order reverses, and Text is copied with cow and reversed by drow. Modes are
        // compared by reference.
        Stack prev = new Stack();
        Attr mode = writing_mode;
        Stack prev2 = new Stack();

        Item i;
        for (Enumeration e = words.elements(); e.hasMoreElements();) {
            i = (Item) e.nextElement();
            if (i instanceof Span) {
                prev.push(curr);
                curr = (Span) i;
                mode = curr.writing_mode;
                prev2.push(new_words);
                new_words = new List();
                if (mode == writing_mode) {
                    new_words.snoc(curr);
                } else {
                    // In a reversed span, the start pushes Item.ends and the closing Ends pushes
                    // curr, so after reversal the Span marker still comes first.
                    new_words.cons(Item.ends);
                }
                continue;
            }
            if (i instanceof Ends) {
                if (mode == writing_mode) {
                    new_words.snoc(Item.ends);
                } else {
                    new_words.cons(curr);
                }
                curr = (Span) prev.pop();
                mode = (curr != null ? curr.writing_mode : writing_mode);
                List new_words2 = new_words;
                new_words = (List) prev2.pop();
                // The finished inner list is appended to or prepended onto the outer list,
                // depending on the outer mode.
                if (mode == writing_mode) {
                    new_words.append(new_words2);
                } else {
                    new_words.prepend(new_words2);
                }
                continue;
            }
            if (mode == writing_mode) {
                new_words.snoc(i);
            } else {
                Item t = i;
                if (t instanceof Text) {
                    t = t.cow();
                    drow((Text) t);
                }
                new_words.cons(t);
            }
        }

        old_words = words;
        words = new_words;
        new_words = old_words.clear();

        // calculate the start and the end of each span
        int r = x;
        prev = new Stack();
        curr = null;
        for (Enumeration e = words.elements(); e.hasMoreElements();) {
            i = (Item) e.nextElement();
            if (i instanceof Span) {
                prev.push(curr);
                curr = (Span) i;
                curr.first_word = true;
                curr.bpb.r[0] = r
                        - curr.bpb.get(Attn.$border_start_width_length).length()
                        - curr.bpb.get(Attn.$padding_start_length).length();
                curr.bpb.writing_mode = writing_mode;
            } else if (i instanceof Ends) {
                curr.bpb.r[2] = r
                        + curr.bpb.get(Attn.$border_end_width_length).length()
                        + curr.bpb.get(Attn.$padding_end_length).length();
                curr.bpb.r[3] = y
                        + curr.offset
                        + curr.ascender
                        + curr.bpb.get(Attn.$border_before_width_length)
                                .length()
                        + curr.bpb.get(Attn.$padding_before_length).length();
                curr.bpb.r[1] = y
                        + curr.offset
                        + curr.descender
                        - curr.bpb.get(Attn.$border_after_width_length)
                                .length()
                        - curr.bpb.get(Attn.$padding_after_length).length();
                curr = (Span) prev.pop();
            } else {
                // The first Inline inside a span sets draw on curr's bpb and on enclosing spans
                // taken from prev, so spans that hold no Inline are not flagged.
                if (i instanceof Inline) {
                    if (curr != null && curr.first_word) {
                        curr.first_word = false;
                        Span s = curr;
                        for (Enumeration e2 = prev.elements(); e2
                                .hasMoreElements();) {
                            if (s.bpb != null) {
                                s.bpb.draw = true;
                            }
                            s = (Span) (e2.nextElement());
                        }
                    }
                    r += ((Inline) i).width;
                    new_words.append(i);
                } else if (i instanceof Washer) {
                    r += ((Washer) i).thickness;
                    new_words.append(i);
                } else {
                    // After the earlier passes only Span, Ends, Inline and Washer are expected;
                    // anything else throws.
                    throw new InternalException(
                            "illegal instruction in line:"
                                    + i.getClass().getName());
                }
            }
        }

        old_words = words;
        words = new_words;
        new_words = old_words.clear();

        // flip left-right
        if (writing_mode == Attr.rl_tb) {
            x = -r;
            for (Enumeration e = words.elements(); e.hasMoreElements();) {
                Object o;
                o = e.nextElement();
                if (o instanceof Text) {
                    o = ((Item) o).cow();
                    drow((Text) o);
                }
                new_words.cons(o);
            }
            words = new_words;
        }
    }

    /**
     * Only patterns 2 and 3 are snapped to multiples of patwidth. Growing rounds down without
     * going below the current width: with patwidth 6 and width 20, a length of 33 gives 30, but 21
     * stays 21. Shrinking rounds up to the next multiple without exceeding the width: 10 gives 12.
     */
    private static int adjust_leader_length(int len, Leader leader) {
        if (leader.leader_pattern != 2
                && leader.leader_pattern != 3)
            return len;

        int pat_w = leader.patwidth;

        if (len > leader.width) {
            int rounded = (len / pat_w) * pat_w;
            if (rounded >= leader.width) {
                return rounded;
            }
        } else if (len < leader.width) {
            int rounded = (len / pat_w) * pat_w + pat_w;
            if (rounded <= leader.width) {
                return rounded;
            }
        }
        return len;
    }

    /**
     * Writes the characters into a new array in reverse order; the old array is left untouched.
     */
    private static void drow(Text t) {
        int j = t.chars.length - 1;
        char save[] = t.chars;
        t.chars = new char[t.chars.length];
        for (int i = 0; i != t.chars.length; i++) {
            t.chars[i] = save[j];
            --j;
        }
    }

    // Thai changing Lib
    private static boolean isUpV(char c) {
        return (c == CH_MAI_HANAKAT || ('\u0e34' <= c && c <= CH_SARA_UEE) || c == CH_YAMAKKAN);
    }

    /**
     * Tones and related upper marks: CH_MAITAIKHU to CH_NIKHAHIT.
     */
    private static boolean isUpTM(char c) {
        return (c >= CH_MAITAIKHU && c <= CH_NIKHAHIT);
    }

    /**
     * Down marks: CH_SARA_U to CH_PHINTHU.
     */
    private boolean isDnTM(char c) {
        return (c >= CH_SARA_U && c <= CH_PHINTHU);
    }

    private boolean isCns(char c) {
        return ('\u0e01' <= c && c <= '\u0e2e');
    }

    /**
     * Unlike isUpV, this covers the whole range from CH_MAI_HANAKAT to CH_SARA_UEE, plus
     * CH_YAMAKKAN.
     */
    private boolean isUpVowel(char c) {
        return ((c - CH_MAI_HANAKAT) >= 0 && (c - CH_SARA_UEE) <= 0)
                            || (CH_YAMAKKAN == c);
    }

    private boolean isTone(char c) {
        return ((c - CH_MAITAIKHU) >= 0 && (c - CH_NIKHAHIT) <= 0);
    }

    private boolean isDownVowel(char c) {
        return ((c - CH_SARA_U) >= 0 && (c - CH_PHINTHU) <= 0);
    }

    /**
     * Down marks map to DWN_GLYPS offsets 0 to 2; tones map from offset 3, since the down range
     * holds 3 code points. Any other character is returned unchanged.
     */
    private char downShift(char ch, int th_enc) {
        if (ch >= CH_SARA_U && ch <= CH_PHINTHU) {
            return DWN_GLYPS[th_enc][ch - CH_SARA_U];
        }
        if (ch >= CH_MAITAIKHU && ch <= CH_NIKHAHIT) {
            return DWN_GLYPS[th_enc][ch - CH_MAITAIKHU + 3];
        }
        return ch;
    }

    /**
     * A tone maps through LFT_DWN_Tones; any other character yields CH_DOTTED_CIRCLE.
     */
    private char left_downShift(char ch, int th_enc) {
        if (ch >= CH_MAITAIKHU && ch <= CH_NIKHAHIT) {
            return LFT_DWN_Tones[th_enc][ch - CH_MAITAIKHU];
        }
        return CH_DOTTED_CIRCLE;
    }

    /**
     * Tones map through LFT_Tones and upper vowels through LFT_Vowels. CH_YAMAKKAN gets a fixed
     * code value only under encoding 0, and anything else is returned unchanged.
     */
    private char leftShift(char ch, int th_enc) {
        if (ch >= CH_MAITAIKHU && ch <= CH_NIKHAHIT) {
            return LFT_Tones[th_enc][ch - CH_MAITAIKHU];
        }
        if (ch >= CH_MAI_HANAKAT && ch <= CH_SARA_UEE) {
            return LFT_Vowels[th_enc][ch - CH_MAI_HANAKAT];
        }
        if (ch == CH_YAMAKKAN && th_enc == 0) {
            return 0x0E7E;
        }
        return ch;
    }
}
