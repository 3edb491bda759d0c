/*
 * Writes a fixed sequence of empty SAX elements in the xep namespace to the given handler: one
 * logo image, a run of font and colour settings, a caption split into positioned text pieces, and
 * four link rectangles. The only input it reads is the logo location from the session's
 * configuration; every position, size, string and destination is a constant. Each element's
 * attributes are built in one reused AttributesImpl that is cleared before the next element. Each
 * xpath attribute ties an event to the root's first block or one of its basic-link children.
 */
package com.ixrivia.xep.gen.backends;

import com.ixrivia.xep.lib.Session;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** Emits the stamp (logo, caption text and links) as XEP SAX events.
 */

public class Stamp {

  /**
   * Emits only element events, never startDocument or endDocument, so any enclosing document
   * events are left to the caller. A null session, config or LOGO throws NullPointerException
   * while the first attribute list is built, before any event reaches co. A SAXException from co
   * stops the sequence, and the events already delivered stay delivered.
   */
  public static void put(ContentHandler co
                        ,Session session
                        ) throws SAXException {
    // One attribute list serves every element, so each clear() before the next element's additions
    // keeps the previous element's attributes from leaking into it.
    AttributesImpl attrs = new AttributesImpl();
    attrs.clear();
    // The image box runs from x 6000 with width 21000 to 27000, and from y 0 to height 16000, the
    // same rectangle the first external-link below uses, so the logo and its link cover one area.
    attrs.addAttribute("","src","src","CDATA",session.config.LOGO.toString());
    attrs.addAttribute("","type","type","CDATA","image/svg+xml");
    attrs.addAttribute("","x-from","x-from","CDATA","6000");
    attrs.addAttribute("","y-from","y-from","CDATA","0");
    attrs.addAttribute("","scale-x","scale-x","CDATA","0.35");
    attrs.addAttribute("","scale-y","scale-y","CDATA","0.35");
    attrs.addAttribute("","width","width","CDATA","21000");
    attrs.addAttribute("","height","height","CDATA","16000");
    attrs.addAttribute("","role","role","CDATA","none");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[1][name()='basic-link']/*[1][name()='external-graphic']");
    co.startElement("http://www.ixrivia.com/XEP/xep","image","xep:image",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","image","xep:image");
    attrs.clear();
    // These three settings, and the font and gray colour after them, are all emitted before the
    // first text element, so they precede every caption run.
    attrs.addAttribute("","value","value","CDATA","0");
    co.startElement("http://www.ixrivia.com/XEP/xep","word-spacing","xep:word-spacing",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","word-spacing","xep:word-spacing");
    attrs.clear();
    attrs.addAttribute("","value","value","CDATA","0");
    co.startElement("http://www.ixrivia.com/XEP/xep","letter-spacing","xep:letter-spacing",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","letter-spacing","xep:letter-spacing");
    attrs.clear();
    attrs.addAttribute("","value","value","CDATA","1.0");
    co.startElement("http://www.ixrivia.com/XEP/xep","font-stretch","xep:font-stretch",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","font-stretch","xep:font-stretch");
    attrs.clear();
    attrs.addAttribute("","family","family","CDATA","Helvetica");
    attrs.addAttribute("","weight","weight","CDATA","400");
    attrs.addAttribute("","style","style","CDATA","normal");
    attrs.addAttribute("","variant","variant","CDATA","normal");
    attrs.addAttribute("","size","size","CDATA","8000");
    co.startElement("http://www.ixrivia.com/XEP/xep","font","xep:font",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","font","xep:font");
    attrs.clear();
    attrs.addAttribute("","gray","gray","CDATA","0.7529412");
    co.startElement("http://www.ixrivia.com/XEP/xep","gray-color","xep:gray-color",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","gray-color","xep:gray-color");
    attrs.clear();
    // Each run sits on the baseline y 1000, and x plus width gives its right edge: 145562 + 43568
    // = 189130, the x-till of the second link, which covers just this run.
    attrs.addAttribute("","value","value","CDATA","XML to PDF");
    attrs.addAttribute("","x","x","CDATA","145562");
    attrs.addAttribute("","y","y","CDATA","1000");
    attrs.addAttribute("","width","width","CDATA","43568");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[2][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","text","xep:text",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","text","xep:text");
    attrs.clear();
    // The next four runs share the third basic-link xpath and abut exactly: 191354 + 4288 =
    // 195642, then + 94016 = 289658, + 7312 = 296970, + 22672 = 319642, the span the third
    // external-link covers.
    attrs.addAttribute("","value","value","CDATA","b");
    attrs.addAttribute("","x","x","CDATA","191354");
    attrs.addAttribute("","y","y","CDATA","1000");
    attrs.addAttribute("","width","width","CDATA","4288");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[3][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","text","xep:text",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","text","xep:text");
    attrs.clear();
    attrs.addAttribute("","value","value","CDATA","y Examplesoft XEP XSL-FO F");
    attrs.addAttribute("","x","x","CDATA","195642");
    attrs.addAttribute("","y","y","CDATA","1000");
    attrs.addAttribute("","width","width","CDATA","94016");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[3][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","text","xep:text",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","text","xep:text");
    attrs.clear();
    attrs.addAttribute("","value","value","CDATA","or");
    attrs.addAttribute("","x","x","CDATA","289658");
    attrs.addAttribute("","y","y","CDATA","1000");
    attrs.addAttribute("","width","width","CDATA","7312");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[3][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","text","xep:text",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","text","xep:text");
    attrs.clear();
    attrs.addAttribute("","value","value","CDATA","matter");
    attrs.addAttribute("","x","x","CDATA","296970");
    attrs.addAttribute("","y","y","CDATA","1000");
    attrs.addAttribute("","width","width","CDATA","22672");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[3][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","text","xep:text",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","text","xep:text");
    attrs.clear();
    // This run's xpath names the block itself rather than a link, and its span from 319642 to
    // 359658 lies between the third and fourth link rectangles.
    attrs.addAttribute("","value","value","CDATA",", visit us at ");
    attrs.addAttribute("","x","x","CDATA","319642");
    attrs.addAttribute("","y","y","CDATA","1000");
    attrs.addAttribute("","width","width","CDATA","40016");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']");
    co.startElement("http://www.ixrivia.com/XEP/xep","text","xep:text",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","text","xep:text");
    attrs.clear();
    // Switching to weight 700 and then to an RGB colour here means only the last two runs follow
    // the bold font and that colour; moving these elements would change which text follows them.
    attrs.addAttribute("","family","family","CDATA","Helvetica");
    attrs.addAttribute("","weight","weight","CDATA","700");
    attrs.addAttribute("","style","style","CDATA","normal");
    attrs.addAttribute("","variant","variant","CDATA","normal");
    attrs.addAttribute("","size","size","CDATA","8000");
    co.startElement("http://www.ixrivia.com/XEP/xep","font","xep:font",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","font","xep:font");
    attrs.clear();
    attrs.addAttribute("","red","red","CDATA","0.4392157");
    attrs.addAttribute("","green","green","CDATA","0.4392157");
    attrs.addAttribute("","blue","blue","CDATA","0.9411765");
    co.startElement("http://www.ixrivia.com/XEP/xep","rgb-color","xep:rgb-color",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","rgb-color","xep:rgb-color");
    attrs.clear();
    // Both remaining runs share the fourth basic-link xpath: 359658 + 40568 = 400226, the next
    // run's x, and 400226 + 52464 = 452690, the fourth link's x-till.
    attrs.addAttribute("","value","value","CDATA","http://www");
    attrs.addAttribute("","x","x","CDATA","359658");
    attrs.addAttribute("","y","y","CDATA","1000");
    attrs.addAttribute("","width","width","CDATA","40568");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[4][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","text","xep:text",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","text","xep:text");
    attrs.clear();
    attrs.addAttribute("","value","value","CDATA",".xepvendor.example/");
    attrs.addAttribute("","x","x","CDATA","400226");
    attrs.addAttribute("","y","y","CDATA","1000");
    attrs.addAttribute("","width","width","CDATA","52464");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[4][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","text","xep:text",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","text","xep:text");
    attrs.clear();
    // The links come after all drawing, each a rectangle from (x-from, y-from) to (x-till, y-till)
    // with a destination and replace mode; each xpath names the basic-link that holds the image or
    // runs it covers.
    attrs.addAttribute("","x-from","x-from","CDATA","6000");
    attrs.addAttribute("","y-from","y-from","CDATA","0");
    attrs.addAttribute("","x-till","x-till","CDATA","27000");
    attrs.addAttribute("","y-till","y-till","CDATA","16000");
    attrs.addAttribute("","destination","destination","CDATA","http://www.xepvendor.example/");
    attrs.addAttribute("","show-destination","show-destination","CDATA","replace");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[1][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","external-link","xep:external-link",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","external-link","xep:external-link");
    attrs.clear();
    // The three text links stop at y-till 5744, while the logo link reaches 16000.
    attrs.addAttribute("","x-from","x-from","CDATA","145562");
    attrs.addAttribute("","y-from","y-from","CDATA","0");
    attrs.addAttribute("","x-till","x-till","CDATA","189130");
    attrs.addAttribute("","y-till","y-till","CDATA","5744");
    attrs.addAttribute("","destination","destination","CDATA","http://www.xepvendor.example/reference.html");
    attrs.addAttribute("","show-destination","show-destination","CDATA","replace");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[2][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","external-link","xep:external-link",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","external-link","xep:external-link");
    attrs.clear();
    // Spanning 191354 to 319642, this rectangle covers all four runs that carry the third
    // basic-link xpath.
    attrs.addAttribute("","x-from","x-from","CDATA","191354");
    attrs.addAttribute("","y-from","y-from","CDATA","0");
    attrs.addAttribute("","x-till","x-till","CDATA","319642");
    attrs.addAttribute("","y-till","y-till","CDATA","5744");
    attrs.addAttribute("","destination","destination","CDATA","http://www.xepvendor.example/tools/");
    attrs.addAttribute("","show-destination","show-destination","CDATA","replace");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[3][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","external-link","xep:external-link",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","external-link","xep:external-link");
    attrs.clear();
    // The last rectangle ends at 452690, the right edge of the final run.
    attrs.addAttribute("","x-from","x-from","CDATA","359658");
    attrs.addAttribute("","y-from","y-from","CDATA","0");
    attrs.addAttribute("","x-till","x-till","CDATA","452690");
    attrs.addAttribute("","y-till","y-till","CDATA","5744");
    attrs.addAttribute("","destination","destination","CDATA","http://www.xepvendor.example/");
    attrs.addAttribute("","show-destination","show-destination","CDATA","replace");
    attrs.addAttribute("","xpath","xpath","CDATA","/*[1][name()='root']/*[1][name()='block']/*[4][name()='basic-link']");
    co.startElement("http://www.ixrivia.com/XEP/xep","external-link","xep:external-link",attrs);
    co.endElement("http://www.ixrivia.com/XEP/xep","external-link","xep:external-link");
  }
}
