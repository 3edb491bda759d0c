package com.ixrivia.svg;

import com.ixrivia.util.Hashtable;

/**
 * The SVG elements the parser knows. An element whose name is not here is skipped together with
 * its content. The handlers act on the ids they know; the others ('a') only carry their
 * properties to their content. A transparent element sets no properties of its own: its text is
 * shown as part of the enclosing text. The preprocessor has already replaced 'use' and 'switch'.
 */
public class SVGElement {

    public static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";

    private static final Hashtable elements = new Hashtable();

    static {
        add(0, "a", false);
        add(1, "circle", false);
        add(2, "clipPath", false);
        add(3, "defs", false);
        add(4, "ellipse", false);
        add(5, "g", false);
        add(6, "image", false);
        add(7, "line", false);
        add(9, "marker", false);
        add(10, "path", false);
        add(11, "polygon", false);
        add(12, "polyline", false);
        add(15, "rect", false);
        add(17, "svg", false);
        add(18, "text", false);
        add(19, "textPath", true);
        add(20, "tspan", false);
        add(21, "altGlyph", true);
        add(22, "style", false);
        add(27, "barcode", false);
    }

    private static void add(int id, String name, boolean transparent) {
        elements.put(name, new SVGElement(id, name, transparent));
    }

    public final int id;
    public final String name;
    public final boolean transparent;

    private SVGElement(int id, String name, boolean transparent) {
        this.id = id;
        this.name = name;
        this.transparent = transparent;
    }

    /**
     * Returns the element, or null for one the parser does not know.
     */
    public static SVGElement get(String nsURI, String localName) {
        return SVG_NAMESPACE.equals(nsURI) ? (SVGElement) elements.get(localName) : null;
    }
}
