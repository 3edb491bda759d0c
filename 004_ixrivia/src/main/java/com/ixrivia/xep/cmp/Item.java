package com.ixrivia.xep.cmp;

import com.ixrivia.fonts.BadFontDataException;
import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.Metric;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.fmt.BPB;
import com.ixrivia.xep.fmt.BkMaker;
import com.ixrivia.xep.fmt.BodyRegion;
import com.ixrivia.xep.fmt.Instruction;
import com.ixrivia.xep.fmt.InstructionDispatcher;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;

import java.util.Enumeration;

/**
 * A formatting item: one element of the item stream (a Flow) that the compiler builds from the
 * formatting objects and the layout reads. Items are attribute sets themselves (they wrap the
 * attributes of the object they come from); the nested classes are the kinds of items, each
 * handing itself to the overload for its own class in the dispatchers: ItemDispatcher (the
 * formatter), ExceptionDispatcher (out-of-line objects and page-bound marks) and, for the items
 * that end up in page streams, InstructionDispatcher.
 *
 * Inside this file the nested names Exception, Float, Image and Inline hide java.lang.Exception,
 * java.lang.Float, graphics.Image and, inside Washer and Space, Item.Inline.
 */
public abstract class Item extends Xattr {

    /**
     * Bit 0x1: a break opportunity before the item. Bit 0x20: text followed by a soft-hyphen
     * break.
     */
    private short flags = 0;
    private boolean skipped = false;

    /** An item of no element of its own; it reads as an element with no attributes set. */
    public Item() {
        super(AttList.empty);
    }

    public Item(Attributed a) {
        super(a);
    }

    /**
     * Every item that can stand in a flow overrides this with its own static type; reaching the
     * base means an item went into a flow where the formatter has no use for it.
     */
    public void pass(ItemDispatcher d) {
        throw new InternalException("illegal item in flow: " + this);
    }

    public Item setFlags(int flags) {
        this.flags = (short)flags;
        return this;
    }

    final int flags() {
        return flags;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void skip() {
        skipped = true;
    }

    /** A phrase ends before every item that ends a line and before every break opportunity. */
    public boolean breaksPhrase() {
        return breaksLine() || (flags & 1) != 0;
    }

    /** Block-level items end the line being built. */
    public boolean breaksLine() {
        return false;
    }

    /**
     * Whether the line ended by this item is the last line of a paragraph (counting lines for
     * widows stops there); only a forced line end continues the paragraph.
     */
    public boolean breaksBlock() {
        return breaksLine();
    }

    /** Items between display spaces keep them from merging. */
    public boolean breaksDisplaySpace() {
        return false;
    }

    /** Items between inline spaces keep them from merging. */
    public boolean breaksInlineSpace() {
        return false;
    }

    /** Control and closing items leave the filled state of a thread as it is. */
    public boolean keepsFilled() {
        return false;
    }

    /** Items flagged ss follow the item before them at once: no savepoint or hand-over between. */
    public boolean ss() {
        return false;
    }

    /** Copy-on-write: items whose geometry the layout changes are copied before use. */
    public Item cow() {
        return this;
    }

    /** Resolves the lengths that are relative to the available width. */
    public void dimensions(int width) {
    }

    public String toString() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    // Attribute helpers

    /** A length, or a share of base for a percentage; anything else (auto, normal) gives dflt. */
    static int len(Attr a, int base, int dflt) {
        if (a instanceof Attr.Length)
            return a.length();
        if (a instanceof Attr.Ratio)
            return (int)Math.round(a.ratio() * base);
        return dflt;
    }

    static int len(Attr a, int base) {
        return len(a, base, 0);
    }

    /**
     * Puts the paddings and the after margin given in percent as lengths, shares of width, as the
     * layout reads them; each new width resolves them anew.
     */
    void lengths(int width) {
        Attn[] names = { Attn.$padding_before_length, Attn.$padding_after_length,
            Attn.$padding_start_length, Attn.$padding_end_length, Attn.$margin_after };
        for (int i = 0; i < names.length; i++) {
            reset(names[i]);
            if (get(names[i]) instanceof Attr.Ratio)
                put(names[i], Attr.newLength(len(get(names[i]), width)));
        }
    }

    static boolean isWord(Attr a, String word) {
        return a instanceof Attr.Word && word.equals(a.word());
    }

    static int count(Attr a, int dflt) {
        return a instanceof Attr.Count ? a.count() : dflt;
    }

    // Static singletons

    public static final Ends ends = new Ends();
    public static final Eofl eofl = new Eofl();
    public static final Empty empty = new Empty();
    public static final Filled filled = new Filled();
    public static final Endb endb = new Endb("endb");
    public static final Endb endf = new Endb("endf");
    public static final Endb endli = new Endb("endli");
    public static final Endl endl = new Endl();
    public static final Endw endw = new Endw();
    public static final FootnotesPending footnotesPending = new FootnotesPending();
    public static final FootnotesAppended footnotesAppended = new FootnotesAppended();

    // Text traits and property lists

    /**
     * The font and spacing of a run of text, resolved from the attributes through the font
     * catalog. wst holds white-space-treatment: 0x1 drops blanks before a line end, 0x2 and 0x4
     * drop them at a line start (0x2 when a line is emitted, 0x4 as they arrive); ignore and
     * ignore-if-surrounding-linefeed set all three, preserve none.
     */
    public static class TextTraits implements Cloneable {
        public List fonts;
        public FontRecord te;
        public String font_family;
        public int font_weight;
        public String font_style;
        public String font_variant;
        public String language;
        public int font_size;
        public double font_stretch;
        public Attr color;
        public int csp;
        public boolean varcsp;
        public int wsp;
        public boolean varwsp;
        public int wst;
        public boolean merge_white_space;
        public boolean thai_case = false;
        public int font_thai_encoding = 0;
        public int line_height;
        public int ascender;
        public int descender;
        private Attr altitude;
        private Attr depth;
        /** The traits as made, which the copies for other fonts of the list keep. */
        private TextTraits primary = this;

        public TextTraits(Attributed a, Session session) {
            font_family = a.get(Attn.$font_family).toString();
            font_weight = weight(a.get(Attn.$font_weight));
            font_style = a.get(Attn.$font_style).toString();
            font_variant = a.get(Attn.$font_variant).toString();
            Attr lang = a.get(Attn.$language);
            language = lang == Attr.none || !(lang instanceof Attr.Word) ? null : lang.word();
            font_size = len(a.get(Attn.$font_size), 12000, 12000);
            Attr stretch = a.get(Attn.$font_stretch);
            font_stretch = stretch instanceof Attr.Ratio ? stretch.ratio() : 1.0;
            color = a.get(Attn.$color);
            // A spacing given as one length is fixed; "normal" or a range may vary when lines are
            // justified.
            Attr lopt = a.get(Attn.$letter_spacing_optimum);
            csp = len(lopt, font_size);
            varcsp = !(lopt instanceof Attr.Length)
                || len(a.get(Attn.$letter_spacing_minimum), font_size, csp) != len(a.get(Attn.$letter_spacing_maximum), font_size, csp);
            Attr wopt = a.get(Attn.$word_spacing_optimum);
            wsp = len(wopt, font_size);
            varwsp = !(wopt instanceof Attr.Length)
                || len(a.get(Attn.$word_spacing_minimum), font_size, wsp) != len(a.get(Attn.$word_spacing_maximum), font_size, wsp);
            Attr treatment = a.get(Attn.$white_space_treatment);
            if (isWord(treatment, "preserve"))
                wst = 0;
            else if (isWord(treatment, "ignore-if-before-linefeed"))
                wst = 0x1;
            else if (isWord(treatment, "ignore-if-after-linefeed"))
                wst = 0x6;
            else
                wst = 0x7;
            merge_white_space = session.config.MERGE_WHITE_SPACE;
            line_height = len(a.get(Attn.$line_height_optimum), font_size, font_size * 6 / 5);
            altitude = a.get(Attn.$text_altitude);
            depth = a.get(Attn.$text_depth);
            fonts = session.findAllFonts(font_family, font_weight, font_style, font_variant, language);
            te = first(fonts, font_size);
            if (te == null)
                throw new InternalException("no font for font-family '" + font_family + "'");
            metrics();
        }

        /**
         * The first font whose metric can be read, preferring one made for this size (fonts of
         * a single size, such as AFP raster fonts, give their point size).
         */
        static FontRecord first(List fonts, int font_size) {
            FontRecord any = null;
            for (Enumeration e = fonts.elements(); e.hasMoreElements(); ) {
                FontRecord f = (FontRecord)e.nextElement();
                if (metric(f) == null)
                    continue;
                if (f.size == 0 || f.size * 1000 == font_size)
                    return f;
                if (any == null)
                    any = f;
            }
            return any;
        }

        /** A font weight as a number; the keywords are aliases the parser has resolved already. */
        static int weight(Attr w) {
            if (w instanceof Attr.Count)
                return w.count();
            if (isWord(w, "bold") || isWord(w, "bolder"))
                return 700;
            if (isWord(w, "lighter"))
                return 300;
            return 400;
        }

        /** Ascender, descender and the Thai shaping of the chosen font at this size. */
        private void metrics() {
            Metric m = te.getMetric();
            float asc = m.ascender != Metric.UNDEF ? m.ascender
                      : m.fontBBox != null ? m.fontBBox[3] : 800;
            float desc = m.descender != Metric.UNDEF ? m.descender
                       : m.fontBBox != null ? m.fontBBox[1] : -200;
            ascender = altitude instanceof Attr.Length ? altitude.length()
                     : (int)Math.round(asc * font_size / 1000.0);
            descender = depth instanceof Attr.Length ? -depth.length()
                      : (int)Math.round(desc * font_size / 1000.0);
            try {
                font_thai_encoding = te.getThaiShaping();
            } catch (RuntimeException e) {
                font_thai_encoding = 0;
            }
        }

        /** The metric of a font, or null when its data cannot be read (the font record reports why). */
        static Metric metric(FontRecord f) {
            try {
                return f.getMetric();
            } catch (BadFontDataException e) {
                return null;
            }
        }

        /** True when the font has every character that is to be drawn. */
        static boolean covers(FontRecord f, char[] chars, int len) {
            Metric m = metric(f);
            if (m == null)
                return false;
            for (int i = 0; i != len; i++) {
                char c = chars[i];
                if (c != ' ' && c != '\u00A0' && !m.exists(c))
                    return false;
            }
            return true;
        }

        /**
         * The traits for a run of text: the traits as made, or a copy with the first font of the
         * family list that has all its characters. When no font has them all, the first font
         * stays. A run after one set in another font goes back to the first font.
         */
        TextTraits select(char[] chars, int len) {
            if (fonts.length() < 2 || covers(primary.te, chars, len))
                return primary;
            for (Enumeration e = fonts.elements(); e.hasMoreElements(); ) {
                FontRecord f = (FontRecord)e.nextElement();
                if (f != primary.te && covers(f, chars, len)) {
                    if (f == te)
                        return this;
                    TextTraits tt = (TextTraits)clone();
                    tt.te = f;
                    tt.metrics();
                    return tt;
                }
            }
            return primary;
        }

        /** The advance of the characters in this font, at this size and stretch, without spacing. */
        public int width(char[] chars, int len) {
            Metric m = te.getMetric();
            double w = 0;
            for (int i = 0; i != len; i++) {
                CharMetrics cm = m.ucm(chars[i]);
                // A no-break space the font lacks is as wide as a space, which a line turns it into.
                if (cm == null && chars[i] == '\u00A0')
                    cm = m.ucm(' ');
                if (cm == null)
                    cm = m.missingGlyph;
                if (cm != null && cm.wx != Metric.UNDEF)
                    w += cm.wx;
                else if (m.wx != Metric.UNDEF)
                    w += m.wx;
            }
            return (int)Math.round(w * font_stretch * font_size / 1000.0);
        }

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalException(e.getMessage());
            }
        }
    }

    /** Properties given by child elements of a block (first-line properties, rulers), by element id. */
    public static class PropList {
        private final Hashtable tab = new Hashtable();

        public void put(short eid, AttList attlist) {
            tab.put(new Short(eid), attlist);
        }

        public AttList get0(short eid) {
            return (AttList)tab.get(new Short(eid));
        }

        public boolean contains(short eid) {
            return tab.containsKey(new Short(eid));
        }
    }

    // Inline items

    /** Content of a line; offset is the shift of its baseline. */
    public static abstract class Inline extends Item {
        public int width = 0;
        public int ascender = 0;
        public int descender = 0;
        public int offset = 0;

        Inline() {
        }

        Inline(Attributed a) {
            super(a);
        }

        public boolean breaksDisplaySpace() {
            return true;
        }

        public boolean breaksInlineSpace() {
            return true;
        }

        /** The baseline shift of sub, super, a length or a share of the line height. */
        static int shift(Attr bs, TextTraits tt) {
            if (bs == Attr.sub)
                return -tt.font_size / 5;
            if (bs == Attr.supper)
                return tt.font_size / 3;
            return len(bs, tt.line_height);
        }
    }

    /**
     * An inline object (inline, basic-link, bidi-override, the span of a leader or graphic). Its
     * indents add up from the enclosing spans; a copy of it is made for each line it is on, and
     * the layout gives that copy its area (bpb).
     */
    public static class Span extends Inline {
        public BPB.Inline bpb = null;
        public Hashtable markers = null;
        public TextTraits tt;
        public Attr writing_mode;
        public int start_indent = 0;
        public int end_indent = 0;
        public boolean first_word = false;
        public Integer sno;

        public Span(Attributed a, Session session) {
            super(a);
            sno = new Integer(session.nextno());
            tt = new TextTraits(a, session);
            // A direction given (bidi-override, or the wrapper of a run in the other direction)
            // sets the direction of the span's content.
            writing_mode = !a.containsKey(Attn.$direction) ? a.get(Attn.$writing_mode)
                : a.get(Attn.$direction) == Attr.rtl ? Attr.rl_tb : Attr.lr_tb;
            ascender = tt.ascender;
            descender = tt.descender;
            offset = shift(a.get(Attn.$baseline_shift), tt);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        /** Indents and baseline from the enclosing span; lengths in percent are shares of width. */
        public void dimensions(Span parent, int width) {
            lengths(width);
            start_indent = parent.start_indent
                + len(get(Attn.$margin_start), width)
                + len(get(Attn.$border_start_width_length), width)
                + len(get(Attn.$padding_start_length), width);
            end_indent = parent.end_indent
                + len(get(Attn.$margin_end), width)
                + len(get(Attn.$border_end_width_length), width)
                + len(get(Attn.$padding_end_length), width);
            ascender = tt.ascender;
            descender = tt.descender;
            offset = parent.offset + shift(get(Attn.$baseline_shift), tt);
        }

        public boolean breaksInlineSpace() {
            return false;
        }

        public Item cow() {
            return (Item)clone();
        }

        public String toString() {
            return super.toString() + "#" + sno;
        }
    }

    /** A basic-link: its per-line areas carry the destination (internal or external). */
    public static class Anchor extends Span {
        public Anchor(Attributed a, Session session) {
            super(a, session);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }
    }

    /** The end of the innermost open span. */
    public static class Ends extends Item {
        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksDisplaySpace() {
            return true;
        }
    }

    /** A run of text, measured in the font its traits select. */
    public static class Text extends Inline implements Instruction {
        public char[] chars;
        public int nwsp = 0;
        public TextTraits tt;

        /**
         * The first len characters. The traits of the previous text are taken over when it has
         * the same attributes.
         */
        public Text(char[] c, int len, Attributed a, Session session, Attributed prevA, TextTraits prevTT) {
            super(a);
            chars = new char[len];
            System.arraycopy(c, 0, chars, 0, len);
            tt = (a == prevA && prevTT != null ? prevTT : new TextTraits(a, session)).select(chars, len);
            offset = shift(a.get(Attn.$baseline_shift), tt);
            measure();
        }

        public Text(String s, Attributed a, Session session) {
            this(s.toCharArray(), s.length(), a, session, null, null);
        }

        /**
         * Width is the advance of the glyphs plus letter spacing on each character and word
         * spacing on each space, no-break spaces included; nwsp counts the plain spaces.
         */
        public void measure() {
            nwsp = 0;
            int nbsp = 0;
            for (int i = 0; i != chars.length; i++)
                if (chars[i] == ' ')
                    nwsp++;
                else if (chars[i] == '\u00A0')
                    nbsp++;
            width = tt.width(chars, chars.length) + tt.csp * chars.length + tt.wsp * (nwsp + nbsp);
            ascender = tt.ascender;
            descender = tt.descender;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public boolean isHyphenated() {
            return (flags() & 0x20) != 0;
        }

        /** Blank text that is dropped at line ends neither separates nor ends spaces. */
        public boolean breaksDisplaySpace() {
            return nwsp != chars.length || tt.wst == 0;
        }

        public boolean breaksInlineSpace() {
            return nwsp != chars.length;
        }

        public Item cow() {
            return (Item)clone();
        }

        public String toString() {
            return super.toString() + "(" + new String(chars) + ")";
        }
    }

    /**
     * A page-number citation: a placeholder of PAGE_ID_WIDTH thousandths of an em until the pages
     * are known. It has traits of its own, so a line never merges it with the text beside it, and
     * a digit in place of the number, so that the layout does not take it for blank text.
     */
    public static class PageId extends Text {
        public PageId(Attributed a, Session session) {
            super(new char[] {'0'}, 1, a, session, null, null);
            width = session.config.PAGE_ID_WIDTH * tt.font_size / 1000;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public String toString() {
            return "PageId(" + (containsKey(Attn.$ref_id) ? get(Attn.$ref_id).toString() : "") + ")";
        }
    }

    /** A citation of the last page of an element: it asks for the key its Lid registers. */
    public static class PageLid extends PageId {
        public PageLid(Attributed a, Session session) {
            super(a, session);
            if (a.containsKey(Attn.$ref_id))
                put(Attn.$ref_id, Lid.key(a.get(Attn.$ref_id)));
        }
    }

    /**
     * A leader: leader_pattern is 0 space, 1 rule, 2 dots, 3 use-content. Its lengths are
     * resolved against the line width; width is the optimum until a line stretches it. Its
     * baseline shift is that of the span made of the same element, which the line adds.
     */
    public static class Leader extends Inline implements Instruction {
        public Span span = null;
        public short leader_pattern;
        public int len_min, len_max, patwidth;
        public int thickness;
        public TextTraits tt;

        public Leader(Attributed a, Session session) {
            super(a);
            tt = new TextTraits(a, session);
            Attr pattern = a.get(Attn.$leader_pattern);
            leader_pattern = isWord(pattern, "rule") ? (short)1
                           : isWord(pattern, "dots") ? (short)2
                           : isWord(pattern, "use-content") ? (short)3 : (short)0;
            thickness = len(a.get(Attn.$rule_thickness), 0);
            Attr pw = a.get(Attn.$leader_pattern_width);
            if (leader_pattern == 2)
                patwidth = tt.width(new char[] {'.'}, 1) + tt.csp;
            else if (leader_pattern == 3) {
                String dot = a.get(Attn.$leader_dot).toString();
                patwidth = tt.width(dot.toCharArray(), dot.length()) + tt.csp * dot.length();
            }
            // A given width below the pattern's own counts as use-font-metrics; a pattern of no
            // width (an empty use-content) leaves only space.
            if (pw instanceof Attr.Length && pw.length() > patwidth)
                patwidth = pw.length();
            if (patwidth <= 0 && leader_pattern != 1)
                leader_pattern = 0;
            if (leader_pattern == 1) {
                ascender = thickness;
                descender = 0;
            } else {
                ascender = tt.ascender;
                descender = tt.descender;
            }
            dimensions(0);
        }

        public void dimensions(int width) {
            len_min = len(get(Attn.$leader_length_minimum), width);
            this.width = len(get(Attn.$leader_length_optimum), width);
            len_max = len(get(Attn.$leader_length_maximum), width);
            if (len_max < len_min)
                len_max = len_min;
            if (this.width < len_min)
                this.width = len_min;
            if (this.width > len_max)
                this.width = len_max;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public Item cow() {
            return (Item)clone();
        }
    }

    /**
     * An external graphic. Its viewport (width by ascender) stands on the baseline; the image is
     * scaled to content_width by content_height and placed at content_x, content_y from the
     * viewport's start and before edges. Its baseline shift is that of its span, as for a leader.
     */
    public static class Image extends Inline implements Instruction {
        public Span span = null;
        public com.ixrivia.graphics.Image image;
        public int content_width, content_height, content_x = 0, content_y = 0;
        public double scale_x = 1, scale_y = 1;

        public Image(Attributed a, Session session) {
            super(a);
            image = session.config.imageFactory.makeImage(
                a.get(Attn.$src),
                a.containsKey(Attn.$image_base_url) ? a.get(Attn.$image_base_url) : null,
                a.get(Attn.$content_type),
                session);
            dimensions(0);
        }

        /** A content size: auto gives -1, scale-to-fit the viewport, a percentage a share of the intrinsic size. */
        private static int content(Attr a, int intrinsic, int viewport) {
            if (a instanceof Attr.Length)
                return a.length();
            if (a instanceof Attr.Ratio)
                return (int)Math.round(a.ratio() * intrinsic);
            if (isWord(a, "scale-to-fit")
                || isWord(a, "scale-down-to-fit") && viewport < intrinsic
                || isWord(a, "scale-up-to-fit") && viewport > intrinsic)
                return viewport == Integer.MIN_VALUE ? intrinsic : viewport;
            return -1;
        }

        public void dimensions(int width) {
            int iw = image == null ? 0 : (int)Math.round(image.width * 1000);
            int ih = image == null ? 0 : (int)Math.round(image.height * 1000);
            int vw = Attr.dim_range(this, Attn.$inline_progression_dimension_minimum,
                                    Attn.$inline_progression_dimension_optimum,
                                    Attn.$inline_progression_dimension_maximum, width);
            int vh = Attr.dim_range(this, Attn.$block_progression_dimension_minimum,
                                    Attn.$block_progression_dimension_optimum,
                                    Attn.$block_progression_dimension_maximum, 0);
            int cw = content(get(Attn.$content_width), iw, vw);
            int ch = content(get(Attn.$content_height), ih, vh);
            boolean uniform = !isWord(get(Attn.$scaling), "non-uniform");
            if (cw < 0 && ch < 0) {
                cw = iw;
                ch = ih;
            } else if (cw < 0)
                cw = uniform && ih != 0 ? (int)Math.round((double)ch * iw / ih) : iw;
            else if (ch < 0)
                ch = uniform && iw != 0 ? (int)Math.round((double)cw * ih / iw) : ih;
            else if (uniform && iw != 0 && ih != 0) {
                // Both sizes given: the smaller scale wins, so the image keeps its proportions.
                double s = Math.min((double)cw / iw, (double)ch / ih);
                cw = (int)Math.round(s * iw);
                ch = (int)Math.round(s * ih);
            }
            content_width = cw;
            content_height = ch;
            scale_x = iw == 0 ? 1 : (double)cw / iw;
            scale_y = ih == 0 ? 1 : (double)ch / ih;
            this.width = vw != Integer.MIN_VALUE ? vw : cw;
            ascender = vh != Integer.MIN_VALUE ? vh : ch;
            descender = 0;
            // The content sits in the viewport as text-align and display-align say.
            Attr ta = get(Attn.$text_align), da = get(Attn.$display_align);
            content_x = isWord(ta, "center") ? (this.width - cw) / 2 : isWord(ta, "end") ? this.width - cw : 0;
            content_y = da == Attr.center ? (ascender - ch) / 2 : da == Attr.after ? ascender - ch : 0;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public Item cow() {
            return (Item)clone();
        }
    }

    // Washers and spaces

    /** A fixed extent, inline or in the block-progression direction. */
    public static abstract class Washer extends Item {
        public int thickness = 0;

        Washer() {
        }

        Washer(Attributed a) {
            super(a);
        }

        public static class Inline extends Washer implements Instruction {
            public Inline(int thickness) {
                this.thickness = thickness;
            }

            public void pass(ItemDispatcher d) {
                d.process(this);
            }

            public void pass(InstructionDispatcher d) {
                d.process(this);
            }

            public boolean breaksDisplaySpace() {
                return true;
            }

            public boolean breaksInlineSpace() {
                return true;
            }
        }

        public static class Display extends Washer {
            public Display(int thickness) {
                this.thickness = thickness;
            }

            public void pass(ItemDispatcher d) {
                d.process(this);
            }

            public boolean breaksLine() {
                return true;
            }

            public boolean breaksDisplaySpace() {
                return true;
            }
        }
    }

    /**
     * A space with minimum, optimum and maximum, precedence (FORCE for force) and conditionality.
     * Adjacent spaces merge (merge); the accumulator made by the empty constructor is nil until
     * the first merge. A space is nil when it adds nothing.
     */
    public static abstract class Space extends Washer {
        public static final int FORCE = Integer.MAX_VALUE;
        public int optimum = 0, minimum = 0, maximum = 0, precedence = 0;
        public boolean retain = false, nil = true;
        private Attr amin, aopt, amax;

        Space() {
        }

        Space(Attributed a, String name) {
            super(a);
            Attn[] c = components(name);
            amin = a.get(c[0]);
            aopt = a.get(c[1]);
            amax = a.get(c[2]);
            Attr p = a.get(c[3]);
            precedence = p == Attr.force ? FORCE : count(p, 0);
            retain = a.get(c[4]) == Attr.retain;
            nil = zero(amin) && zero(aopt) && zero(amax) && precedence == 0;
            dimensions(0);
        }

        private static boolean zero(Attr a) {
            return a instanceof Attr.Length ? a.length() == 0
                 : a instanceof Attr.Ratio ? a.ratio() == 0 : true;
        }

        /** minimum, optimum, maximum, precedence and conditionality of the named space. */
        static Attn[] components(String name) {
            if (name.equals("space-before"))
                return new Attn[] { Attn.$space_before_minimum, Attn.$space_before_optimum, Attn.$space_before_maximum,
                                    Attn.$space_before_precedence, Attn.$space_before_conditionality };
            if (name.equals("space-after"))
                return new Attn[] { Attn.$space_after_minimum, Attn.$space_after_optimum, Attn.$space_after_maximum,
                                    Attn.$space_after_precedence, Attn.$space_after_conditionality };
            if (name.equals("space-start"))
                return new Attn[] { Attn.$space_start_minimum, Attn.$space_start_optimum, Attn.$space_start_maximum,
                                    Attn.$space_start_precedence, Attn.$space_start_conditionality };
            if (name.equals("space-end"))
                return new Attn[] { Attn.$space_end_minimum, Attn.$space_end_optimum, Attn.$space_end_maximum,
                                    Attn.$space_end_precedence, Attn.$space_end_conditionality };
            throw new InternalException("no space named " + name);
        }

        /**
         * Percentages are shares of width; minimum and maximum are kept around the optimum. The
         * accumulator and the parts that merge returns have nothing to resolve.
         */
        public void dimensions(int width) {
            if (aopt == null)
                return;
            optimum = len(aopt, width);
            minimum = len(amin, width, optimum);
            maximum = len(amax, width, optimum);
            if (minimum > optimum)
                minimum = optimum;
            if (maximum < optimum)
                maximum = optimum;
            thickness = optimum;
        }

        private void take(Space s) {
            optimum = s.optimum;
            minimum = s.minimum;
            maximum = s.maximum;
            precedence = s.precedence;
            retain = s.retain;
        }

        /**
         * Merges s into this accumulator and returns what it adds to the space already resolved:
         * forcing spaces add up and suppress the others; otherwise the higher precedence wins, and
         * at equal precedence the larger optimum. The part returned may be negative when a space
         * of higher precedence replaces a larger one.
         */
        public Space merge(Space s) {
            int opt0 = nil ? 0 : optimum, min0 = nil ? 0 : minimum, max0 = nil ? 0 : maximum;
            if (nil)
                take(s);
            else if (precedence == FORCE && s.precedence == FORCE) {
                optimum += s.optimum;
                minimum += s.minimum;
                maximum += s.maximum;
                retain |= s.retain;
            } else if (s.precedence == FORCE
                       || precedence != FORCE
                          && (s.precedence > precedence
                              || s.precedence == precedence && s.optimum > optimum))
                take(s);
            nil = false;
            thickness = optimum;
            Space left = (Space)s.clone();
            left.aopt = null;
            left.optimum = optimum - opt0;
            left.minimum = minimum - min0;
            left.maximum = maximum - max0;
            left.thickness = left.optimum;
            left.nil = false;
            return left;
        }

        public String toString() {
            return super.toString() + "[" + minimum + "," + optimum + "," + maximum
                + (precedence == FORCE ? ",force" : "," + precedence) + (retain ? ",retain" : "") + "]";
        }

        public static class Inline extends Space {
            public Inline() {
            }

            public Inline(Span s, String name) {
                super(s, name);
            }

            public void pass(ItemDispatcher d) {
                d.process(this);
            }

            public boolean breaksDisplaySpace() {
                return true;
            }

            public Item cow() {
                return (Item)clone();
            }
        }

        public static class Display extends Space {
            public Display() {
            }

            public Display(Block b, String name) {
                super(b, name);
            }

            public void pass(ItemDispatcher d) {
                d.process(this);
            }

            public boolean breaksLine() {
                return true;
            }

            public boolean ss() {
                return true;
            }
        }
    }

    // Blocks

    /**
     * A block-level object. Its indents are resolved by dimensions: start_indent and end_indent
     * from the reference area's edges to the content rectangle, before_indent and after_indent
     * the parts of the block taken at the top and bottom of each area (border and padding whole:
     * a discarded side is only not drawn); all of them include the parent's, except under a
     * frame, whose content edges they start from. align and align_last are 0 start, 1 center,
     * 2 end, 3 justify, 4 inside, 5 outside, 6 start after a justified line.
     */
    public static class Block extends Item {
        public Integer bno;
        public BPB.Block bpb = null;
        public PropList proplist = new PropList();
        public Hashtable markers = null;
        public TextTraits tt;
        public Attr writing_mode;
        public boolean wrap, keep_together, collapse = true;
        public int start_indent = 0, end_indent = 0, before_indent = 0, after_indent = 0;
        public int text_indent = 0, last_indent = 0;
        public short align, align_last;
        public int widows, orphans;
        public Level level = null;
        public int base = Integer.MIN_VALUE, content_width = Integer.MIN_VALUE, gap = 0;
        public short displace;
        public int[] abs_margin = new int[4];

        public Block(Attributed a, Session session) {
            super(a);
            bno = new Integer(session.nextno());
            tt = new TextTraits(a, session);
            writing_mode = a.get(Attn.$writing_mode);
            wrap = !isWord(a.get(Attn.$wrap_option), "no-wrap");
            keep_together = a.get(Attn.$keep_together_within_column) != Attr.auto
                         || a.get(Attn.$keep_together_within_page) != Attr.auto;
            boolean rl = writing_mode == Attr.rl_tb;
            align = align(a.get(Attn.$text_align), rl);
            Attr last = a.get(Attn.$text_align_last);
            align_last = isWord(last, "relative") ? (align == 3 ? (short)6 : align) : align(last, rl);
            widows = count(a.get(Attn.$widows), 2);
            orphans = count(a.get(Attn.$orphans), 2);
            Attr id = a.get(Attn.$intrusion_displace);
            displace = isWord(id, "none") ? (short)0
                     : isWord(id, "line") ? (short)1
                     : isWord(id, "indent") ? (short)2
                     : isWord(id, "block") ? (short)3
                     : this instanceof Frame ? (short)3 : (short)1;
        }

        private static short align(Attr a, boolean rl) {
            if (isWord(a, "center"))
                return 1;
            if (isWord(a, "end"))
                return 2;
            if (isWord(a, "justify"))
                return 3;
            if (isWord(a, "inside"))
                return 4;
            if (isWord(a, "outside"))
                return 5;
            if (isWord(a, "left"))
                return rl ? (short)2 : (short)0;
            if (isWord(a, "right"))
                return rl ? (short)0 : (short)2;
            return 0;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        /**
         * Resolves the indents in a reference area of the given width. prev is the enclosing
         * block, lb the nearest enclosing list (for label-end() and body-start()), lindtab keeps
         * their values for the area. A frame with an inline-progression-dimension gets that
         * content width; gap is what is left of the width available to it.
         */
        public void dimensions(Block prev, ListBlock lb, Hashtable lindtab, int width) {
            lengths(width);
            boolean framed = prev instanceof Frame;
            int ps = framed ? 0 : prev.start_indent;
            int pe = framed ? 0 : prev.end_indent;
            start_indent = indent(Attn.$start_indent, Attn.$margin_start, Attn.$padding_start_length,
                                  Attn.$border_start_width_length, ps, lb, lindtab, width);
            end_indent = indent(Attn.$end_indent, Attn.$margin_end, Attn.$padding_end_length,
                                Attn.$border_end_width_length, pe, lb, lindtab, width);
            int margin_before = len(get(Attn.$margin_before), width);
            int margin_after = len(get(Attn.$margin_after), width);
            before_indent = (framed ? 0 : prev.before_indent)
                + len(get(Attn.$border_before_width_length), width)
                + len(get(Attn.$padding_before_length), width);
            after_indent = (framed ? 0 : prev.after_indent) + margin_after
                + len(get(Attn.$border_after_width_length), width)
                + len(get(Attn.$padding_after_length), width);
            text_indent = len(get(Attn.$text_indent), width);
            last_indent = len(get(Attn.$last_line_end_indent), width);
            base = width - start_indent - end_indent;
            content_width = this instanceof Frame
                ? Attr.dim_range(this, Attn.$inline_progression_dimension_minimum,
                                 Attn.$inline_progression_dimension_optimum,
                                 Attn.$inline_progression_dimension_maximum, width)
                : Integer.MIN_VALUE;
            if (content_width != Integer.MIN_VALUE) {
                gap = base - content_width;
                end_indent = width - start_indent - content_width;
            } else
                gap = 0;
            abs_margin[0] = margin_before;
            abs_margin[1] = margin_after;
            abs_margin[2] = start_indent - ps - len(get(Attn.$padding_start_length), width)
                - len(get(Attn.$border_start_width_length), width);
            abs_margin[3] = end_indent - pe - len(get(Attn.$padding_end_length), width)
                - len(get(Attn.$border_end_width_length), width);
        }

        /**
         * A margin puts the content edge at the inherited indent plus margin, padding and border;
         * otherwise the indent given (or inherited) holds; label-end() and body-start() come from
         * the enclosing list.
         */
        private int indent(Attn indent, Attn margin, Attn padding, Attn border, int inherited,
                           ListBlock lb, Hashtable lindtab, int width) {
            Attr m = containsKey(margin) ? get(margin) : null;
            if (m instanceof Attr.Length || m instanceof Attr.Ratio)
                return inherited + len(m, width) + len(get(padding), width) + len(get(border), width);
            if (!containsKey(indent))
                return inherited;
            Attr v = get(indent);
            if (v instanceof Attr.Word)
                return listIndent(v.word(), lb, lindtab, width, inherited);
            return len(v, width, inherited);
        }

        /**
         * body-start() is the list's start indent plus provisional-distance-between-starts;
         * label-end() is the width less that and less provisional-label-separation. The first
         * value found for a list in an area is kept for it.
         */
        private static int listIndent(String word, ListBlock lb, Hashtable lindtab, int width, int inherited) {
            if (lindtab != null && lindtab.containsKey(word))
                return ((Integer)lindtab.get(word)).intValue();
            if (lb == null)
                return inherited;
            int pdbs = len(lb.get(Attn.$provisional_distance_between_starts), width);
            int pls = len(lb.get(Attn.$provisional_label_separation), width);
            int value;
            if (word.startsWith("body-start:"))
                value = lb.start_indent + pdbs;
            else if (word.startsWith("label-end:"))
                value = width - (lb.start_indent + pdbs - pls);
            else
                return inherited;
            if (lindtab != null)
                lindtab.put(word, new Integer(value));
            return value;
        }

        public String toString() {
            return super.toString() + "#" + bno;
        }
    }

    public static class ListBlock extends Block {
        public ListContext context;

        public ListBlock(Attributed a, ListContext context) {
            super(a, context.session);
            this.context = context;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }
    }

    public static class ListItem extends Block {
        public ListItem(Attributed a, Session session) {
            super(a, session);
        }
    }

    /** A reference area: mode 0 normal, 1 the body of a rotated container, 2 absolute or fixed. */
    public static class Frame extends Block {
        public short mode = 0;

        public Frame(Attributed a, Session session) {
            super(a, session);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }
    }

    /** A table; header and footer are the flows repeated at breaks. */
    public static class Table extends Frame {
        public TableContext context;
        public Flow header = new Flow();
        public Flow footer = new Flow();

        public Table(Attributed a, TableContext context) {
            super(a, context.session);
            this.context = context;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }
    }

    /** The end of a block; endf and endli close frames and list items. */
    public static class Endb extends Item {
        private final String name;

        Endb(String name) {
            this.name = name;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }

        public boolean ss() {
            return true;
        }

        public String toString() {
            return name;
        }
    }

    /** A forced line end within a block. */
    public static class Endl extends Item {
        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean breaksBlock() {
            return false;
        }

        public boolean breaksDisplaySpace() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }
    }

    /** The start of a block spanning all columns; it carries the section's attributes. */
    public static class Wide extends Item {
        public Wide(Attributed a, Session session) {
            super(a);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean breaksDisplaySpace() {
            return true;
        }
    }

    public static class Endw extends Item {
        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean breaksDisplaySpace() {
            return true;
        }

        public boolean ss() {
            return true;
        }
    }

    /** A point where nothing breakable has been placed yet since the last one. */
    public static class Empty extends Item {
        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }
    }

    /** A point after which the content so far counts as placed (the end of a cell or row). */
    public static class Filled extends Item implements Instruction {
        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean breaksDisplaySpace() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }
    }

    /** The end of a flow. */
    public static class Eofl extends Item {
        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }

        public boolean ss() {
            return true;
        }
    }

    public static class FootnotesAppended extends Item {
        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }
    }

    /** The blocks (by number) whose bottoms are levelled, e.g. the cells of a table row. */
    public static class Level extends Item {
        public List bnos = new List();

        public Level() {
        }

        public void register(Block b) {
            bnos.append(b.bno);
            b.level = this;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean breaksDisplaySpace() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }

        public boolean ss() {
            return true;
        }
    }

    // Flow control

    /** An item with a label id, resolved to a flow position by Flow.ld. */
    public static abstract class Fctl extends Item {
        public String id = null;
        public Flow adr = null;

        Fctl(String id) {
            this.id = id;
        }

        Fctl(Flow adr) {
            this.adr = adr;
        }

        public boolean keepsFilled() {
            return true;
        }

        public String toString() {
            return super.toString() + "(" + id + ")";
        }
    }

    /** Continues at adr; it may stand in inline content, where it breaks nothing. */
    public static class Jump extends Fctl {
        public Jump(String id) {
            super(id);
        }

        public Jump(Flow adr) {
            super(adr);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }
    }

    /** Starts a thread at adr (a table or list cell). */
    public static class Fork extends Fctl {
        public Fork(String id) {
            super(id);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }
    }

    public static class Label extends Fctl {
        public Label(String id) {
            super(id);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }
    }

    /** A rendezvous of two threads under one id. */
    public static class Sync extends Item {
        public String id;

        public Sync(String id) {
            this.id = id;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }

        public boolean ss() {
            return true;
        }

        public String toString() {
            return super.toString() + "(" + id + ")";
        }
    }

    /** A rendezvous that only releases the partner. */
    public static class Softsync extends Sync {
        public Softsync(String id) {
            super(id);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }
    }

    /** An outline entry; label is its text, id the target found in pass 1. */
    public static class Bookmark extends Item implements Instruction {
        public String label = "";
        public Id id = null;
        public Bookmark parent;

        public Bookmark(Attributed a, Bookmark parent, Session session) {
            super(a);
            this.parent = parent;
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public String toString() {
            return super.toString() + "(" + label + ")";
        }
    }

    /** A point of a change bar on a page: the layout position, then the absolute one. */
    public static class ChangeBarPoint extends Item implements Instruction {
        public int x, y, line_shift = 0;
        public BPB.Block par;
        public BodyRegion reg;
        public boolean active = false;

        public ChangeBarPoint(int x, int y, BodyRegion reg, BPB.Block par) {
            this.x = x;
            this.y = y;
            this.reg = reg;
            this.par = par;
        }

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public String toString() {
            return super.toString() + "(" + x + "," + y + ")";
        }
    }

    // Exceptions: items the formatter hands to the page maker

    /** An out-of-line object or a mark bound to the page; flow holds its content, if any. */
    public static class Exception extends Item {
        public Flow flow = new Flow();

        public Exception() {
        }

        public Exception(Attributed a) {
            super(a);
        }

        public void pass(ItemDispatcher d) {
            d.process(this);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }
    }

    public static class Absolute extends Exception {
        public Absolute(Attributed a) {
            super(a);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }
    }

    public static class Fixed extends Exception {
        public Fixed(Attributed a) {
            super(a);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }
    }

    /** A rotated or sized container; its frame follows it in the flow. */
    public static class Rotated extends Exception {
        public Rotated(Attributed a) {
            super(a);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }
    }

    /** edge: 0 inline, 1 before, 2 start, 3 end, 4 inside, 5 outside. */
    public static class Float extends Exception {
        public short edge;

        public Float(Attributed a) {
            super(a);
            Attr f = a.get(Attn.$float);
            boolean rl = a.get(Attn.$writing_mode) == Attr.rl_tb;
            edge = isWord(f, "before") ? (short)1
                 : isWord(f, "start") ? (short)2
                 : isWord(f, "end") ? (short)3
                 : isWord(f, "left") ? (rl ? (short)3 : (short)2)
                 : isWord(f, "right") ? (rl ? (short)2 : (short)3)
                 : isWord(f, "inside") ? (short)4
                 : isWord(f, "outside") ? (short)5 : (short)0;
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }
    }

    /** A footnote; flow is its body. */
    public static class Footnote extends Exception {
        public Footnote(Attributed a) {
            super(a);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }
    }

    public static class FootnotesPending extends Exception {
        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }
    }

    public static class PageNumber extends Exception {
        public PageNumber(Attributed a) {
            super(a);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }
    }

    /** A list of the pages of index keys; terms are the keys cited. */
    public static class PageKey extends Exception {
        public List terms = new List();

        public PageKey(Attributed a) {
            super(a);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        /**
         * One key cited: ref_key names it, merge joins ranges on consecutive pages, link makes
         * each entry a link to its key, RS is the text between the pages of a range.
         */
        public static class Term extends Xattr {
            public Attr ref_key;
            public boolean merge, link;
            public List ranges = new List();
            public Item RS;

            public Term(Attributed a, Session session) {
                super(a);
                ref_key = a.get(Attn.$ref_key);
                merge = a.get(Attn.$merge_subsequent_page_numbers).bool();
                link = a.get(Attn.$link_back).bool();
                RS = new Text(a.get(Attn.$range_separator).toString(), a, session);
            }
        }
    }

    /** A mark that learns the page it lands on. */
    public static class Tag extends Exception {
        public BkMaker.Page page = null;

        public Tag(Attributed a) {
            super(a);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean keepsFilled() {
            return true;
        }
    }

    /** The position of an id: the target of links and citations. */
    public static class Id extends Tag implements Instruction {
        public static final Id UNRESOLVED = new Id();
        public Attr id;
        public int x = 0, y = 0, desc_count = 0;
        public Attr writing_mode;

        public Id(Attributed a) {
            super(a);
            id = a.containsKey(Attn.$id) ? a.get(Attn.$id) : null;
            writing_mode = a.get(Attn.$writing_mode);
        }

        /** The target of what cannot be resolved: a page without a number. */
        private Id() {
            super(AttList.empty);
            id = Attr.Word.create("?");
            page = new BkMaker.Page(0);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public String toString() {
            return super.toString() + "(" + id + ")";
        }
    }

    /**
     * The end of the element with an id (or of a sequence or the document): it registers under
     * "[last]" and the id, which page-number-citation-last asks for.
     */
    public static class Lid extends Id {
        public Lid(Attributed a, Attr id) {
            super(a);
            this.id = key(id);
        }

        static Attr key(Attr id) {
            return id == null ? null : Attr.Word.create("[last]" + id.word());
        }

        /** It stays with the end of its element: no break comes between them. */
        public boolean ss() {
            return true;
        }
    }

    /** The start of an index range; its id is its own or a generated one. */
    public static class Key extends Tag {
        public Attr id;
        public int x = 0, y = 0, desc_count = 0;

        public Key(Attributed a, Session session) {
            super(a);
            id = a.containsKey(Attn.$id) ? a.get(Attn.$id) : Attr.Word.create("[key]" + session.nextno());
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }
    }

    /** The end of the index range of the key with that id. */
    public static class Endk extends Tag {
        public Attr id;
        public int x = 0, y = 0;

        public Endk(Attributed a, Attr id) {
            super(a);
            this.id = id;
        }

        /** It stays with the end of its element: no break comes between them. */
        public boolean ss() {
            return true;
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }
    }

    public static class Pinpoint extends Exception implements Instruction {
        public int x = 0, y = 0;
        public Attr writing_mode;

        public Pinpoint(Attributed a) {
            super(a);
            writing_mode = a.get(Attn.$writing_mode);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public void pass(InstructionDispatcher d) {
            d.process(this);
        }

        public boolean keepsFilled() {
            return true;
        }
    }

    /** A change-bar begin or end; pair is the other end, points where it was met on pages. */
    public static class ChangeBar extends Exception {
        public static final class Type {
            private final String name;

            private Type(String name) {
                this.name = name;
            }

            public String toString() {
                return name;
            }
        }

        public static final Type START = new Type("start");
        public static final Type END = new Type("end");
        public static final Type FSTART = new Type("fstart");
        public static final Type FEND = new Type("fend");

        public AttList attlist;
        public String cbclass;
        public int no;
        public Type type;
        public ChangeBar pair = null;
        public List points = new List();
        public BodyRegion.Type regtype = null;
        public boolean start;

        public ChangeBar(AttList attlist, int no, Type type) {
            super(attlist);
            this.attlist = attlist;
            this.no = no;
            this.type = type;
            cbclass = attlist.get(Attn.$change_bar_class).word();
            start = type == START || type == FSTART;
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean keepsFilled() {
            return true;
        }

        public String toString() {
            return super.toString() + "(" + type + "," + cbclass + "," + no + ")";
        }
    }

    public static class Keep extends Exception {
        public Keep(Attributed a) {
            super(a);
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }

        public boolean ss() {
            return true;
        }
    }

    /** context: 0 auto, 1 column, 2 page, 3 odd page, 4 even page. */
    public static class Break extends Exception {
        public short context;

        public Break(Attributed a, String side) {
            super(a);
            Attr b = a.get(side.equals("before") ? Attn.$break_before : Attn.$break_after);
            context = isWord(b, "column") ? (short)1
                    : isWord(b, "page") ? (short)2
                    : isWord(b, "odd-page") ? (short)3
                    : isWord(b, "even-page") ? (short)4 : (short)0;
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }

        public boolean keepsFilled() {
            return true;
        }
    }

    /**
     * A retrieve-marker: name is the class, pos the slot of the page's markers (0 first including
     * carryover, 1 first starting, 3 last starting, 4 last ending), boundary 0 page, 1 page
     * sequence, 2 document.
     */
    public static class Remark extends Exception {
        public Attr name;
        public int pos;
        public short boundary;

        public Remark(Attributed a) {
            super(a);
            name = a.get(Attn.$retrieve_class_name);
            Attr p = a.get(Attn.$retrieve_position);
            pos = isWord(p, "first-including-carryover") ? 0
                : isWord(p, "last-starting-within-page") ? 3
                : isWord(p, "last-ending-within-page") ? 4 : 1;
            Attr b = a.get(Attn.$retrieve_boundary);
            boundary = isWord(b, "page") ? (short)0
                     : isWord(b, "document") ? (short)2 : (short)1;
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }
    }

    /** edge bits: 1 start, 2 end, 4 start on odd pages and end on even, 8 the reverse. */
    public static class Clear extends Exception {
        public short edge;

        public Clear(Attributed a) {
            super(a);
            Attr c = a.get(Attn.$clear);
            boolean rl = a.get(Attn.$writing_mode) == Attr.rl_tb;
            edge = isWord(c, "start") ? (short)1
                 : isWord(c, "end") ? (short)2
                 : isWord(c, "both") ? (short)3
                 : isWord(c, "left") ? (rl ? (short)2 : (short)1)
                 : isWord(c, "right") ? (rl ? (short)1 : (short)2)
                 : isWord(c, "inside") ? (short)4
                 : isWord(c, "outside") ? (short)8 : (short)0;
        }

        public void pass(ExceptionDispatcher d) {
            d.process(this);
        }

        public boolean breaksLine() {
            return true;
        }
    }
}
