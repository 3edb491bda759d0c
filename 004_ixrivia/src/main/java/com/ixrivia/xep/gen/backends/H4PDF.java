package com.ixrivia.xep.gen.backends;

import com.ixrivia.pdflib.PDFDocument;
import com.ixrivia.pdflib.StructElem;
import com.ixrivia.util.Base32;
import com.ixrivia.util.List;
import com.ixrivia.util.ListXPath;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Generator backend that writes PDF: it reads the intermediate format and draws it through
 * <code>pdflib.PDFDocument</code>. Lengths arrive in millipoints and go to PDF in points.
 */
public class H4PDF extends H4draw<H4PDF.Doc> {

  /** The document, with the drawing methods that H4draw calls. */
  static class Doc extends PDFDocument implements H4draw.Document {
    Doc(H4PDF h) throws IOException {
      super(h.outstream, h.session.config.imageFactory, h.session.config.fontCatalog, h);
    }
  }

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
    doc = new Doc(this);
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

  private int pageCount;
  private float pageWidth, pageHeight;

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
  protected void mark(Attributes a) {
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

  /** The font is selected again after a restore: always at the end of a clip, else if there is one. */
  protected void afterRestore(boolean clip) {
    if (clip || fontAttrs != null) doc.resetFont();
  }

  protected boolean pageBookmark(Attributes a, String label, int id, int parent, boolean isOpen) {
    String page = a.getValue("destination-page");
    if (page == null) return false;
    doc.addLocalBookmark(label, id, parent, Integer.parseInt(page.trim()),
                         pt(a.getValue("destination-x")), pt(a.getValue("destination-y")), isOpen);
    return true;
  }

  private static final String INFO_KEYS = " title author subject keywords creator producer ";

  protected void document(Attributes a) {
    doc.setCompression(COMPRESS);
    // before linearization, which chooses a temporary file or memory as it is switched on
    doc.setTMPDIR(session.config.TMPDIR);
    doc.setLinearize(LINEARIZE);
    doc.setUnicodeAnnotations(UNICODE_ANNOTATIONS);
    doc.setDestinationTreatment(DROP_UNUSED_DESTINATIONS);
    doc.setPDFVersion(PDF_VERSION);
    doc.setPDFXConformanceStatus(PDF_X);
    doc.setPDFAConformanceStatus(PDF_A);
    doc.setTaggedPDF(tagged = session.config.ENABLE_ACCESSIBILITY);
    if (USERPASSWORD.length() > 0 || OWNERPASSWORD.length() > 0)
      doc.setEncryption(USERPASSWORD, OWNERPASSWORD, privileges(USERPRIVILEGES));
    if (INITIAL_ZOOM != null) doc.setInitialZoom(INITIAL_ZOOM);
    if (VIEW_MODE != null) doc.setViewMode(VIEW_MODE);
    if (PAGE_LAYOUT != null) doc.setPageLayout(PAGE_LAYOUT);
    if (VIEWER_PREFERENCES != null)
      for (StringTokenizer st = new StringTokenizer(VIEWER_PREFERENCES, ", "); st.hasMoreTokens();)
        doc.setViewerSetting(st.nextToken());
    if (ICC_PROFILE != null) doc.addOutputIntent(ICC_PROFILE);
    metaFields(doc, a);
    doc.startDocument();
  }

  // The document's meta fields: the standard ones by their PDF key, a custom one by the name
  // that FOPreprocessor encoded, others as they are
  static void metaFields(PDFDocument doc, Attributes a) {
    for (int i = 0; i < a.getLength(); i++) {
      String key = a.getLocalName(i), value = a.getValue(i);
      if ("initial-destination".equals(key)) doc.setInitialDestination(value);
      else if ("lang".equals(key)) doc.setLanguage(value);
      else if (INFO_KEYS.indexOf(" " + key + " ") != -1) doc.setInfo(Character.toUpperCase(key.charAt(0)) + key.substring(1), value);
      else if (key.startsWith(Conf.CUSTOM_FIELD_PREFIX)) doc.setInfo(new String(Base32.decode(key.substring(Conf.CUSTOM_FIELD_PREFIX.length()))), value);
      else doc.setInfo(key, value);
    }
  }

  protected void beginPage(Attributes a) {
    pageWidth = pt(a.getValue("width"));
    pageHeight = pt(a.getValue("height"));
    pageCount++;
    markPath = null;
    doc.beginPage(pageWidth, pageHeight, a.getValue("page-number"));
    // endPage() begins with a restore()
    doc.save();
    doc.resetFont();
  }

  protected void internalLink(Attributes a) {
    String dest = a.getValue("destination-id");
    float x1 = pt(a.getValue("x-from")), y1 = pt(a.getValue("y-from"));
    float x2 = pt(a.getValue("x-till")), y2 = pt(a.getValue("y-till"));
    if (!linkable(a.getValue("xpath"))) return;
    if (dest != null)
      doc.addLocalLink(dest, x1, y1, x2, y2, dest, a.getValue("xpath"));
    else
      doc.addLocalLink(x1, y1, x2, y2, parseLength(a.getValue("destination-page")),
                       pt(a.getValue("destination-x")), pt(a.getValue("destination-y")), null, a.getValue("xpath"));
  }

  protected void externalLink(Attributes a) {
    if (!linkable(a.getValue("xpath"))) return;
    doc.addWebLink(pt(a.getValue("x-from")), pt(a.getValue("y-from")), pt(a.getValue("x-till")), pt(a.getValue("y-till")),
                   a.getValue("destination"), "new".equals(a.getValue("show-destination")), a.getValue("xpath"));
  }

  /**
   * The licence features: the stamp on every page, and on the first page the annotation that
   * the licence gives. After the stamp the font and its stretch are given again.
   */
  protected void endPage() throws SAXException, IOException {
    if (session.config.PUT_STAMP) {
      stamp();
      if (fontAttrs != null) font(fontAttrs);
      doc.setHorzScale(stretch);
    }
    if (pageCount == 1 && session.config.ANNOTATION != null)
      doc.addTextAnnotation(0, pageHeight - Sticker.height, Sticker.width, pageHeight,
                            Sticker.makeText(session.config.ANNOTATION), Sticker.title, Sticker.color);
    doc.endMarkedContent();
    doc.endPage();
  }
}
