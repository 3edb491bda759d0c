package com.ixrivia.xep.gen.backends;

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
 * Base of the backends that draw the intermediate format through the document of a page
 * description library: H4PDF through pdflib.PDFDocument, H4PS through pslib.PSDocument. It keeps
 * the state elements and draws what both draw alike; each backend adds its options and its
 * document, pages, links and what else differs. Lengths arrive in millipoints and go to the
 * document in points.
 */
abstract class H4draw<D extends H4draw.Document> extends H4base implements ErrorHandler {

  /**
   * The drawing methods that PDFDocument and PSDocument both have, with the same signatures.
   * Each backend's document is a subclass of its library's document that implements this by
   * the methods it inherits.
   */
  interface Document {
    void setRGBColor(float red, float green, float blue) throws IOException;
    void setGray(float gray) throws IOException;
    void setCMYKColor(float c, float m, float y, float k) throws IOException;
    void setSpotColor(float tint, String spotColorName, float[] cvec) throws IOException;
    void selectFont(String family, int weight, String style, String variant);
    void setFontSize(float newsize);
    void setHorzScale(float stretch);
    void setWordSpacing(float spacing);
    void setCharSpacing(float spacing);
    void save() throws IOException;
    void restore() throws IOException;
    void setLineWidth(float width) throws IOException;
    void setDash(float phase, float dashon, float dashoff) throws IOException;
    void setLineCap(int linecap) throws IOException;
    void moveTo(float x, float y) throws IOException;
    void lineTo(float x, float y) throws IOException;
    void stroke() throws IOException;
    void translate(float tx, float ty) throws IOException;
    void scale(float sx, float sy) throws IOException;
    void rotate(float angle) throws IOException;
    void placeImage(URLSpec location, String type) throws IOException;
    void rectangle(float x, float y, float width, float height) throws IOException;
    void clip() throws IOException;
    void endPath() throws IOException;
    void fill() throws IOException;
    void closePath() throws IOException;
    void setTextPos(float x, float y);
    void processText(String text) throws IOException;
    void addNamedDestination(String destName, float x, float y);
    void addLocalBookmark(String anchorId, String title, int id, int parent, boolean isOpen);
    void addWebBookmark(String title, int id, int parent, String url, boolean isOpen, boolean newWindow);
    void endDocument() throws IOException;
  }

  protected D doc;

  protected H4draw(OutputStream out, Session session, Properties properties) throws IOException {
    super(out, session, properties);
  }

  /** Booleans take true/yes and false/no; a wrong value only warns. */
  protected boolean bool(String name, String value, boolean current) {
    value = value.trim().toLowerCase();
    if ("true".equals(value) || "yes".equals(value)) return true;
    if ("false".equals(value) || "no".equals(value)) return false;
    session.warning("Invalid " + name + " value: " + value + "; setting ignored");
    return current;
  }

  /** Sets the document's options and meta fields and starts it. */
  protected abstract void document(Attributes a) throws IOException;

  /** Begins a page; the state is given to it afterwards. */
  protected abstract void beginPage(Attributes a) throws IOException;

  /** Ends a page. */
  protected abstract void endPage() throws SAXException, IOException;

  protected abstract void internalLink(Attributes a) throws IOException;

  protected abstract void externalLink(Attributes a) throws IOException;

  /** Marks the content that follows; only tagged PDF does. */
  protected void mark(Attributes a) {
  }

  /** Runs after a restore of the end of a clip (<code>clip</code>), of a line or of an image. */
  protected void afterRestore(boolean clip) {
  }

  /**
   * Adds a bookmark to a position on a page given by its number, where the document has them;
   * false if it has none or the bookmark gives no page.
   */
  protected boolean pageBookmark(Attributes a, String label, int id, int parent, boolean isOpen) {
    return false;
  }

  /** The alternate color of a spot color that gives none. */
  protected float[] noAlternate() {
    return null;
  }

  // The state elements of the intermediate format persist until changed, across texts, clips
  // and pages. A new page and the end of a clip start from the graphics state of before, so the
  // state is kept here and given to the document again.
  private String colorName;
  private Attributes colorAttrs;
  protected Attributes fontAttrs;
  private float wordSpacing, letterSpacing;
  protected float stretch = 1f;

  private boolean inPolygon, firstPoint;

  // Bookmark ids by level; the parent of a bookmark is the last one a level up, or, where that
  // one was not added, the one it would have had.
  private int bookmarkCount;
  private int[] bookmarkIds = new int[16];
  private int bookmarkDepth;

  protected static float pt(String v) {
    return parseLength(v) / 1000f;
  }

  protected void applyState() throws IOException {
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
      float[] cvec = noAlternate();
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

  protected void font(Attributes a) {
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
    afterRestore(false);
  }

  private void image(Attributes a) throws IOException {
    String base = a.getValue("base");
    URLSpec src = base == null ? new URLSpec(a.getValue("src")) : new URLSpec(new URLSpec(base), a.getValue("src"));
    doc.save();
    doc.translate(pt(a.getValue("x-from")), pt(a.getValue("y-from")));
    doc.scale(parseFloat(a.getValue("scale-x"), 1), parseFloat(a.getValue("scale-y"), 1));
    doc.placeImage(src, a.getValue("type"));
    doc.restore();
    afterRestore(false);
  }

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
    else if (pageBookmark(a, label, id, parent, isOpen))
      return;
    else if (url != null)
      doc.addWebBookmark(label, id, parent, url, isOpen, "new".equals(a.getValue("show-destination")));
    else {
      bookmarkIds[depth] = parent;
      warning("Bookmark \"" + label + "\" has no destination");
    }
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
          beginPage(a);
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
          mark(a);
          doc.setTextPos(pt(a.getValue("x")), pt(a.getValue("y")));
          doc.processText(a.getValue("value"));
          break;
        case 11: // line
          mark(a);
          line(a);
          break;
        case 12: { // rectangle
          mark(a);
          float x = pt(a.getValue("x-from")), y = pt(a.getValue("y-from"));
          doc.rectangle(x, y, pt(a.getValue("x-till")) - x, pt(a.getValue("y-till")) - y);
          doc.fill();
          break;
        }
        case 13: // polygon
          mark(a);
          inPolygon = firstPoint = true;
          break;
        case 14: // point
          if (!inPolygon) break;
          if (firstPoint) doc.moveTo(pt(a.getValue("x")), pt(a.getValue("y")));
          else doc.lineTo(pt(a.getValue("x")), pt(a.getValue("y")));
          firstPoint = false;
          break;
        case 15: // image
          mark(a);
          image(a);
          break;
        case 16: case 17: case 18: case 19: case 20: // colors
          colorName = name;
          colorAttrs = new AttributesImpl(a);
          color(name, a);
          break;
        case 21: // internal-link
          internalLink(a);
          break;
        case 22: // external-link
          externalLink(a);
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
        case 26: // pinpoint: a position-bound output instruction, for AFP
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
          afterRestore(true);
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
   * Draws the stamp that the licence orders on every page. It sets its own state, so the
   * document's is put back in the fields after it; the backend gives it to the document again.
   */
  protected void stamp() throws SAXException, IOException {
    String cn = colorName;
    Attributes ca = colorAttrs, fa = fontAttrs;
    float ws = wordSpacing, ls = letterSpacing, st = stretch;
    doc.save();
    Stamp.put(this, session);
    doc.restore();
    colorName = cn; colorAttrs = ca; fontAttrs = fa;
    wordSpacing = ws; letterSpacing = ls; stretch = st;
  }

  // ErrorHandler: messages of the document's library go to the session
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
