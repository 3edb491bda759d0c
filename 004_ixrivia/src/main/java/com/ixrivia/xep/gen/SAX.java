package com.ixrivia.xep.gen;

import com.ixrivia.fonts.Metric;
import com.ixrivia.graphics.Image;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.cmp.Xattr;
import com.ixrivia.xep.fmt.BPB;
import com.ixrivia.xep.fmt.BkMaker;
import com.ixrivia.xep.fmt.BodyRegion;
import com.ixrivia.xep.fmt.Cntl;
import com.ixrivia.xep.fmt.Instruction;
import com.ixrivia.xep.fmt.InstructionDispatcher;
import com.ixrivia.xep.fmt.Line;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Attributed;
import com.ixrivia.xep.pre.PI;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Enumeration;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Walks the laid-out book and sends it to a ContentHandler as the intermediate format
 * (namespace http://www.ixrivia.com/XEP/xep). Lengths are integer millipoints, y points up.
 * Drawing uses the frame that the translate and rotate elements set up; links, targets,
 * pinpoints and bookmarks carry absolute page coordinates. Font, colour, spacing and stretch
 * are modal: they are sent only when they change, and again after anything that may have reset
 * them (a new page, the end of a clip, an inserted stamp).
 */
public class SAX implements InstructionDispatcher {

    public static final String XEPURI = "http://www.ixrivia.com/XEP/xep";

    private final List book;
    private final FO fo;
    private final Session session;
    private ContentHandler h = null;

    private final AttributesImpl attrs = new AttributesImpl();

    /** The page being sent. */
    private BkMaker.Page page = null;
    /** The line being sent and the pen on its baseline. */
    private Line line = null;
    private int x, y;

    /** Modal state last sent; null or MIN_VALUE when unknown. */
    private String font = null;
    private Attr.Color color = null;
    private int wordSpacing = Integer.MIN_VALUE;
    private int letterSpacing = Integer.MIN_VALUE;
    private String stretch = null;

    /** Bookmark to the list of its children. */
    private final Hashtable children = new Hashtable();
    private int level = 0;

    /** Carries a SAXException through the dispatcher methods, which declare none. */
    private static final class Wrapper extends RuntimeException {
        final SAXException e;
        Wrapper(SAXException e) { super(e); this.e = e; }
    }

    public SAX(List book, FO fo, Session session) {
        this.book = book;
        this.fo = fo;
        this.session = session;
    }

    public void setContentHandler(ContentHandler h) {
        this.h = h;
    }

    /**
     * Document-level processing instructions come before the document element, so that a backend
     * has its options before it starts; a page master's follow the page element.
     */
    public void traverse() throws SAXException {
        try {
            h.startDocument();
            pis(fo.pilist);
            document();
            Enumeration epage = book.elements();
            while (epage.hasMoreElements())
                page((BkMaker.Page)epage.nextElement());
            outline();
            end("document");
            h.endDocument();
        } catch (Wrapper w) {
            throw w.e;
        }
    }

    private void pis(List pilist) throws SAXException {
        if (pilist == null)
            return;
        Enumeration e = pilist.elements();
        while (e.hasMoreElements()) {
            PI pi = (PI)e.nextElement();
            h.processingInstruction(pi.target, pi.data);
        }
    }

    /**
     * Metainfo fields become attributes in name order, then the initial destination and language.
     * The predefined fields, whose names FOPreprocessor takes in any case, go in lower case, once
     * each.
     */
    private void document() throws SAXException {
        if (fo.metainfo != null) {
            Object[] keys = fo.metainfo.keySet().toArray();
            Arrays.sort(keys);
            for (int i = 0; i != keys.length; i++) {
                String name = keys[i].toString();
                if (!name.startsWith(Conf.CUSTOM_FIELD_PREFIX))
                    name = name.toLowerCase();
                if (attrs.getIndex(name) == -1)
                    attr(name, String.valueOf(fo.metainfo.get(keys[i])));
            }
        }
        if (fo.initial_destination != null && fo.initial_destination != Attr.none)
            attr("initial-destination", fo.initial_destination.toString());
        if (fo.language != null && fo.language != Attr.none) {
            String lang = fo.language.toString();
            if (fo.country != null && fo.country != Attr.none)
                lang += "-" + fo.country;
            attr("lang", lang);
        }
        start("document");
    }

    /**
     * The master's rotation applies to everything the streams draw and to the change bars, whose
     * points pass 2 left in the rotated frame; it is undone before the stamps, which are placed on
     * the page as it is.
     */
    private void page(BkMaker.Page p) throws SAXException {
        page = p;
        resetState();
        attr("width", p.master.width);
        attr("height", p.master.height);
        attr("page-number", p.id);
        attr("page-id", p.no);
        start("page");
        pis(p.master.pilist);
        if (Conf.TRIAL_MODE && p.no > 10 && p.no % 2 == 1) {
            ErasedPage.put(h, p.master.width, p.master.height);
        } else {
            int phi = p.master.phi;
            if (phi != 0)
                rotate(phi);
            Enumeration estrm = p.strmtab.elements();
            while (estrm.hasMoreElements()) {
                Enumeration einstr = ((List)estrm.nextElement()).elements();
                while (einstr.hasMoreElements())
                    ((Instruction)einstr.nextElement()).pass(this);
            }
            changeBars(p);
            if (phi != 0)
                rotate(360 - phi);
        }
        customStamp();
        end("page");
        page = null;
    }

    /**
     * The licence's custom stamp is a document in the intermediate format; its content is merged
     * into every page.
     */
    private void customStamp() throws SAXException {
        String stamp = session.config.CUSTOM_STAMP;
        if (stamp == null || stamp.length() == 0)
            return;
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(new CustomStampHandler(h));
        try {
            reader.parse(new InputSource(new StringReader(stamp)));
        } catch (IOException e) {
            throw new SAXException(e);
        }
        resetState();
    }

    // Output helpers

    private void attr(String name, String value) {
        attrs.addAttribute("", name, name, "CDATA", value);
    }

    private void attr(String name, int value) {
        attr(name, Integer.toString(value));
    }

    private void attr(String name, double value) {
        attr(name, Float.toString((float)value));
    }

    private void start(String name) throws SAXException {
        h.startElement(XEPURI, name, "xep:" + name, attrs);
        attrs.clear();
    }

    private void end(String name) throws SAXException {
        h.endElement(XEPURI, name, "xep:" + name);
    }

    /** An empty element with the attributes gathered so far. */
    private void element(String name) {
        try {
            start(name);
            end(name);
        } catch (SAXException e) {
            throw new Wrapper(e);
        }
    }

    private void xpath(Attributed a) {
        if (a.containsKey(Attn.$xpath))
            attr("xpath", a.get(Attn.$xpath).toString());
    }

    private void rect(int x0, int y0, int x1, int y1) {
        attr("x-from", Math.min(x0, x1));
        attr("y-from", Math.min(y0, y1));
        attr("x-till", Math.max(x0, x1));
        attr("y-till", Math.max(y0, y1));
    }

    private void rotate(int phi) {
        attr("phi", phi);
        element("rotate");
    }

    private void clip(int x0, int y0, int x1, int y1) throws SAXException {
        rect(x0, y0, x1, y1);
        start("clip");
    }

    /** Ends a clip: the backends restore their graphics state, so the modal state is sent anew. */
    private void endClip() throws SAXException {
        end("clip");
        resetState();
    }

    private void resetState() {
        font = null;
        color = null;
        wordSpacing = letterSpacing = Integer.MIN_VALUE;
        stretch = null;
    }

    private void polygon(int[] xy) {
        try {
            start("polygon");
            for (int i = 0; i < xy.length; i += 2) {
                attr("x", xy[i]);
                attr("y", xy[i + 1]);
                element("point");
            }
            end("polygon");
        } catch (SAXException e) {
            throw new Wrapper(e);
        }
    }

    /**
     * A stroked line. Double lines become two lines a third of the thickness each; the other
     * styles that the backends do not know are drawn solid, none and hidden not at all.
     */
    private void line(int x0, int y0, int x1, int y1, int thickness, String style) {
        if (thickness <= 0 || "none".equals(style) || "hidden".equals(style))
            return;
        if ("double".equals(style)) {
            int t = thickness / 3;
            boolean horizontal = y0 == y1;
            int d = thickness / 2 - t / 2;
            line(x0 - (horizontal ? 0 : d), y0 - (horizontal ? d : 0),
                 x1 - (horizontal ? 0 : d), y1 - (horizontal ? d : 0), t, "solid");
            line(x0 + (horizontal ? 0 : d), y0 + (horizontal ? d : 0),
                 x1 + (horizontal ? 0 : d), y1 + (horizontal ? d : 0), t, "solid");
            return;
        }
        attr("x-from", x0);
        attr("y-from", y0);
        attr("x-till", x1);
        attr("y-till", y1);
        attr("thickness", thickness);
        attr("style", "dashed".equals(style) || "dotted".equals(style) ? style : "solid");
        element("line");
    }

    /** Sends a colour if it differs from the current one; false for a transparent colour. */
    private boolean color(Attr c) {
        if (!(c instanceof Attr.Color.Opaque))
            return false;
        if (c.equals(color))
            return true;
        color = (Attr.Color)c;
        if (c instanceof Attr.Color.SpotColor) {
            Attr.Color.SpotColor spot = (Attr.Color.SpotColor)c;
            attr("colorant", spot.colorant);
            attr("tint", spot.tint());
            colorComponents(spot.altColor, "alt-");
            element("spot-color");
        } else if (c instanceof Attr.Color.Registration) {
            attr("tint", ((Attr.Color.Registration)c).tint());
            element("registration-color");
        } else {
            element(colorComponents((Attr.Color)c, ""));
        }
        return true;
    }

    /** Adds the components of a process colour and gives the element name that carries them. */
    private String colorComponents(Attr.Color c, String prefix) {
        if (c instanceof Attr.Color.RGB) {
            double[] v = ((Attr.Color.RGB)c).r_g_b();
            attr(prefix + "red", v[0]);
            attr(prefix + "green", v[1]);
            attr(prefix + "blue", v[2]);
            return "rgb-color";
        } else if (c instanceof Attr.Color.CMYK) {
            double[] v = ((Attr.Color.CMYK)c).c_m_y_k();
            attr(prefix + "cyan", v[0]);
            attr(prefix + "magenta", v[1]);
            attr(prefix + "yellow", v[2]);
            attr(prefix + "black", v[3]);
            return "cmyk-color";
        } else if (c instanceof Attr.Color.Grayscale) {
            attr(prefix + "gray", ((Attr.Color.Grayscale)c).gray());
            return "gray-color";
        }
        return null;
    }

    // Blocks, spans and links

    /**
     * Background colour and image over the padding rectangle, then the four borders, then, for a
     * basic-link area, the link. Right-to-left areas are mirrored, except links, which pass 2 has
     * already mirrored.
     */
    public void process(BPB b) {
        if (!b.draw)
            return;
        int[] r = b.r;
        boolean rl = b.writing_mode == Attr.rl_tb;
        if (rl && !(b instanceof BPB.Anchor))
            r = new int[] {-r[2], r[1], -r[0], r[3]};
        Border before = new Border(b, Attn.$border_before_width_length, Attn.$border_before_style, Attn.$border_before_color);
        Border after = new Border(b, Attn.$border_after_width_length, Attn.$border_after_style, Attn.$border_after_color);
        Border start = new Border(b, Attn.$border_start_width_length, Attn.$border_start_style, Attn.$border_start_color);
        Border end = new Border(b, Attn.$border_end_width_length, Attn.$border_end_style, Attn.$border_end_color);
        Border left = rl ? end : start, right = rl ? start : end;
        int x0 = r[0] + left.w, y0 = r[1] + after.w, x1 = r[2] - right.w, y1 = r[3] - before.w;
        if (color(b.get(Attn.$background_color))) {
            rect(x0, y0, x1, y1);
            element("rectangle");
        }
        if (b.im != null)
            backgroundImage(b, x0, y0, x1, y1);
        // Each side is a trapezoid from the outer edge to the inner one, so corners meet on the
        // diagonal.
        before.draw(new int[] {r[0], r[3], r[2], r[3], x1, y1, x0, y1}, false);
        after.draw(new int[] {r[0], r[1], r[2], r[1], x1, y0, x0, y0}, true);
        left.draw(new int[] {r[0], r[1], r[0], r[3], x0, y1, x0, y0}, false);
        right.draw(new int[] {r[2], r[1], r[2], r[3], x1, y1, x1, y0}, true);
        if (b instanceof BPB.Anchor)
            link((BPB.Anchor)b);
    }

    /** One side of a border: its width, style and colour. */
    private final class Border {
        final int w;
        final String style;
        final Attr c;

        Border(BPB b, Attn width, Attn style, Attn color) {
            Attr s = b.get(style);
            this.style = s == null ? "none" : s.toString();
            this.w = "none".equals(this.style) || "hidden".equals(this.style)
                     ? 0 : b.get(width).length();
            this.c = b.get(color);
        }

        /**
         * q holds the outer edge (two points) and then the inner edge, back the other way. far is
         * true for the after and end sides, where 3-D styles take the other shade.
         */
        void draw(int[] q, boolean far) {
            if (w <= 0 || !(c instanceof Attr.Color.Opaque))
                return;
            Attr.Color.Opaque oc = (Attr.Color.Opaque)c;
            if ("dashed".equals(style) || "dotted".equals(style)) {
                color(oc);
                // The middle of the trapezoid: halfway between the outer and the inner edge.
                line((q[0] + q[6]) / 2, (q[1] + q[7]) / 2, (q[2] + q[4]) / 2, (q[3] + q[5]) / 2, w, style);
            } else if ("double".equals(style)) {
                color(oc);
                polygon(inset(q, 0, 1, 3));
                polygon(inset(q, 2, 3, 3));
            } else if ("groove".equals(style) || "ridge".equals(style)) {
                boolean dark = "groove".equals(style) != far;
                color(dark ? oc.darkerColor() : oc.lighterColor());
                polygon(inset(q, 0, 1, 2));
                color(dark ? oc.lighterColor() : oc.darkerColor());
                polygon(inset(q, 1, 2, 2));
            } else if ("inset".equals(style) || "outset".equals(style)) {
                color("inset".equals(style) != far ? oc.darkerColor() : oc.lighterColor());
                polygon(q);
            } else {
                color(oc);
                polygon(q);
            }
        }
    }

    /** The band of a side between the fractions i/n and j/n of its width, outer edge first. */
    private static int[] inset(int[] q, int i, int j, int n) {
        int[] p = new int[8];
        for (int k = 0; k != 2; k++) {
            // outer point k and its inner counterpart (the inner edge runs the other way)
            int ox = q[2 * k], oy = q[2 * k + 1], ix = q[6 - 2 * k], iy = q[7 - 2 * k];
            p[2 * k] = ox + (ix - ox) * i / n;
            p[2 * k + 1] = oy + (iy - oy) * i / n;
            p[6 - 2 * k] = ox + (ix - ox) * j / n;
            p[7 - 2 * k] = oy + (iy - oy) * j / n;
        }
        return p;
    }

    /**
     * The background image, tiled as background-repeat says from the place that the background
     * position gives, clipped to the padding rectangle.
     */
    private void backgroundImage(BPB b, int x0, int y0, int x1, int y1) {
        Image im = b.im;
        int iw = (int)Math.round(im.width * 1000), ih = (int)Math.round(im.height * 1000);
        if (iw <= 0 || ih <= 0 || x1 <= x0 || y1 <= y0)
            return;
        String repeat = String.valueOf(b.get(Attn.$background_repeat));
        boolean rx = "repeat".equals(repeat) || "repeat-x".equals(repeat);
        boolean ry = "repeat".equals(repeat) || "repeat-y".equals(repeat);
        int left = x0 + position(b.get(Attn.$background_position_horizontal), x1 - x0 - iw);
        int top = y1 - position(b.get(Attn.$background_position_vertical), y1 - y0 - ih);
        if (rx)
            left -= (left - x0 + iw - 1) / iw * iw;
        if (ry)
            top += (y1 - top + ih - 1) / ih * ih;
        try {
            clip(x0, y0, x1, y1);
            for (int ty = top; ty > y0 && (ry || ty == top); ty -= ih)
                for (int tx = left; tx < x1 && (rx || tx == left); tx += iw) {
                    image(im, tx, ty - ih, iw, ih, 1, 1);
                    xpath(b);
                    element("image");
                }
            endClip();
        } catch (SAXException e) {
            throw new Wrapper(e);
        }
    }

    /** A background position: a length, or a percentage of the room left over. */
    private static int position(Attr p, int room) {
        if (p instanceof Attr.Length)
            return p.length();
        if (p instanceof Attr.Percentage)
            return (int)Math.round(p.percentage() * room / 100);
        if (p == Attr.center)
            return room / 2;
        if (p != null && ("right".equals(p.toString()) || "bottom".equals(p.toString())))
            return room;
        return 0;
    }

    /** Attributes of an image placed with its lower left corner at (x, y). */
    private void image(Image im, int x, int y, int width, int height, double sx, double sy) {
        attr("src", im.source.toString());
        if (im.mimetype != null)
            attr("type", im.mimetype);
        attr("x-from", x);
        attr("y-from", y);
        attr("width", width);
        attr("height", height);
        attr("scale-x", sx);
        attr("scale-y", sy);
    }

    /**
     * A link over the area's absolute rectangle: to the target of an internal destination (left
     * out when it was not found), or to the URL of an external one.
     */
    private void link(BPB.Anchor a) {
        if (a.rabs == null)
            return;
        if (a.containsKey(Attn.$internal_destination)) {
            Item.Id id = a.id;
            if (id == null || id == Item.Id.UNRESOLVED)
                return;
            rect(a.rabs[0], a.rabs[1], a.rabs[2], a.rabs[3]);
            destination(id);
            xpath(a);
            element("internal-link");
        } else if (a.containsKey(Attn.$external_destination)) {
            rect(a.rabs[0], a.rabs[1], a.rabs[2], a.rabs[3]);
            attr("destination", a.get(Attn.$external_destination).toString());
            attr("show-destination", String.valueOf(a.get(Attn.$show_destination)));
            xpath(a);
            element("external-link");
        }
    }

    private void destination(Item.Id id) {
        attr("destination-id", id.id.toString());
        attr("destination-page", id.page.no);
        attr("destination-x", id.x);
        attr("destination-y", id.y);
    }

    // Control

    public void process(Cntl.Translate t) {
        attr("x", t.x);
        attr("y", t.y);
        element("translate");
    }

    public void process(Cntl.Rotate r) {
        rotate(r.phi);
    }

    // Lines

    /**
     * The words of a line are drawn from its start along the baseline; Line has already put
     * right-to-left text in drawing order.
     */
    public void process(Line l) {
        line = l;
        x = l.x;
        y = l.y;
        Enumeration e = l.words.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof Instruction)
                ((Instruction)o).pass(this);
            else if (o instanceof Item.Washer)
                x += ((Item.Washer)o).thickness;
            else if (o instanceof Item.Inline)
                x += ((Item.Inline)o).width;
        }
        line = null;
    }

    public void process(Item.Text t) {
        if (t.chars.length != 0 && textState(t.tt)) {
            attr("value", new String(t.chars));
            attr("x", x);
            attr("y", y + t.offset);
            attr("width", t.width);
            xpath(t);
            element("text");
            decorations(t, t.tt, t.width, y + t.offset);
        }
        x += t.width;
    }

    /**
     * Sends the font, colour, spacing and stretch that a run of text needs; false when its colour
     * is transparent and nothing is to be drawn.
     */
    private boolean textState(Item.TextTraits tt) {
        if (!color(tt.color))
            return false;
        String family = tt.te.familyName;
        String key = family + ':' + tt.font_weight + ':' + tt.font_style + ':' + tt.font_variant
                     + ':' + tt.font_size;
        if (!key.equals(font)) {
            font = key;
            attr("family", family);
            attr("weight", tt.font_weight);
            attr("style", tt.font_style);
            attr("variant", tt.font_variant);
            attr("size", tt.font_size);
            element("font");
        }
        // The spacing that the traits give is in the text's width, the justification's on top.
        int ws = tt.wsp + (line != null && tt.varwsp ? line.wsp : 0);
        if (ws != wordSpacing) {
            wordSpacing = ws;
            attr("value", ws);
            element("word-spacing");
        }
        int ls = tt.csp + (line != null && tt.varcsp ? line.csp : 0);
        if (ls != letterSpacing) {
            letterSpacing = ls;
            attr("value", ls);
            element("letter-spacing");
        }
        String st = Double.toString(tt.font_stretch);
        if (!st.equals(stretch)) {
            stretch = st;
            attr("value", st);
            element("font-stretch");
        }
        return true;
    }

    /**
     * Underline, overline and line-through as lines in the text colour, placed and sized from the
     * font's metric.
     */
    private void decorations(Xattr a, Item.TextTraits tt, int width, int base) {
        Attr td = a.get(Attn.$text_decoration);
        String deco = td == null ? "" : td.toString();
        if (deco.length() == 0 || "none".equals(deco))
            return;
        Metric m = tt.te.getMetric();
        double size = tt.font_size / 1000.0;
        int thickness = (int)Math.round(size * defined(m.underlineThickness, 50));
        if (deco.indexOf("no-underline") == -1 && deco.indexOf("underline") != -1) {
            int uy = base + (int)Math.round(size * defined(m.underlinePosition, -100));
            line(x, uy, x + width, uy, thickness, "solid");
        }
        if (deco.indexOf("no-overline") == -1 && deco.indexOf("overline") != -1) {
            int oy = base + (int)Math.round(size * defined(m.ascender, 750));
            line(x, oy, x + width, oy, thickness, "solid");
        }
        if (deco.indexOf("no-line-through") == -1 && deco.indexOf("line-through") != -1) {
            int ty = base + (int)Math.round(size * defined(m.xHeight, 500) / 2);
            line(x, ty, x + width, ty, thickness, "solid");
        }
    }

    private static float defined(float v, float dflt) {
        return v == Metric.UNDEF ? dflt : v;
    }

    /**
     * A rule is a line across the leader's height; dots and use-content repeat their text once per
     * pattern width. A space leader only moves the pen.
     */
    public void process(Item.Leader l) {
        int bottom = y + l.offset + l.descender, top = y + l.offset + l.ascender;
        switch (l.leader_pattern) {
        case 1:
            if (color(l.tt.color)) {
                int ry = (bottom + top) / 2;
                line(x, ry, x + l.width, ry, l.thickness, String.valueOf(l.get(Attn.$rule_style)));
            }
            break;
        case 2:
        case 3: {
            String dot = l.leader_pattern == 2 ? "." : l.get(Attn.$leader_dot).toString();
            int dw = l.tt.width(dot.toCharArray(), dot.length()) + l.tt.csp * dot.length();
            int step = Math.max(l.patwidth, dw);
            if (dot.length() != 0 && step > 0 && textState(l.tt))
                for (int px = 0; px + dw <= l.width; px += step) {
                    attr("value", dot);
                    attr("x", x + px + (step - dw) / 2);
                    attr("y", y + l.offset);
                    attr("width", dw);
                    xpath(l);
                    element("text");
                }
            break;
        }
        default:
            break;
        }
        x += l.width;
    }

    /**
     * An external graphic in a line: its viewport stands on the baseline (shifted by the item's
     * offset); content larger than the viewport is clipped to it.
     */
    public void process(Item.Image i) {
        Image im = i.image;
        if (im != null) {
            int bottom = y + i.offset + i.descender;
            int height = i.ascender - i.descender;
            boolean clipped = i.content_width > i.width || i.content_height > height;
            try {
                if (clipped)
                    clip(x, bottom, x + i.width, bottom + height);
                image(im, x + i.content_x, bottom + height - i.content_y - i.content_height,
                      i.content_width, i.content_height, i.scale_x, i.scale_y);
                xpath(i);
                element("image");
                if (clipped)
                    endClip();
            } catch (SAXException e) {
                throw new Wrapper(e);
            }
        }
        x += i.width;
    }

    public void process(Item.Washer.Inline w) {
        x += w.thickness;
    }

    public void process(Item.Filled f) {
    }

    // Anchors

    /** An id becomes a named target; the ids that close an element are only for citations. */
    public void process(Item.Id id) {
        if (id instanceof Item.Lid || id.id == null)
            return;
        attr("id", id.id.toString());
        attr("x", id.x);
        attr("y", id.y);
        element("target");
    }

    public void process(Item.Pinpoint p) {
        attr("value", String.valueOf(p.get(Attn.$value)));
        attr("x", p.x);
        attr("y", p.y);
        element("pinpoint");
    }

    /** Change-bar points are drawn with their bars at the end of the page. */
    public void process(Item.ChangeBarPoint p) {
    }

    // Change bars

    /**
     * For each body region, a bar runs from its start point, or from the top of the region, to
     * its end point, or to the bottom of the region.
     */
    private void changeBars(BkMaker.Page p) {
        Enumeration eregs = p.bodyregtab.elements();
        while (eregs.hasMoreElements()) {
            BodyRegion br = (BodyRegion)eregs.nextElement();
            if (br.rc == null)
                continue;
            Enumeration e = br.starts.elements();
            while (e.hasMoreElements()) {
                Item.ChangeBar cb = (Item.ChangeBar)e.nextElement();
                Item.ChangeBarPoint s = point(cb, br);
                if (s == null)
                    continue;
                Item.ChangeBarPoint t = cb.pair != null && br.ends.contains(cb.pair) ? point(cb.pair, br) : null;
                bar(cb, br, s.y, t != null ? t.y : br.rc[1]);
            }
            e = br.transits.elements();
            while (e.hasMoreElements()) {
                Item.ChangeBar cb = (Item.ChangeBar)e.nextElement();
                if (cb.pair == null || !br.ends.contains(cb.pair))
                    bar(cb, br, br.rc[3], br.rc[1]);
            }
            e = br.ends.elements();
            while (e.hasMoreElements()) {
                Item.ChangeBar cb = (Item.ChangeBar)e.nextElement();
                if (cb.pair != null && br.starts.contains(cb.pair))
                    continue;
                Item.ChangeBarPoint t = point(cb, br);
                if (t != null)
                    bar(cb, br, br.rc[3], t.y);
            }
        }
    }

    /**
     * The point of a bar end that pass 2 placed in this region. Regions are matched by serial,
     * since a reformatted page holds copies of them.
     */
    private static Item.ChangeBarPoint point(Item.ChangeBar cb, BodyRegion br) {
        Enumeration e = cb.points.elements();
        while (e.hasMoreElements()) {
            Item.ChangeBarPoint p = (Item.ChangeBarPoint)e.nextElement();
            if (p.active && p.reg != null && p.reg.serial == br.serial)
                return p;
        }
        return null;
    }

    /**
     * A bar beside the region, on the side change-bar-placement names: inside and outside
     * alternate with the page parity, alternate with the column of a two-column page.
     */
    private void bar(Item.ChangeBar cb, BodyRegion br, int top, int bottom) {
        Attributed a = cb.attlist;
        String style = String.valueOf(a.get(Attn.$change_bar_style));
        if ("none".equals(style) || "hidden".equals(style) || !color(a.get(Attn.$change_bar_color)))
            return;
        int w = a.get(Attn.$change_bar_width).length();
        int offset = a.get(Attn.$change_bar_offset).length();
        String place = String.valueOf(a.get(Attn.$change_bar_placement));
        boolean odd = page.number % 2 == 1;
        boolean left;
        if ("inside".equals(place))
            left = odd;
        else if ("outside".equals(place))
            left = !odd;
        else if ("alternate".equals(place))
            left = br.pos != BodyRegion.LAST;
        else if ("left".equals(place) || "right".equals(place))
            left = "left".equals(place);
        else
            left = "end".equals(place) == (br.reg != null && br.reg.get(Attn.$writing_mode) == Attr.rl_tb);
        int bx = left ? br.rc[0] - offset - w / 2 : br.rc[2] + offset + w / 2;
        line(bx, top, bx, bottom, w, style);
    }

    // Outline

    /** Bookmarks nest as their parents say; each tells its level and number of children. */
    private void outline() throws SAXException {
        if (fo.outline == null || fo.outline.isEmpty())
            return;
        List top = new List();
        Enumeration e = fo.outline.elements();
        while (e.hasMoreElements()) {
            Item.Bookmark b = (Item.Bookmark)e.nextElement();
            if (b.parent == null) {
                top.snoc(b);
            } else {
                List c = (List)children.get(b.parent);
                if (c == null)
                    children.put(b.parent, c = new List());
                c.snoc(b);
            }
        }
        start("outline");
        e = top.elements();
        while (e.hasMoreElements())
            ((Instruction)e.nextElement()).pass(this);
        end("outline");
    }

    public void process(Item.Bookmark b) {
        List c = (List)children.get(b);
        attr("label", b.label == null ? "" : b.label.trim().replaceAll("\\s+", " "));
        attr("level", ++level);
        attr("count", c == null ? 0 : c.length());
        attr("open", String.valueOf(!"hide".equals(String.valueOf(b.get(Attn.$starting_state)))));
        if (b.containsKey(Attn.$internal_destination)) {
            if (b.id != null && b.id != Item.Id.UNRESOLVED)
                destination(b.id);
        } else if (b.containsKey(Attn.$external_destination)) {
            attr("destination", b.get(Attn.$external_destination).toString());
            attr("show-destination", String.valueOf(b.get(Attn.$show_destination)));
        }
        try {
            start("bookmark");
            if (c != null) {
                Enumeration e = c.elements();
                while (e.hasMoreElements())
                    ((Instruction)e.nextElement()).pass(this);
            }
            end("bookmark");
        } catch (SAXException e) {
            throw new Wrapper(e);
        }
        --level;
    }
}
