package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.lib.Session;

import java.util.Enumeration;

/**
 * The parse state of one element: its descriptor, its specified and inherited property values,
 * and the context values that the property parsers read and set (font size, color, writing mode,
 * direction). Each element's context points to its parent's through <code>prev</code>.
 */
public class ParserContext {

    /** A table column, kept in its table's context so that from-table-column() can reach it. */
    public static class TableColumn {
        public ParserContext context;

        public TableColumn(ParserContext context) {
            this.context = context;
        }
    }

    public Session session;
    public ParserContext prev;
    public Elem.Descriptor element;

    public WritingMode activeMode;
    public Attr.Length fontSize;
    public Attr.Color color;
    public Attr direction;
    public boolean bidiOverride;
    public int refOrientation = 0;
    public int listid;
    public URLSpec baseURL;
    public Attr proportionalColumnWidth;

    /** Attn to Attr: values specified on this element; inherited ones that the parent passes on. */
    public Hashtable specified = new Hashtable();
    public Hashtable inherited;

    /** Column number to TableColumn, in the context of a table. */
    public Hashtable tableColumns;
    /** The column of a table cell. */
    public int columnNumber;

    /** The context of the root element. */
    public ParserContext(Session session, Elem.Descriptor element, URLSpec baseURL) {
        this.session = session;
        this.element = element;
        this.baseURL = baseURL;
        this.activeMode = WritingMode.LR_TB;
        this.direction = Bidi.LEFTTORIGHT;
        this.fontSize = (Attr.Length) Attn.$font_size.defaultValue;
        this.color = (Attr.Color) Attn.$color.defaultValue;
        this.inherited = new Hashtable();
    }

    /** The context of a child of prev, taking over prev's context values and inheritable properties. */
    public ParserContext(ParserContext prev, Elem.Descriptor element) {
        this.session = prev.session;
        this.prev = prev;
        this.element = element;
        this.activeMode = prev.activeMode;
        this.fontSize = prev.fontSize;
        this.color = prev.color;
        this.direction = prev.direction;
        this.bidiOverride = prev.bidiOverride;
        this.listid = prev.listid;
        this.baseURL = prev.baseURL;
        this.inherited = prev.inheritable();
    }

    /** The values this element passes on to its children and to its text. */
    public Hashtable inheritable() {
        Hashtable h = (Hashtable) inherited.clone();
        for (Enumeration e = specified.keys(); e.hasMoreElements(); ) {
            Attn a = (Attn) e.nextElement();
            if (a.inherited) h.put(a, specified.get(a));
        }
        return h;
    }

    public void addAttribute(Attn a, Attr value) {
        specified.put(a, value);
    }

    /** Drops the property from this element, whether specified here or inherited. */
    public void removeAttribute(Attn a) {
        specified.remove(a);
        inherited.remove(a);
    }

    /**
     * Makes the named writing mode active; a horizontal mode also sets the direction of the text
     * (rl-* right to left, lr-* left to right).
     */
    public void setWritingMode(String mode) {
        activeMode = WritingMode.get(mode);
        if (activeMode.isHorizontal) direction = mode.startsWith("rl") ? Bidi.RIGHTTOLEFT : Bidi.LEFTTORIGHT;
    }
}
