package com.ixrivia.xep.gen;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.User;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Base of the generator backends: a ContentHandler that receives the intermediate format
 * (namespace http://www.ixrivia.com/XEP/xep) and writes it to an output stream.
 * Backend options come from the properties given to the constructor, from user properties
 * that start with {@link #getPropertyPrefix()}, and from processing instructions whose target
 * starts with {@link #getProcessingInstructionPrefix()}.
 */
public abstract class H4base implements ContentHandler {

  public static final String XEPURI = "http://www.ixrivia.com/XEP/xep";

  /** Element local name to its code; every element of the intermediate format is here. */
  protected static final Hashtable idtab = new Hashtable();
  static {
    String[] names = {
      "document", "page", "rotate", "translate", null, "clip", "word-spacing", "letter-spacing",
      "font-stretch", "font", "text", "line", "rectangle", "polygon", "point", "image",
      "rgb-color", "gray-color", "cmyk-color", "spot-color", "registration-color",
      "internal-link", "external-link", "target", "outline", "bookmark", "pinpoint"
    };
    for (int i = 0; i < names.length; i++)
      if (names[i] != null) idtab.put(names[i], new Short((short)i));
  }

  protected Session session;
  protected OutputStream outstream;

  /**
   * Stores the stream and the session, resets the options to their defaults and sets those
   * given in <code>options</code>, then those among the user properties that carry the prefix.
   * Both run before the subclass constructor's body. The names in <code>options</code> come as
   * the configuration's generator-options give them, so they are put in the form setOption
   * takes, as the processing instructions' are: compress becomes COMPRESS.
   */
  public H4base(OutputStream out, Session session, Properties options) throws IOException {
    this.outstream = out;
    this.session = session;
    resetDefaultOptions();
    if (options != null)
      for (Enumeration e = options.keys(); e.hasMoreElements();) {
        Object key = e.nextElement();
        setOption(key.toString().trim().toUpperCase().replace('-', '_'), String.valueOf(options.get(key)));
      }
    String prefix = getPropertyPrefix();
    Properties up = User.getProperties();
    for (Enumeration e = up.propertyNames(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      if (key.startsWith(prefix))
        setOption(key.substring(prefix.length()), up.getProperty(key));
    }
  }

  /** @return the name of the output format, e.g. "pdf" */
  public abstract String outFormat();

  /** @return the prefix of user properties that set options of this backend */
  protected abstract String getPropertyPrefix();

  /** @return the prefix of processing instruction targets that set options of this backend */
  protected abstract String getProcessingInstructionPrefix();

  /** Sets every option to its default. */
  protected abstract void resetDefaultOptions();

  /** Sets one option; the name is upper case, words joined by underscores. */
  protected abstract void setOption(String name, String value);

  /** Integer millipoints from an attribute value; null gives 0. */
  public static int parseLength(String v) {
    return (v == null) ? 0 : Integer.parseInt(v.trim());
  }

  /** A decimal attribute value; null gives <code>def</code>. */
  public static float parseFloat(String v, float def) {
    return (v == null) ? def : Float.parseFloat(v.trim());
  }

  /** Targets with the backend's prefix set an option: xep-pdf-some-option becomes SOME_OPTION. */
  public void processingInstruction(String target, String data) throws SAXException {
    String prefix = getProcessingInstructionPrefix();
    if (target.startsWith(prefix))
      setOption(target.substring(prefix.length()).toUpperCase().replace('-', '_'), data == null ? "" : data.trim());
  }

  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
    try {
      outstream.flush();
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  public void endPrefixMapping(String prefix) throws SAXException {
  }

  public void startElement(String uri, String name, String qname, Attributes attrs) throws SAXException {
  }

  public void endElement(String uri, String name, String qname) throws SAXException {
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  public void skippedEntity(String name) throws SAXException {
  }
}
