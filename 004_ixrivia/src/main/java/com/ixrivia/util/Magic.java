package com.ixrivia.util;

import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.XMLReaderFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Assign a MIME type to a file, given by name and open seekable stream.
 *
 * The goal of this class is to allow automatic MIME type determination
 * for streamable resources using the 'magic' cookies of a file. The type
 * assignment is done based on the resource content; the file extension of
 * its name, if specified, is interpreted as providing a hint of what type
 * the user wants to see.
 *
 * The algorithm for determination of the MIME type of a resource is
 * (1) to check if its file extension if specified corresponds to a known type
 * (in this case, the file is the type if the file passes the 'magic' cookie check),
 * (2) if a guess is not made on the first step, then all file-types specified
 * in the configuration file are tried one by one (the first type to pass the
 * 'magic' cookie check is returned); if none passes, the type associated with
 * the extension, if any, is returned.
 *
 * The trivial help util Magic.main(String[] args) will emit the MIME type
 * determination results for command-line -specified resources.
 */

public class Magic {
  /**
   * Exception for unrecognized MIME type.
   *
   * This exception is thrown by the MIME method if no MIME type for a resource
   * can be determined.
   */

  public static class UnknownMIMETypeException extends Exception {
    /**
     * File that could not be identified.
     */
    public String path;

    /**
     * Construct UnknownMIMETypeException without any information.
     */

    public UnknownMIMETypeException() {
    }

    /**
     * Construct UnknownMIMETypeException by specifying the file that could not be identified.
     * @param path the file that failed identification.
     */

    public UnknownMIMETypeException(String path) {
      // The path is kept both in the message and in the field. The no-argument constructor leaves
      // the field null.
      super("cannot determine mime type for file '" + path + "'");
      this.path = path;
    }
  }

  /**
   * The list of media types (format entries).
   */
  private static List magdir = new List();

  /**
   * A map that associates extensions to format entries.
   */
  private static Hashtable extab = new Hashtable();

  /**
   * A format entry.
   */
  private static class Entry {
    /**
     * The MIME type of this format entry.
     */
    String mimetype;

    /**
     * The list of checks corresponding to this format.
     */
    List checklist = new List();

    /**
     * Construct the entry for a given MIME type.
     * @param mimetype a MIME type to associate the format entry with.
     */
    Entry(String mimetype) {
      this.mimetype = mimetype;
    }
  }

  /**
   * Match check: compares byte patterns to the bytes at some offset in a file.
   */
  private static class Check {
    /**
     * File offset.
     */
    long offset;

    /**
     * Bytes to check for.
     */
    byte[] bytes;

    /**
     * Checks to apply on match.
     */
    List checklist = new List();
  }

  /**
   * Configuration handler (XML SAX handler).
   */
  private static class Config extends DefaultHandler {
    /** Namespace URI used in XML configuration document. */
    private static final String uri = "http://www.ixrivia.com/util/magic";
    /** Stack of checklists. Pushed when a match element is opened,
     * popped when it is closed. */
    private Stack clstack = new Stack();
    /** Current checklist. Points to Entry.checklist, or Check.checklist. */
    private List checklist = null;

    /**
     * Handle element opening.
     * @param uri the namespace URI of the element.
     * @param name the local name of the element.
     * @param qname the qualified name of the element, ignored.
     * @param attrs attributes collection of the element.
     * @throws SAXException if the element is unexpected or a match has neither string nor bytes.
     */

    public void startElement(String uri, String name, String qname, Attributes attrs)
        throws SAXException {
      // Elements with no namespace are accepted as well as the magic namespace; elements from any
      // other namespace are ignored.
      if (!"".equals(uri) && !Config.uri.equals(uri))
        return;
      if (name.equals("entry")) {
        // Entries are appended in document order, which is the order MIME() tries them when the
        // extension hint fails.
        Entry entry = new Entry(attrs.getValue("mime-type"));
        magdir.snoc(entry);
        checklist = entry.checklist;
        String exts = attrs.getValue("extensions");
        if (exts != null) {
          StringTokenizer st = new StringTokenizer(exts, ",");
          while (st.hasMoreTokens())
            extab.put(st.nextToken().trim().toLowerCase(), entry);
        }
      } else if (name.equals("match")) {
        Check check = new Check();
        // The offset is required. A missing or non-numeric value throws NumberFormatException,
        // which init() rethrows unchanged.
        check.offset = Long.parseLong(attrs.getValue("offset"));
        String bytes = attrs.getValue("bytes");
        if (bytes != null) {
          StringTokenizer st = new StringTokenizer(bytes, ",");
          check.bytes = new byte[st.countTokens()];
          for (int i = 0; i != check.bytes.length; i++)
            check.bytes[i] = Short.decode(st.nextToken()).byteValue();
        } else {
          String string = attrs.getValue("string");
          if (string != null)
            check.bytes = string.getBytes();
          else
            throw new SAXException("either string or bytes must be specified for each match");
        }
        // A match must sit inside an entry or another match; before the first entry the current
        // checklist is null.
        checklist.snoc(check);
        // The enclosing list is saved, and nested match elements become alternatives that refine
        // this check.
        clstack.push(checklist);
        checklist = check.checklist;
      } else if (!name.equals("magic"))
        throw new SAXException("unexpected element: '" + name + "'");
    }

    /**
     * Handle element closing.
     * @param uri the namespace URI of the element.
     * @param name the local name of the element.
     * @param qname the qualified name of the element, ignored.
     */

    public void endElement(String uri, String name, String qname) {
      if (!"".equals(uri) && !Config.uri.equals(uri))
        return;
      // Closing a match restores the checklist that was current when it opened.
      if (name.equals("entry"))
        checklist = null;
      else if (name.equals("match"))
        checklist = (List)clstack.pop();
    }
  }

  /**
   * Whether the Magic has been initialized.
   */
  private static boolean initialized = false;

  /**
   * Initialize the Magic dataset.
   *
   * The initialization routine will read the magic(s) from the file
   * named by the com.ixrivia.util.magic property.
   * If this property is not specified, then the default Magic
   * configuration will be taken (resource:com/ixrivia/util/magic.xml)
   */

  public static synchronized void init() {
    // Loads once per JVM. MIME() never calls this, so without init() both tables are empty and
    // every lookup throws UnknownMIMETypeException.
    if (!initialized) {
      String magic = User.getProperty("com.ixrivia.util.magic");
      if (magic == null)
        magic = "resource:com/ixrivia/util/magic.xml";
      try {
        XMLReader xmlreader = XMLReaderFactory.createXMLReader();
        xmlreader.setContentHandler(new Config());
        xmlreader.parse(new InputSource(magic));
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException("error initializing com.ixrivia.util.Magic:" + e.toString());
      }
      initialized = true;
    }
  }

  /**
   * Do check for a MIME type of the file.
   * @param in the input source providing random access to the resource to check.
   * @param checklist the checks to apply on the input source.
   * @return true if the resource passes checks, false otherwise.
   */

  private static boolean matches(SeekableInput in, List checklist) {
    // An empty list passes, so an entry with no match elements accepts any content, and a check
    // with no nested checks is final.
    if (checklist.isEmpty())
      return true;
    Enumeration e = checklist.elements();
    while (e.hasMoreElements()) {
      Check check = (Check)e.nextElement();
      byte[] bytes = new byte[check.bytes.length];
      try {
        // A failed seek or short read, such as an offset past the end of the file, just rejects
        // this alternative.
        in.seek(check.offset);
        in.readFully(bytes);
      } catch (IOException ex) {
        continue;
      }
      int i = 0;
      while (i != bytes.length && bytes[i] == check.bytes[i])
        i++;
      // the first check whose bytes match decides via its nested checks
      if (i == bytes.length)
        return matches(in, check.checklist);
    }
    // No alternative matched its bytes.
    return false;
  }

  /**
   * Determine MIME type for the resource.
   * @param src file name to identify.
   * @param contents contents to identify.
   * @return a MIME type corresponding to file-resolved contents.
   * @throws IOException if an I/O error has occurred.
   * @throws UnknownMIMETypeException if the MIME type cannot be determined.
   */

  public static String MIME(String src, SeekableInput contents)
      throws IOException, UnknownMIMETypeException {
    String s = "";
    // The extension is the text after the last '.' and is case-insensitive: "Photo.JPG" looks up
    // "jpg".
    int i = src.lastIndexOf('.');
    if (i != -1)
      s = src.substring(i + 1, src.length());
    final String x = s.toLowerCase();
    Entry entry = (Entry)extab.get(x);
    String ext_mimetype = null;
    // The hinted entry is tried first. If its checks fail, its type is kept as the last resort
    // after the full scan.
    if (entry != null) {
      if (matches(contents, entry.checklist))
        return entry.mimetype;
      ext_mimetype = entry.mimetype;
    }
    for (Enumeration e = magdir.elements(); e.hasMoreElements(); ) {
      entry = (Entry)e.nextElement();
      if (matches(contents, entry.checklist))
        return entry.mimetype;
    }
    if (ext_mimetype != null)
      return ext_mimetype;
    // Reached only when neither the content nor the extension identifies the file.
    throw new UnknownMIMETypeException(src);
  }

  /**
   * Simple test.
   * @param args the command line parameters - files to identify.
   */

  public static void main(String args[]) {
    init();
    for (int i = 0; i != args.length; i++) {
      final String p = args[i];
      try {
        System.out.println(p + ": " + MIME(p, new SeekableFileInputStream(p)));
      } catch (Exception e) {
        System.err.println("error processing " + p + ": " + e);
      }
    }
  }
}
