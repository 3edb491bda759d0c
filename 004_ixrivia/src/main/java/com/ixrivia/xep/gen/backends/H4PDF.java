package com.ixrivia.xep.gen.backends;

import com.ixrivia.pdflib.PDFDocument;
import com.ixrivia.pdflib.StructElem;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.List;
import com.ixrivia.util.ListXPath;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generator backend that writes PDF: it reads the intermediate format and draws it through
 * <code>pdflib.PDFDocument</code>. Lengths arrive in millipoints and go to PDF in points.
 */
public class H4PDF extends H4base implements ErrorHandler {

  private PDFDocument doc;

  // Options. They have no initializers: setOption runs inside super(), before field
  // initializers would, so resetDefaultOptions sets them.
  private boolean COMPRESS;
  private boolean LINEARIZE;
  private boolean UNICODE_ANNOTATIONS;
  private boolean DROP_UNUSED_DESTINATIONS;
  private String PDF_VERSION;
  private String PDF_X;
  private String PDF_A;
  private String ICC_PROFILE;
  private String USERPASSWORD;
  private String OWNERPASSWORD;
  private String USERPRIVILEGES;
  private String INITIAL_ZOOM;
  private String VIEW_MODE;
  private String PAGE_LAYOUT;
  private String VIEWER_PREFERENCES;

  protected void resetDefaultOptions() {
    COMPRESS = true;
    LINEARIZE = false;
    UNICODE_ANNOTATIONS = true;
    DROP_UNUSED_DESTINATIONS = false;
    PDF_VERSION = PDFDocument.DEFAULT_PDF_VERSION;
    PDF_X = PDFDocument.DEFAULT_PDFX_CONFORMANCE_STATUS;
    PDF_A = PDFDocument.DEFAULT_PDFA_CONFORMANCE_STATUS;
    ICC_PROFILE = null;
    USERPASSWORD = "";
    OWNERPASSWORD = "";
    USERPRIVILEGES = "print, modify, copy, annotate";
    INITIAL_ZOOM = null;
    VIEW_MODE = null;
    PAGE_LAYOUT = null;
    VIEWER_PREFERENCES = null;
  }

  /** Booleans take true/yes and false/no; a wrong value or an unknown option only warns. */
  protected void setOption(String name, String value) {
    if ("COMPRESS".equals(name)) COMPRESS = bool(name, value, COMPRESS);
    else if ("LINEARIZE".equals(name)) LINEARIZE = bool(name, value, LINEARIZE);
    else if ("UNICODE_ANNOTATIONS".equals(name)) UNICODE_ANNOTATIONS = bool(name, value, UNICODE_ANNOTATIONS);
    else if ("DROP_UNUSED_DESTINATIONS".equals(name)) DROP_UNUSED_DESTINATIONS = bool(name, value, DROP_UNUSED_DESTINATIONS);
    else if ("PDF_VERSION".equals(name)) PDF_VERSION = value.trim();
    else if ("PDF_X".equals(name)) PDF_X = value.trim().toLowerCase();
    else if ("PDF_A".equals(name)) PDF_A = value.trim().toLowerCase();
    else if ("ICC_PROFILE".equals(name)) ICC_PROFILE = value.trim();
    else if ("USERPASSWORD".equals(name)) USERPASSWORD = value;
    else if ("OWNERPASSWORD".equals(name)) OWNERPASSWORD = value;
    else if ("USERPRIVILEGES".equals(name)) USERPRIVILEGES = value;
    else if ("INITIAL_ZOOM".equals(name)) INITIAL_ZOOM = value.trim();
    else if ("VIEW_MODE".equals(name)) VIEW_MODE = value.trim();
    else if ("PAGE_LAYOUT".equals(name)) PAGE_LAYOUT = value.trim();
    else if ("VIEWER_PREFERENCES".equals(name)) VIEWER_PREFERENCES = value;
    else session.warning("Unrecognized PDF output option " + name + ": setting ignored");
  }

  private boolean bool(String name, String value, boolean current) {
    value = value.trim().toLowerCase();
    if ("true".equals(value) || "yes".equals(value)) return true;
    if ("false".equals(value) || "no".equals(value)) return false;
    session.warning("Invalid " + name + " value: " + value + "; setting ignored");
    return current;
  }

  /**
   * Permission bits of PDF encryption from a list of privileges; the bits that PDF reserves
   * are set, those of the privileges not listed are clear.
   */
  static int privileges(String list) {
    int p = -64;
    for (StringTokenizer st = new StringTokenizer(list, ", "); st.hasMoreTokens();) {
      String t = st.nextToken().toLowerCase();
      if ("print".equals(t)) p |= 4;
      else if ("modify".equals(t)) p |= 8;
      else if ("copy".equals(t)) p |= 16;
      else if ("annotate".equals(t)) p |= 32;
    }
    return p;
  }

  public H4PDF(OutputStream out, Session session, Properties properties) throws IOException {
    super(out, session, properties);
    doc = new PDFDocument(outstream, session.config.imageFactory, session.config.fontCatalog, this);
  }

  /** @return "<i>pdf</i>" */
  public String outFormat() {
    return "pdf";
  }

  protected String getPropertyPrefix() {
    return "com.ixrivia.xep.H4PDF.";
  }

  protected String getProcessingInstructionPrefix() {
    return "xep-pdf-";
  }

  // The state elements of the intermediate format persist until changed, across texts, clips
  // and pages. A PDF page stream starts a new graphics state and the end of a clip restores
  // the one before it, so the state is kept here and given to the document again.
  private String colorName;
  private Attributes colorAttrs;
  private Attributes fontAttrs;
  private float wordSpacing, letterSpacing, stretch = 1f;

  private int pageCount;
  private float pageWidth, pageHeight;
  private boolean inPolygon, firstPoint;

  // Bookmark ids by level; the parent of a bookmark is the last one a level up.
  private int bookmarkCount;
  private int[] bookmarkIds = new int[16];
  private int bookmarkDepth;

  // Tagged PDF (ENABLE_ACCESSIBILITY): the xpath of the open marked content, "" for an artifact.
  private boolean tagged;
  private String markPath;

  /**
   * Makes the structure element of an xpath such as /*[1][name()='root']/*[2][name()='block'],
   * with its ancestors first, and makes it current; returns the element's name.
   */
  private String structure(String xpath) {
    List path = new List();
    String name = null;
    for (Enumeration e = ListXPath.xpathToList(xpath).elements(); e.hasMoreElements();) {
      List step = (List)e.nextElement();
      name = (String)step.car();
      doc.addStructElemItem(name, ((Integer)step.last()).intValue() - 1, ListXPath.listToXpath(path.snoc(step)));
    }
    return name;
  }

  /**
   * Marks the content that follows as part of the structure element of its xpath; content
   * without one, or with role "none", is an artifact.
   */
  private void mark(Attributes a) {
    if (!tagged) return;
    String xpath = "none".equals(a.getValue("role")) ? null : a.getValue("xpath");
    if (xpath == null) {
      if (!"".equals(markPath)) doc.startArtifactMarkedContent("Layout");
      markPath = "";
    } else if (!xpath.equals(markPath)) {
      doc.startMarkedContent(StructElem.getStructureType(structure(xpath)));
      markPath = xpath;
    }
  }

  /** A link joins the structure element of its xpath; tagged PDF has no place for one without. */
  private boolean linkable(String xpath) {
    if (!tagged) return true;
    if (xpath == null) {
      warning("Link without an xpath left out of tagged PDF");
      return false;
    }
    structure(xpath);
    return true;
  }

  private static float pt(String v) {
    return parseLength(v) / 1000f;
  }

  private void applyState() {
    if (colorName != null) color(colorName, colorAttrs);
    if (fontAttrs != null) font(fontAttrs);
    doc.setHorzScale(stretch);
    doc.setWordSpacing(wordSpacing);
    doc.setCharSpacing(letterSpacing);
  }

  private void color(String name, Attributes a) {
    if ("rgb-color".equals(name))
      doc.setRGBColor(parseFloat(a.getValue("red"), 0), parseFloat(a.getValue("green"), 0), parseFloat(a.getValue("blue"), 0));
    else if ("gray-color".equals(name))
      doc.setGray(parseFloat(a.getValue("gray"), 0));
    else if ("cmyk-color".equals(name))
      doc.setCMYKColor(parseFloat(a.getValue("cyan"), 0), parseFloat(a.getValue("magenta"), 0),
                       parseFloat(a.getValue("yellow"), 0), parseFloat(a.getValue("black"), 0));
    else if ("spot-color".equals(name)) {
      float[] cvec = null;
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

  private void line(Attributes a) {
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
    if (fontAttrs != null) doc.resetFont();
  }

  private void image(Attributes a) throws IOException {
    String base = a.getValue("base");
    URLSpec src = base == null ? new URLSpec(a.getValue("src")) : new URLSpec(new URLSpec(base), a.getValue("src"));
    doc.save();
    doc.translate(pt(a.getValue("x-from")), pt(a.getValue("y-from")));
    doc.scale(parseFloat(a.getValue("scale-x"), 1), parseFloat(a.getValue("scale-y"), 1));
    doc.placeImage(src, a.getValue("type"));
    doc.restore();
    if (fontAttrs != null) doc.resetFont();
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
    String page = a.getValue("destination-page");
    String url = a.getValue("destination");
    if (destId != null)
      doc.addLocalBookmark(destId, label, id, parent, isOpen);
    else if (page != null)
      doc.addLocalBookmark(label, id, parent, Integer.parseInt(page.trim()),
                           pt(a.getValue("destination-x")), pt(a.getValue("destination-y")), isOpen);
    else if (url != null)
      doc.addWebBookmark(label, id, parent, url, isOpen, "new".equals(a.getValue("show-destination")));
    else
      warning("Bookmark \"" + label + "\" has no destination");
  }

  private static final String INFO_KEYS = " title author subject keywords creator producer ";

  private void document(Attributes a) {
    doc.setCompression(COMPRESS);
    doc.setLinearize(LINEARIZE);
    doc.setUnicodeAnnotations(UNICODE_ANNOTATIONS);
    doc.setDestinationTreatment(DROP_UNUSED_DESTINATIONS);
    doc.setPDFVersion(PDF_VERSION);
    doc.setPDFXConformanceStatus(PDF_X);
    doc.setPDFAConformanceStatus(PDF_A);
    doc.setTaggedPDF(tagged = session.config.ENABLE_ACCESSIBILITY);
    doc.setTMPDIR(session.config.TMPDIR);
    if (USERPASSWORD.length() > 0 || OWNERPASSWORD.length() > 0)
      doc.setEncryption(USERPASSWORD, OWNERPASSWORD, privileges(USERPRIVILEGES));
    if (INITIAL_ZOOM != null) doc.setInitialZoom(INITIAL_ZOOM);
    if (VIEW_MODE != null) doc.setViewMode(VIEW_MODE);
    if (PAGE_LAYOUT != null) doc.setPageLayout(PAGE_LAYOUT);
    if (VIEWER_PREFERENCES != null)
      for (StringTokenizer st = new StringTokenizer(VIEWER_PREFERENCES, ", "); st.hasMoreTokens();)
        doc.setViewerSetting(st.nextToken());
    if (ICC_PROFILE != null) doc.addOutputIntent(ICC_PROFILE);
    // The document's meta fields: the standard ones by their PDF key, the others as they are
    for (int i = 0; i < a.getLength(); i++) {
      String key = a.getLocalName(i), value = a.getValue(i);
      if ("initial-destination".equals(key)) doc.setInitialDestination(value);
      else if ("lang".equals(key)) doc.setLanguage(value);
      else if (INFO_KEYS.indexOf(" " + key + " ") != -1) doc.setInfo(Character.toUpperCase(key.charAt(0)) + key.substring(1), value);
      else doc.setInfo(key, value);
    }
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
          pageWidth = pt(a.getValue("width"));
          pageHeight = pt(a.getValue("height"));
          pageCount++;
          markPath = null;
          doc.beginPage(pageWidth, pageHeight, a.getValue("page-number"));
          // endPage() begins with a restore()
          doc.save();
          doc.resetFont();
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
        case 21: { // internal-link
          String dest = a.getValue("destination-id");
          float x1 = pt(a.getValue("x-from")), y1 = pt(a.getValue("y-from"));
          float x2 = pt(a.getValue("x-till")), y2 = pt(a.getValue("y-till"));
          if (!linkable(a.getValue("xpath"))) break;
          if (dest != null)
            doc.addLocalLink(dest, x1, y1, x2, y2, dest, a.getValue("xpath"));
          else
            doc.addLocalLink(x1, y1, x2, y2, parseLength(a.getValue("destination-page")),
                             pt(a.getValue("destination-x")), pt(a.getValue("destination-y")), null);
          break;
        }
        case 22: // external-link
          if (!linkable(a.getValue("xpath"))) break;
          doc.addWebLink(pt(a.getValue("x-from")), pt(a.getValue("y-from")), pt(a.getValue("x-till")), pt(a.getValue("y-till")),
                         a.getValue("destination"), "new".equals(a.getValue("show-destination")), a.getValue("xpath"));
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
    switch (code.shortValue()) {
      case 0: // document
        doc.endDocument();
        break;
      case 1: // page
        endPage();
        break;
      case 5: // clip
        doc.restore();
        doc.resetFont();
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
  }

  /**
   * The licence features: the stamp on every page, and on the first page the annotation that
   * the licence gives. The stamp sets its own state, so the document's is put back after it.
   */
  private void endPage() throws SAXException {
    if (session.config.PUT_STAMP) {
      String cn = colorName;
      Attributes ca = colorAttrs, fa = fontAttrs;
      float ws = wordSpacing, ls = letterSpacing, st = stretch;
      doc.save();
      Stamp.put(this, session);
      doc.restore();
      colorName = cn; colorAttrs = ca; fontAttrs = fa;
      wordSpacing = ws; letterSpacing = ls; stretch = st;
      if (fontAttrs != null) font(fontAttrs);
      doc.setHorzScale(stretch);
    }
    if (pageCount == 1 && session.config.ANNOTATION != null)
      doc.addTextAnnotation(0, pageHeight - Sticker.height, Sticker.width, pageHeight,
                            Sticker.makeText(session.config.ANNOTATION), Sticker.title, Sticker.color);
    doc.endMarkedContent();
    doc.endPage();
  }

  // ErrorHandler: messages of the PDF library go to the session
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
