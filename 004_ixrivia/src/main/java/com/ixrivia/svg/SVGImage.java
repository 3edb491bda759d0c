/*
 * Gives an SVG image two kinds of reading: a quick pass that takes only the outer width and
 * height, and a full parse into a graphic tree. openImageStream sniffs the first two bytes to
 * choose between a plain stream and a GZIP-decoding one. parse sets SizeReader as the content
 * handler, and SizeReader ends the SAX parse on the first element with ParseTerminationException,
 * which parse then swallows. getImageTree later hands the width and height that parse stored to a
 * new Parser.
 */
package com.ixrivia.svg;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.SvgLevelParams;
import com.ixrivia.graphics.XMLVectorImage;
import com.ixrivia.graphics.vector.ImageTree;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A general SVG image. Only the width and height are read
 * from the top-level SVG tag when the image is parsed.
 */

public class SVGImage extends XMLVectorImage {

    // byte values for fixed GZIP header
    private static final int[] gzip_magic = new int[] {
        0x1f, 0x8b
    };

    /**
     * Returns an open input stream, regardless of whether the actual
     * image is compressed or not. To do so:
     * <ul>
     * <li>open a raw input stream for the source URL;
     * <li>check its first two bytes against the bytes expected at the
     * start of a .gz file;
     * <li>close the stream
     * <li>open a regular or a .gz input streams
     * </ul>
     */

    public InputStream openImageStream()
    throws java.io.IOException {
        // This first stream is only for sniffing; the bytes read from it can't be pushed back, so
        // it is closed and a fresh stream is opened for the caller.
        InputStream is = super.openImageStream();
        boolean isGzip = false;
        try {
            // The second byte is read only when the first matches, because of short-circuit
            // evaluation; end of stream (-1) matches neither byte, so an empty or one-byte file
            // counts as not compressed.
            isGzip = gzip_magic[0]==is.read() && gzip_magic[1]==is.read();
        } finally {
            is.close();
        }
        return isGzip ? new GZIPInputStream(super.openImageStream()) : super.openImageStream();
    }

    /**
     * Reads only the root element's size, not the whole document.
     */
    public void parse(org.xml.sax.XMLReader parser, org.xml.sax.InputSource src)
    throws IOException, ImageFormatException, SAXException {
        try {
            parser.setContentHandler(new SizeReader(this));
            // SizeReader always throws from its first startElement, so parsing never goes past the
            // root element.
            parser.parse(src);
        } catch(ParseTerminationException pte) {
            // parsing stopped after the root element was read
        }
        // Reached only when the size was read; any other SAXException, including a bad size,
        // leaves this flag unchanged.
        supportsVectorRendering = true;
    }

    static class SizeReader extends DefaultHandler {

        final String svgURI;
        private final SVGImage image;

        /**
         * The handler writes its results straight into the image's width and height fields.
         */
        SizeReader(SVGImage image) {
            this.image = image;
            svgURI = "http://www.w3.org/2000/svg";
        }

        /**
         * This is always the root element, since every path through this method throws.
         */
        public void startElement(String uri, String localname, String qname, Attributes attr)
        throws SAXException {
            if(!svgURI.equals(uri)) {
                throw new SAXException("Root element in an SVG image "+
                    image.toDisplayString()+ " is not in the SVG namespace ("+
                    svgURI+")"
                );
            }
            if(!"svg".equals(localname)) {
                throw new SAXException(
                    "Root element is not 'svg' in SVG image "+
                    image.toDisplayString()
                );
            }
            // If width parses but height fails, the viewBox values below overwrite both.
            try {
                image.width = parseLength(attr.getValue("","width"));
                image.height = parseLength(attr.getValue("","height"));
            } catch(SVGParseException svge) {
                // Fallback example: viewBox "0 0 200 100" splits on commas or whitespace into four
                // tokens; the third and fourth give width 200 and height 100.
                String vbox = attr.getValue("","viewBox");
                if(vbox==null) throw(svge); // just throw, no fallback
                StringTokenizer st = new StringTokenizer(vbox,", \t\n\r");
                if(!st.hasMoreTokens()) {
                    throw new SVGParseException("Invalid viewBox attribute: no data");
                }
                double minX,minY;
                minX = new SVGAttrValue.Length(st.nextToken()).len;
                if(!st.hasMoreTokens()) {
                    throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 1 found");
                }
                minY = new SVGAttrValue.Length(st.nextToken()).len;
                if(!st.hasMoreTokens()) {
                    throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 2 found");
                }
                image.width = new SVGAttrValue.Length(st.nextToken()).len;
                // A zero viewBox width or height is rejected here, just as a zero width or height
                // attribute is in parseLength.
                if(image.width==0) {
                    throw new SVGParseException("Invalid viewBox attribute: width is 0");
                }
                if(!st.hasMoreTokens()) {
                    throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 3 found");
                }
                image.height = new SVGAttrValue.Length(st.nextToken()).len;
                if(image.height==0) {
                    throw new SVGParseException("Invalid viewBox attribute: height is 0");
                }
                if(st.hasMoreTokens()) {
                    throw new SVGParseException("Invalid viewBox attribute: extra data after 4 numbers");
                }
            }
            // abort parsing as soon as we found the size attributes and
            // found the document element
            throw new ParseTerminationException();
        }

        /**
         * Accepts any unit except base codes 1, 2 and 3, which the messages name as em, ex and
         * percent.
         */
        private double parseLength(String attrValue)
        throws SAXException
        {
            if(attrValue==null) {
                throw new SVGParseException(
                    "Missing either 'height' or 'width' on root element of SVG image "+
                    image.toDisplayString()
                );
            }
            SVGAttrValue.Length lattr = new SVGAttrValue.Length(attrValue);
            // The zero check comes before the unit checks, so "0%" is reported as zero-sized.
            if (lattr.len == 0) {
                throw new SVGParseException(
                    "Zero-sized SVG: either 'height' or 'width' on root element of SVG image has value of '0'"+
                    image.toDisplayString()
                );
            }
            if(lattr.base==1) {
                // em
                throw new SVGParseException(
                    "Em units are not supported in dimensions of a top-level 'svg' element"
                );
            } else if(lattr.base==2) {
                // ex
                throw new SVGParseException(
                    "Ex units are not supported in dimensions of a top-level 'svg' element"
                );
            } else if(lattr.base==3) {
                // percentage
                throw new SVGParseException(
                    "Percentages are not supported in dimensions of a top-level 'svg' element"
                );
            }
            return lattr.len;
        }
    }

    /**
     * A marker used only to stop SAX parsing early; its message is empty.
     */
    static class ParseTerminationException extends SAXException {

        public ParseTerminationException() {
            super("");
        }
    }

    /**
     * A new Parser is built on every call from the factory's font catalog and error handler; the
     * source's base URL is used to resolve relative references.
     */
    public ImageTree getImageTree(
        org.xml.sax.XMLReader reader,
        org.xml.sax.InputSource src,
        int imageType,
        SvgLevelParams usingSvgLevelParams
    ) throws IOException, ImageFormatException, SAXException {
        return new Parser(
            factory,
            factory.fontCatalog,
            factory.errHandler
        ).parse(
            reader, src, source.getBase(), imageType, usingSvgLevelParams, width, height
        );
    }
}
