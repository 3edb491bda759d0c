/*
 * Writes, through a SAX ContentHandler, a fixed notice centred on a page. It shifts the origin to
 * the page centre, sets spacing, stretch, gray and font values, draws two lines of text in the xep
 * namespace, then shifts the origin back. Every element is empty, so each startElement is followed
 * at once by its endElement. A single AttributesImpl is cleared and refilled for each element,
 * which relies on the handler not keeping the Attributes after startElement returns, as SAX
 * requires.
 */
package com.ixrivia.xep.gen;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ErasedPage {
  /**
   * Halves of width and height use integer division, so an odd width such as 595001 gives
   * x=297500.
   */
  public static void put(ContentHandler h, int width, int height) throws SAXException {
    AttributesImpl attrs = new AttributesImpl();
    attrs.clear();
    attrs.addAttribute("", "x", "x", "CDATA", Integer.toString(width/2));
    attrs.addAttribute("", "y", "y", "CDATA", Integer.toString(height/2));
    h.startElement("http://www.ixrivia.com/XEP/xep", "translate", "xep:translate", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "translate", "xep:translate");
    attrs.clear();
    // Zero word and letter spacing, unit stretch and gray 0.0 are emitted explicitly before any
    // text is drawn.
    attrs.addAttribute("", "value", "value", "CDATA", "0");
    h.startElement("http://www.ixrivia.com/XEP/xep", "word-spacing", "xep:word-spacing", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "word-spacing", "xep:word-spacing");
    attrs.clear();
    attrs.addAttribute("", "value", "value", "CDATA", "0");
    h.startElement("http://www.ixrivia.com/XEP/xep", "letter-spacing", "xep:letter-spacing", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "letter-spacing", "xep:letter-spacing");
    attrs.clear();
    attrs.addAttribute("", "value", "value", "CDATA", "1.0");
    h.startElement("http://www.ixrivia.com/XEP/xep", "font-stretch", "xep:font-stretch", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "font-stretch", "xep:font-stretch");
    attrs.clear();
    attrs.addAttribute("", "gray", "gray", "CDATA", "0.0");
    h.startElement("http://www.ixrivia.com/XEP/xep", "gray-color", "xep:gray-color", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "gray-color", "xep:gray-color");
    attrs.clear();
    attrs.addAttribute("", "family", "family", "CDATA", "Times-Bold");
    attrs.addAttribute("", "size", "size", "CDATA", "13000");
    attrs.addAttribute("", "weight", "weight", "CDATA", "900");
    h.startElement("http://www.ixrivia.com/XEP/xep", "font", "xep:font", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "font", "xep:font");
    attrs.clear();
    attrs.addAttribute("", "value", "value", "CDATA", "XEP Trial Version limitation:");
    // x is minus half the width (165750/2 = 82875), so this text is centred on the translated
    // origin; the second text does the same with 245557, rounded to -122779.
    attrs.addAttribute("", "x", "x", "CDATA", "-82875");
    attrs.addAttribute("", "y", "y", "CDATA", "7771");
    attrs.addAttribute("", "width", "width", "CDATA", "165750");
    h.startElement("http://www.ixrivia.com/XEP/xep", "text", "xep:text", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "text", "xep:text");
    attrs.clear();
    attrs.addAttribute("", "family", "family", "CDATA", "Times-Italic");
    attrs.addAttribute("", "size", "size", "CDATA", "13000");
    attrs.addAttribute("", "weight", "weight", "CDATA", "400");
    h.startElement("http://www.ixrivia.com/XEP/xep", "font", "xep:font", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "font", "xep:font");
    attrs.clear();
    attrs.addAttribute("", "value", "value", "CDATA", "starting from page 11, all odd pages are blank.");
    attrs.addAttribute("", "x", "x", "CDATA", "-122779");
    attrs.addAttribute("", "y", "y", "CDATA", "-13829");
    attrs.addAttribute("", "width", "width", "CDATA", "245557");
    h.startElement("http://www.ixrivia.com/XEP/xep", "text", "xep:text", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "text", "xep:text");
    attrs.clear();
    // Negates the same integer halves used by the first translate, so the two cancel exactly even
    // for odd sizes, e.g. height 841001 gives +420500 then -420500.
    attrs.addAttribute("", "x", "x", "CDATA", Integer.toString(-(width/2)));
    attrs.addAttribute("", "y", "y", "CDATA", Integer.toString(-(height/2)));
    h.startElement("http://www.ixrivia.com/XEP/xep", "translate", "xep:translate", attrs);
    h.endElement("http://www.ixrivia.com/XEP/xep", "translate", "xep:translate");
  }
}
