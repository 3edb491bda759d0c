package com.ixrivia.xep.gen.backends;

import com.ixrivia.pslib.PSDocument;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Generator backend that writes PostScript: it reads the intermediate format and draws it
 * through <code>pslib.PSDocument</code>, as H4PDF does through PDFDocument. Lengths arrive in
 * millipoints and go to PostScript in points.
 */
public class H4PS extends H4draw<H4PS.Doc> {

  /** The document, with the drawing methods that H4draw calls. */
  static class Doc extends PSDocument implements H4draw.Document {
    Doc(H4PS h) throws IOException {
      super(h.outstream, h.session.config.TMPDIR, h.session.config.imageFactory, h.session.config.fontCatalog, h);
    }
  }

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

  public H4PS(OutputStream out, Session session, Properties properties) throws IOException {
    super(out, session, properties);
    doc = new Doc(this);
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

  /** Without an alternate color, one zero component stands for it, as in PSDocument's paints. */
  protected float[] noAlternate() {
    return new float[] {0};
  }

  protected void document(Attributes a) {
    doc.setLanguageLevel(LANGUAGE_LEVEL);
    doc.setUnicodeAnnotations(UNICODE_ANNOTATIONS);
    doc.setDestinationTreatment(DROP_UNUSED_DESTINATIONS);
    String[][] info = {{"title", "Title"}, {"author", "Author"}, {"subject", "Subject"},
                       {"keywords", "Keywords"}, {"creator", "Creator"}, {"producer", "Producer"}};
    for (int i = 0; i < info.length; i++)
      if (a.getValue(info[i][0]) != null) doc.setInfo(info[i][1], a.getValue(info[i][0]));
    doc.startDocument();
  }

  protected void beginPage(Attributes a) throws IOException {
    doc.beginPage(pt(a.getValue("width")), pt(a.getValue("height")), a.getValue("page-number"));
  }

  /** PostScript links point to named destinations only. */
  protected void internalLink(Attributes a) throws IOException {
    String dest = a.getValue("destination-id");
    if (dest != null)
      doc.addLocalLink(dest, pt(a.getValue("x-from")), pt(a.getValue("y-from")),
                       pt(a.getValue("x-till")), pt(a.getValue("y-till")));
  }

  protected void externalLink(Attributes a) throws IOException {
    doc.addWebLink(pt(a.getValue("x-from")), pt(a.getValue("y-from")), pt(a.getValue("x-till")), pt(a.getValue("y-till")),
                   a.getValue("destination"), "new".equals(a.getValue("show-destination")));
  }

  /** The stamp that the licence orders on every page; the state is given again after it. */
  protected void endPage() throws SAXException, IOException {
    if (session.config.PUT_STAMP) {
      stamp();
      applyState();
    }
    doc.endPage();
  }
}
