package com.ixrivia.xep.gen.backends;

import com.ixrivia.pslib.PSDocument;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generator backend that writes PostScript: it reads the intermediate format and draws it
 * through <code>pslib.PSDocument</code>, as H4PDF does through PDFDocument. Lengths arrive in
 * millipoints and go to PostScript in points.
 */
public class H4PS extends H4base implements ErrorHandler {

  private PSDocument doc;

  // Options. They have no initializers: setOption runs inside super(), before field
  // initializers would, so resetDefaultOptions sets them.
  private int LANGUAGE_LEVEL;
  private boolean UNICODE_ANNOTATIONS;
  private boolean DROP_UNUSED_DESTINATIONS;

  protected void resetDefaultOptions() {
    LANGUAGE_LEVEL = 3;
    UNICODE_ANNOTATIONS = true;
    DROP_UNUSED_DESTINATIONS = false;
  }

  /** Booleans take true/yes and false/no; a wrong value or an unknown option only warns. */
  protected void setOption(String name, String value) {
    if ("LANGUAGE_LEVEL".equals(name)) {
      try {
        LANGUAGE_LEVEL = Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        session.warning("Invalid LANGUAGE_LEVEL value: " + value + "; setting ignored");
      }
    }
    else if ("UNICODE_ANNOTATIONS".equals(name)) UNICODE_ANNOTATIONS = bool(name, value, UNICODE_ANNOTATIONS);
    else if ("DROP_UNUSED_DESTINATIONS".equals(name)) DROP_UNUSED_DESTINATIONS = bool(name, value, DROP_UNUSED_DESTINATIONS);
    else session.warning("Unrecognized PostScript output option " + name + ": setting ignored");
  }

  private boolean bool(String name, String value, boolean current) {
    value = value.trim().toLowerCase();
    if ("true".equals(value) || "yes".equals(value)) return true;
    if ("false".equals(value) || "no".equals(value)) return false;
    session.warning("Invalid " + name + " value: " + value + "; setting ignored");
    return current;
  }

  public H4PS(OutputStream out, Session session, Properties properties) throws IOException {
    super(out, session, properties);
    doc = new PSDocument(outstream, session.config.TMPDIR, session.config.imageFactory, session.config.fontCatalog, this);
  }

  /** @return "<i>ps</i>" */
  public String outFormat() {
    return "ps";
  }

  protected String getPropertyPrefix() {
    return "com.ixrivia.xep.H4PS.";
  }

  protected String getProcessingInstructionPrefix() {
    return "xep-ps-";
  }

  // The state elements of the intermediate format persist until changed, across texts, clips
  // and pages. Each page and the end of each clip restore the graphics state of before, so the
  // state is kept here and given to the document again.
  private String colorName;
  private Attributes colorAttrs;
  private Attributes fontAttrs;
  private float wordSpacing, letterSpacing, stretch = 1f;

  private boolean inPolygon, firstPoint;

  // Bookmark ids by level; the parent of a bookmark is the last one a level up.
  private int bookmarkCount;
  private int[] bookmarkIds = new int[16];
  private int bookmarkDepth;

  private static float pt(String v) {
    return parseLength(v) / 1000f;
  }

  private void applyState() throws IOException {
    if (colorName != null) color(colorName, colorAttrs);
    if (fontAttrs != null) font(fontAttrs);
    doc.setHorzScale(stretch);
    doc.setWordSpacing(wordSpacing);
    doc.setCharSpacing(letterSpacing);
  }

  private void color(String name, Attributes a) throws IOException {
    if ("rgb-color".equals(name))
      doc.setRGBColor(parseFloat(a.getValue("red"), 0), parseFloat(a.getValue("green"), 0), parseFloat(a.getValue("blue"), 0));
    else if ("gray-color".equals(name))
      doc.setGray(parseFloat(a.getValue("gray"), 0));
    else if ("cmyk-color".equals(name))
      doc.setCMYKColor(parseFloat(a.getValue("cyan"), 0), parseFloat(a.getValue("magenta"), 0),
                       parseFloat(a.getValue("yellow"), 0), parseFloat(a.getValue("black"), 0));
    else if ("spot-color".equals(name)) {
      // Without an alternate color, one zero component stands for it, as in PSDocument's paints.
      float[] cvec = {0};
      if (a.getValue("alt-cyan") != null)
        cvec = new float[] {parseFloat(a.getValue("alt-cyan"), 0), parseFloat(a.getValue("alt-magenta"), 0),
                            parseFloat(a.getValue("alt-yellow"), 0), parseFloat(a.getValue("alt-black"), 0)};
      else if (a.getValue("alt-red") != null)
        cvec = new float[] {parseFloat(a.getValue("alt-red"), 0), parseFloat(a.getValue("alt-green"), 0),
                            parseFloat(a.getValue("alt-blue"), 0)};
      else if (a.getValue("alt-gray") != null)
        cvec = new float[] {parseFloat(a.getValue("alt-gray"), 0)};
      doc.setSpotColor(parseFloat(a.getValue("tint"), 1), a.getValue("colorant"), cvec);
    } else // registration-color: the separation that prints on every plate
      doc.setSpotColor(parseFloat(a.getValue("tint"), 1), "All", new float[] {1, 1, 1, 1});
  }

  private void font(Attributes a) {
    String weight = a.getValue("weight");
    doc.selectFont(a.getValue("family"), weight == null ? 400 : Integer.parseInt(weight.trim()),
                   a.getValue("style") == null ? "normal" : a.getValue("style"),
                   a.getValue("variant") == null ? "normal" : a.getValue("variant"));
    doc.setFontSize(pt(a.getValue("size")));
  }

  private void line(Attributes a) throws IOException {
    float th = pt(a.getValue("thickness"));
    String style = a.getValue("style");
    doc.save();
    doc.setLineWidth(th);
    if ("dashed".equals(style)) {
      doc.setDash(0, 3 * th, 3 * th);
    } else if ("dotted".equals(style)) {
      doc.setLineCap(1);
      doc.setDash(0, 0, 2 * th);
    }
    doc.moveTo(pt(a.getValue("x-from")), pt(a.getValue("y-from")));
    doc.lineTo(pt(a.getValue("x-till")), pt(a.getValue("y-till")));
    doc.stroke();
    doc.restore();
  }

  private void image(Attributes a) throws IOException {
    String base = a.getValue("base");
    URLSpec src = base == null ? new URLSpec(a.getValue("src")) : new URLSpec(new URLSpec(base), a.getValue("src"));
    doc.save();
    doc.translate(pt(a.getValue("x-from")), pt(a.getValue("y-from")));
    doc.scale(parseFloat(a.getValue("scale-x"), 1), parseFloat(a.getValue("scale-y"), 1));
    doc.placeImage(src, a.getValue("type"));
    doc.restore();
  }

  /** PostScript bookmarks point to named destinations or to URLs. */
  private void bookmark(Attributes a, int depth) {
    int id = ++bookmarkCount;
    String level = a.getValue("level");
    if (level != null) depth = Integer.parseInt(level.trim());
    if (depth >= bookmarkIds.length) {
      int[] ids = new int[depth * 2];
      System.arraycopy(bookmarkIds, 0, ids, 0, bookmarkIds.length);
      bookmarkIds = ids;
    }
    bookmarkIds[depth] = id;
    int parent = depth > 1 ? bookmarkIds[depth - 1] : 0;
    String label = a.getValue("label");
    String open = a.getValue("open");
    boolean isOpen = "true".equals(open) || "show".equals(open);
    String destId = a.getValue("destination-id");
    String url = a.getValue("destination");
    if (destId != null)
      doc.addLocalBookmark(destId, label, id, parent, isOpen);
    else if (url != null)
      doc.addWebBookmark(label, id, parent, url, isOpen, "new".equals(a.getValue("show-destination")));
    else
      warning("Bookmark \"" + label + "\" has no destination");
  }

  private void document(Attributes a) {
    doc.setLanguageLevel(LANGUAGE_LEVEL);
    doc.setUnicodeAnnotations(UNICODE_ANNOTATIONS);
    doc.setDestinationTreatment(DROP_UNUSED_DESTINATIONS);
    String[][] info = {{"title", "Title"}, {"author", "Author"}, {"subject", "Subject"},
                       {"keywords", "Keywords"}, {"creator", "Creator"}, {"producer", "Producer"}};
    for (int i = 0; i < info.length; i++)
      if (a.getValue(info[i][0]) != null) doc.setInfo(info[i][1], a.getValue(info[i][0]));
    doc.startDocument();
  }

  public void startElement(String uri, String name, String qname, Attributes a) throws SAXException {
    if (!XEPURI.equals(uri)) return;
    Short code = (Short)idtab.get(name);
    if (code == null) {
      warning("XEP intermediate format element \"" + name + "\" is not supported");
      return;
    }
    try {
      switch (code.shortValue()) {
        case 0: // document
          document(a);
          break;
        case 1: // page
          doc.beginPage(pt(a.getValue("width")), pt(a.getValue("height")), a.getValue("page-number"));
          applyState();
          break;
        case 2: // rotate
          doc.rotate(parseFloat(a.getValue("phi"), 0));
          break;
        case 3: // translate
          doc.translate(pt(a.getValue("x")), pt(a.getValue("y")));
          break;
        case 5: { // clip
          float x = pt(a.getValue("x-from")), y = pt(a.getValue("y-from"));
          doc.save();
          doc.rectangle(x, y, pt(a.getValue("x-till")) - x, pt(a.getValue("y-till")) - y);
          doc.clip();
          doc.endPath();
          break;
        }
        case 6: // word-spacing
          doc.setWordSpacing(wordSpacing = pt(a.getValue("value")));
          break;
        case 7: // letter-spacing
          doc.setCharSpacing(letterSpacing = pt(a.getValue("value")));
          break;
        case 8: // font-stretch
          doc.setHorzScale(stretch = parseFloat(a.getValue("value"), 1));
          break;
        case 9: // font
          fontAttrs = new AttributesImpl(a);
          font(a);
          break;
        case 10: // text
          doc.setTextPos(pt(a.getValue("x")), pt(a.getValue("y")));
          doc.processText(a.getValue("value"));
          break;
        case 11: // line
          line(a);
          break;
        case 12: { // rectangle
          float x = pt(a.getValue("x-from")), y = pt(a.getValue("y-from"));
          doc.rectangle(x, y, pt(a.getValue("x-till")) - x, pt(a.getValue("y-till")) - y);
          doc.fill();
          break;
        }
        case 13: // polygon
          inPolygon = firstPoint = true;
          break;
        case 14: // point
          if (!inPolygon) break;
          if (firstPoint) doc.moveTo(pt(a.getValue("x")), pt(a.getValue("y")));
          else doc.lineTo(pt(a.getValue("x")), pt(a.getValue("y")));
          firstPoint = false;
          break;
        case 15: // image
          image(a);
          break;
        case 16: case 17: case 18: case 19: case 20: // colors
          colorName = name;
          colorAttrs = new AttributesImpl(a);
          color(name, a);
          break;
        case 21: { // internal-link: PostScript links point to named destinations only
          String dest = a.getValue("destination-id");
          if (dest != null)
            doc.addLocalLink(dest, pt(a.getValue("x-from")), pt(a.getValue("y-from")),
                             pt(a.getValue("x-till")), pt(a.getValue("y-till")));
          break;
        }
        case 22: // external-link
          doc.addWebLink(pt(a.getValue("x-from")), pt(a.getValue("y-from")), pt(a.getValue("x-till")), pt(a.getValue("y-till")),
                         a.getValue("destination"), "new".equals(a.getValue("show-destination")));
          break;
        case 23: // target
          doc.addNamedDestination(a.getValue("id"), pt(a.getValue("x")), pt(a.getValue("y")));
          break;
        case 24: // outline
          bookmarkDepth = 0;
          break;
        case 25: // bookmark
          bookmark(a, ++bookmarkDepth);
          break;
        case 26: // instruction: position-bound output instructions are for AFP
        case 27: // pinpoint: nothing to draw
          break;
        default:
          warning("XEP intermediate format element \"" + name + "\" is not supported");
      }
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void endElement(String uri, String name, String qname) throws SAXException {
    if (!XEPURI.equals(uri)) return;
    Short code = (Short)idtab.get(name);
    if (code == null) return;
    try {
      switch (code.shortValue()) {
        case 0: // document
          doc.endDocument();
          break;
        case 1: // page
          endPage();
          break;
        case 5: // clip
          doc.restore();
          applyState();
          break;
        case 13: // polygon
          if (!firstPoint) {
            doc.closePath();
            doc.fill();
          }
          inPolygon = false;
          break;
        case 25: // bookmark
          bookmarkDepth--;
          break;
      }
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  /**
   * The stamp that the licence orders on every page. It sets its own state, so the document's
   * is put back after it.
   */
  private void endPage() throws SAXException, IOException {
    if (session.config.PUT_STAMP) {
      String cn = colorName;
      Attributes ca = colorAttrs, fa = fontAttrs;
      float ws = wordSpacing, ls = letterSpacing, st = stretch;
      doc.save();
      Stamp.put(this, session);
      doc.restore();
      colorName = cn; colorAttrs = ca; fontAttrs = fa;
      wordSpacing = ws; letterSpacing = ls; stretch = st;
      applyState();
    }
    doc.endPage();
  }

  // ErrorHandler: messages of the PostScript library go to the session
  public void error(String s) {
    session.error(s);
  }

  public void warning(String s) {
    session.warning(s);
  }

  public void info(String s) {
    session.info(s);
  }

  public void exception(String s, Exception e) {
    session.exception(s, e);
  }
}
