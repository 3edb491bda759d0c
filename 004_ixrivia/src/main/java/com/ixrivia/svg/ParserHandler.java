package com.ixrivia.svg;

import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.util.URLSpec;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that builds a graphic tree from an SVG document.
 */
public abstract class ParserHandler extends DefaultHandler {

    /**
     * The tree being built; its root is set by the document's 'svg' element.
     */
    public ImageTree tree = null;

    /**
     * Sets the URL against which the document's references are resolved.
     */
    public abstract void setBaseURL(URLSpec url);
}
