package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;

/**
 * The element table: the number, namespace and properties of every formatting object the parser
 * knows, looked up by local name. Element 0 is the text pseudo-element; it has a name for
 * messages and dumps but cannot be looked up, since no markup stands for it.
 */
public class Elem {

    public static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";
    public static final String EXTENSIONS_NAMESPACE = "http://www.ixrivia.com/XSL/Extensions";

    public static class Descriptor {
        public final short id;
        public final String name;
        public final String nsuri;
        /** Generates a reference area, so its absolute sides resolve in the parent's writing mode. */
        public final boolean changeWritingMode;
        /** A reference area whose size is the base of percentages in progression dimensions. */
        public final boolean isSizedArea;
        /** Takes text content; whitespace-only text elsewhere is dropped by the parser. */
        public final boolean mixed;

        Descriptor(int id, String name, String nsuri, boolean changeWritingMode, boolean isSizedArea, boolean mixed) {
            this.id = (short) id;
            this.name = name;
            this.nsuri = nsuri;
            this.changeWritingMode = changeWritingMode;
            this.isSizedArea = isSizedArea;
            this.mixed = mixed;
        }

        public String toString() {
            return name;
        }
    }

    private static final Hashtable byName = new Hashtable();
    private static final Hashtable byId = new Hashtable();

    /** Flags of {@link #add}. */
    private static final int WM = 1, SIZED = 2, MIXED = 4;

    private static void add(int id, String name, String nsuri, int flags) {
        Descriptor d = new Descriptor(id, name, nsuri, (flags & WM) != 0, (flags & SIZED) != 0, (flags & MIXED) != 0);
        byId.put(new Short(d.id), d);
        if (id != 0) byName.put(name, d);
    }

    private static void fo(int id, String name, int flags) {
        add(id, name, FO_NAMESPACE, flags);
    }

    private static void rx(int id, String name, int flags) {
        add(id, name, EXTENSIONS_NAMESPACE, flags);
    }

    private static boolean initialized = false;

    public static synchronized void init() {
        if (initialized) return;
        add(0, "text", null, MIXED);
        fo(1, "root", 0);
        fo(2, "declarations", 0);
        fo(3, "color-profile", 0);
        fo(4, "layout-master-set", 0);
        fo(5, "page-sequence-master", 0);
        fo(6, "single-page-master-reference", 0);
        fo(7, "repeatable-page-master-reference", 0);
        fo(8, "repeatable-page-master-alternatives", 0);
        fo(9, "conditional-page-master-reference", 0);
        fo(10, "simple-page-master", WM | SIZED);
        fo(11, "region-body", WM | SIZED);
        fo(12, "region-before", WM | SIZED);
        fo(13, "region-after", WM | SIZED);
        fo(14, "region-start", WM | SIZED);
        fo(15, "region-end", WM | SIZED);
        fo(16, "page-sequence", WM);
        fo(17, "flow", 0);
        fo(18, "static-content", 0);
        fo(19, "title", MIXED);
        fo(20, "block", MIXED);
        fo(21, "block-container", WM | SIZED);
        fo(22, "bidi-override", MIXED);
        fo(23, "character", 0);
        fo(24, "initial-property-set", 0);
        fo(25, "external-graphic", 0);
        fo(26, "instream-foreign-object", 0);
        fo(27, "inline", MIXED);
        fo(28, "inline-container", WM | SIZED);
        fo(29, "leader", MIXED);
        fo(30, "page-number", 0);
        fo(31, "page-number-citation", 0);
        fo(32, "table-and-caption", 0);
        fo(33, "table-caption", 0);
        fo(34, "table", WM | SIZED);
        fo(35, "table-column", 0);
        fo(36, "table-header", 0);
        fo(37, "table-footer", 0);
        fo(38, "table-body", 0);
        fo(39, "table-row", 0);
        fo(40, "table-cell", SIZED);
        fo(41, "list-block", 0);
        fo(42, "list-item", 0);
        fo(43, "list-item-body", 0);
        fo(44, "list-item-label", 0);
        fo(45, "float", 0);
        fo(46, "footnote", 0);
        fo(47, "footnote-body", 0);
        fo(48, "basic-link", MIXED);
        fo(49, "wrapper", 0);
        fo(50, "marker", 0);
        fo(51, "retrieve-marker", 0);
        fo(52, "multi-switch", 0);
        fo(53, "multi-case", 0);
        fo(54, "multi-toggle", 0);
        fo(55, "multi-properties", 0);
        fo(56, "multi-property-set", 0);
        rx(101, "flow-section", 0);
        rx(102, "bookmark-label", MIXED);
        rx(103, "bookmark", 0);
        rx(104, "outline", 0);
        rx(105, "meta-field", 0);
        rx(106, "meta-info", 0);
        rx(107, "pinpoint", 0);
        rx(108, "page-index", 0);
        rx(109, "ruler", 0);
        rx(110, "index-item", 0);
        rx(111, "begin-index-range", 0);
        rx(112, "end-index-range", 0);
        rx(201, "page-number-citation-last", 0);
        rx(202, "change-bar-begin", 0);
        rx(203, "change-bar-end", 0);
        initialized = true;
    }

    /** Returns the descriptor of the element with that local name, or null if there is none. */
    public static Descriptor getDescriptor(String localName) {
        return (Descriptor) byName.get(localName);
    }

    public static String getName(short id) {
        Descriptor d = (Descriptor) byId.get(new Short(id));
        return d == null ? "#" + id : d.name;
    }
}
