/*
 * Reads only the root element of an SVG document to get its width and height in points, and later
 * emits a placeholder drawing sized from them as XEP events. parse installs a SizeReader on the
 * caller's XMLReader; its startElement checks the root's namespace and name, converts the width
 * and height attributes via parseLength, stores them on the image and throws
 * ParseTerminationException so that nothing past the root is read. parse swallows that exception
 * and marks the image as vector-renderable. render depends on width and height, so it is
 * meaningful only after a successful parse.
 */
package com.ixrivia.graphics;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
   Class for SVG images.

   <p>Only the dimensions of the image are read from its root element;
   <code>render()</code> draws a placeholder picture in their place.
*/
public class SVGImage extends XMLVectorImage {

    // load the image with bindings for: 
    // width, height
    public void parse(XMLReader p, InputSource src) throws IOException, ImageFormatException, SAXException {
	// Validation failures are plain SAXExceptions and pass through this try, so the flag below
	// stays unset for a rejected image.
	try {
            p.setContentHandler(new SizeReader(this));
	    p.parse(src);
	} catch (ParseTerminationException e) {
	    // ignore silently
	}
	// Also reached if the document yields no startElement at all, in which case width and height
	// keep their previous values.
	supportsVectorRendering = true;
    }

    // render the image 
    public void render(ContentHandler out) throws ImageFormatException, SAXException {
	
	// placeholder: three colored rectangles with the text "SVG" on top
        AttributesImpl atts = new AttributesImpl();
	atts.clear();
	atts.addAttribute("", "red", "red", "CDATA", Float.toString(1.0f));
	atts.addAttribute("", "green", "green", "CDATA", Float.toString(0.75f));
	atts.addAttribute("", "blue", "blue", "CDATA", Float.toString(0.75f));
	// Each color event comes right before the shape it pairs with, so moving one would recolor a
	// different rectangle.
	out.startElement("http://www.ixrivia.com/XEP/xep", "rgb-color", "xep:rgb-color", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "rgb-color", "xep:rgb-color");
	atts.clear();
	atts.addAttribute("", "x-from", "x-from", "CDATA", Integer.toString(0));
	// Coordinates are fractions of the image times 1000 per point of size: with width 30 and
	// height 30 this rectangle spans x 0..20001 and y 9999..30000, the left two thirds of the
	// lower two thirds.
	atts.addAttribute("", "y-from", "y-from", "CDATA", Integer.toString((int)Math.round(height*333.3)));
	atts.addAttribute("", "x-till", "x-till", "CDATA", Integer.toString((int)Math.round(width*666.7)));
	atts.addAttribute("", "y-till", "y-till", "CDATA", Integer.toString((int)Math.round(height*1000.0)));
	out.startElement("http://www.ixrivia.com/XEP/xep", "rectangle", "xep:rectangle", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "rectangle", "xep:rectangle");
	atts.clear();
	atts.addAttribute("", "red", "red", "CDATA", Float.toString(0.75f));
	atts.addAttribute("", "green", "green", "CDATA", Float.toString(0.75f));
	atts.addAttribute("", "blue", "blue", "CDATA", Float.toString(1.0f));
	out.startElement("http://www.ixrivia.com/XEP/xep", "rgb-color", "xep:rgb-color", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "rgb-color", "xep:rgb-color");
	atts.clear();
	// Second rectangle mirrors the first: right two thirds horizontally, upper two thirds
	// vertically.
	atts.addAttribute("", "x-from", "x-from", "CDATA", Integer.toString((int)Math.round(width*333.3)));
	atts.addAttribute("", "y-from", "y-from", "CDATA", Integer.toString(0));
	atts.addAttribute("", "x-till", "x-till", "CDATA", Integer.toString((int)Math.round(width*1000.0)));
	atts.addAttribute("", "y-till", "y-till", "CDATA", Integer.toString((int)Math.round(height*666.7)));
	out.startElement("http://www.ixrivia.com/XEP/xep", "rectangle", "xep:rectangle", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "rectangle", "xep:rectangle");
	atts.clear();
	atts.addAttribute("", "red", "red", "CDATA", Float.toString(0.75f));
	atts.addAttribute("", "green", "green", "CDATA", Float.toString(0.5f));
	atts.addAttribute("", "blue", "blue", "CDATA", Float.toString(0.75f));
	out.startElement("http://www.ixrivia.com/XEP/xep", "rgb-color", "xep:rgb-color", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "rgb-color", "xep:rgb-color");
	atts.clear();
	// Middle third in both directions, emitted last so it follows and overlaps both earlier
	// rectangles.
	atts.addAttribute("", "x-from", "x-from", "CDATA", Integer.toString((int)Math.round(width*333.3)));
	atts.addAttribute("", "y-from", "y-from", "CDATA", Integer.toString((int)Math.round(height*333.3)));
	atts.addAttribute("", "x-till", "x-till", "CDATA", Integer.toString((int)Math.round(width*666.7)));
	atts.addAttribute("", "y-till", "y-till", "CDATA", Integer.toString((int)Math.round(height*666.7)));
	out.startElement("http://www.ixrivia.com/XEP/xep", "rectangle", "xep:rectangle", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "rectangle", "xep:rectangle");

	atts.clear();
	atts.addAttribute("", "gray", "gray", "CDATA", Float.toString(0.0f));
	out.startElement("http://www.ixrivia.com/XEP/xep", "gray-color", "xep:gray-color", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "gray-color", "xep:gray-color");
	atts.clear();
	// Uses the image's aspect ratio, e.g. width 100 and height 50 give "2.0"; a zero height makes
	// the double division yield Infinity or NaN.
	atts.addAttribute("", "value", "value", "CDATA", Float.toString((float)(width/height)));
	out.startElement("http://www.ixrivia.com/XEP/xep", "font-stretch", "xep:font-stretch", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "font-stretch", "xep:font-stretch");
	atts.clear();
	atts.addAttribute("", "name", "name", "CDATA", "Helvetica-Bold");
	// Unlike the coordinates, the font size is not rounded, so it keeps its fractional part.
	atts.addAttribute("", "size", "size", "CDATA", Float.toString((float)(height*333.3)));
	out.startElement("http://www.ixrivia.com/XEP/xep", "font", "xep:font", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "font", "xep:font");
	atts.clear();
	atts.addAttribute("", "value", "value", "CDATA", "SVG");
	// Text starts at 15% of the width and 37% of the height and is given 70% of the width.
	atts.addAttribute("", "x", "x", "CDATA", Integer.toString((int)Math.round(width*150.0)));
	atts.addAttribute("", "y", "y", "CDATA", Integer.toString((int)Math.round(height*370.0)));
	atts.addAttribute("", "width", "width", "CDATA", Integer.toString((int)Math.round(width*700.0)));
	out.startElement("http://www.ixrivia.com/XEP/xep", "text", "xep:text", atts);
	out.endElement("http://www.ixrivia.com/XEP/xep", "text", "xep:text");
    }

    // SAX handler for reading the dimensions of the image from its root element
    static class SizeReader extends DefaultHandler {
	final String svgURI;
	private final SVGImage image;
	SizeReader(SVGImage image) {
	    this.image = image;
	    svgURI = "http://www.w3.org/2000/svg";
	}

        public void startElement(String uri, String localName, String qName, Attributes attributes)  throws SAXException {
	    // The XMLReader must report namespace URIs; without namespace processing the uri is empty
	    // and every root is rejected here.
	    if (!svgURI.equals(uri)) {
		throw new SAXException("Root element in an SVG image " + image.source + " is not in the SVG namespace (" + svgURI + ")");
	    }
	    if (!"svg".equals(localName)) {
		throw new SAXException("Root element is not 'svg' in SVG image " + image.source);
	    }
	    String height;
	    // Height is checked first, so when both attributes are missing the message names height.
	    if ((height = attributes.getValue("height")) == null) {
		throw new SAXException("No 'height' specified on root element of SVG image " + image.source);
	    }
	    String width;
	    if ((width = attributes.getValue("width")) == null) {
		throw new SAXException("No 'width' specified on root element of SVG image " + image.source);
	    }
	    // Width is stored before height is parsed, so an invalid height still leaves the new width
	    // on the image.
	    image.width = parseLength(width);
	    image.height = parseLength(height);
	    // Stops the parse right after the root element; parse catches this subclass and treats it
	    // as success.
	    throw new ParseTerminationException(image);
	}

	// converts a length with an optional unit suffix into points
	private double parseLength(String length) throws SAXException {
	    // Suffix matching is case-sensitive: "2IN" matches no unit, keeps the default factor, and
	    // then fails in Double.valueOf.
	    String number = length.trim();
	    // A number without a unit gets the same factor as "px", so "100" becomes 60.0 points.
	    double mm = 0.6;
	    if (number.endsWith("pt")) {
		mm = 1.0;
		number = number.substring(0, number.length()-2);
	    } else if (number.endsWith("px")) {
		mm = 0.6;
		number = number.substring(0, number.length()-2);
	    } else if (number.endsWith("in")) {
		// Factors convert to points, e.g. "2in" gives 2 × 72 = 144.0.
		mm = 72.0;
		number = number.substring(0, number.length()-2);
	    } else if (number.endsWith("pc")) {
		mm = 12.0;
		number = number.substring(0, number.length()-2);
	    } else if (number.endsWith("mm")) {
		// One millimetre is 72 / 25.4 points, so "10mm" gives about 28.35.
		mm = 2.83465;
		number = number.substring(0, number.length()-2);
	    } else if (number.endsWith("cm")) {
		mm = 28.3465;
		number = number.substring(0, number.length()-2);
	    } else if (number.endsWith("em")) {
		mm = 12.0;
		number = number.substring(0, number.length()-2);
	    }
	    try {
		// Double.valueOf takes decimal numbers, so "1.5in" is read while "100%" fails here. A
		// leading minus is accepted.
		return Double.valueOf(number).doubleValue()*mm;
	    } catch (NumberFormatException e) {
		// The message quotes the original attribute text, not the value with its unit removed.
		throw new SAXException("Invalid length attribute " + length + " on root element of SVG image " + image.source);
	    }
	}
    }

    // ce qu'il faut pour arreter le parsing
    static class ParseTerminationException extends SAXException {
	private final SVGImage image;
	public ParseTerminationException(SVGImage i) {
	    super("");
	    image = i;
	}
    }
}
