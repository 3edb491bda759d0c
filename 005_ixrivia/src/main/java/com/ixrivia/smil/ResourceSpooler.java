package com.ixrivia.smil;

import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.util.Base64OutputStream;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.Stack;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This subclass of a <code>PrintWriter</code> serializes the SAX events of a SMIL
 * document as XML, replacing the resources referenced by <code>src</code> attributes
 * with inline <code>data:</code> URLs.
 */
public class ResourceSpooler
  extends PrintWriter
  implements ContentHandler
 {
  /**
   * Supplies the MIME types, the resource cache and the error handler that are used while inlining
   * src attributes.
   */
  private ImageFactory factory;
  private final String INDENT = "  ";
  /**
   * Depth of the element being written. The root is level 1, so printIndent writes no indent for
   * it.
   */
  private int level = 0;
  /**
   * URI of the topmost namespace; null until a namespaced root element
   * has been written with its namespace declaration.
   */
  private String topURI     = null;
  /**
   * Maps a namespace URI to its prefix and is kept in step with prefixtab by assignPrefix. Entries
   * are never removed here, so a namespace keeps one prefix for the rest of the output.
   */
  private Hashtable  uritab = new Hashtable ();
  /**
   * Maps a prefix back to its namespace URI, so that no prefix is bound to two namespaces.
   */
  private Hashtable prefixtab = new Hashtable ();
  /**
   * Whether the target output stream accepts UTF-8 codes (normally true,
   * but we may want to use this class, for example, with a stream
   * which is only prepared to accept "&#x<hex-of-UTF-16-code>;" sequences).
   */
  private boolean     hasUTF8       = true;
  /**
   * True while the last start tag still lacks its '>', so that an element with no content can be
   * closed as "/>".
   */
  private boolean     opentag       = true;
  private boolean     closeOnExit   = false;
  /**
   * Holds the qualified name written for each open element, to be checked against the closing tag.
   */
  private Stack       elementNames  = new Stack ();
  /**
   * Base URLs for resolving src values. The bottom entry is the constructor's base URL, and each
   * open element has one entry above it, resolved from its xml:base or copied from its parent.
   */
  private Stack       stack         = new Stack ();
  /**
   * Whether the element being started has pushed a new URL spec for its xml:base
   * into the stack.
   */
  private boolean     pushed        = false;
  /**
   * Last number turned into a generated prefix. It only grows, so no number is used twice.
   */
  private int         prefIndex     = 0;
  private final static String []
        prefixCharacters = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
                            "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

  /**
   * Output is always UTF-8, which matches the declaration written by startDocument. The base URL
   * stays at the bottom of the stack until endDocument pops it.
   */
  public ResourceSpooler (OutputStream out, ImageFactory factory, URLSpec baseURL)
    throws IOException
   {
    super (new OutputStreamWriter (out, "UTF8"), false);
    this.factory = factory;
    stack.push (baseURL);
   }

  /**
   * Writes ch[start..end) with XML escaping, where end is an index rather than a count. When
   * isMarkup is set, attribute-value rules apply and both quote characters are escaped too.
   */
  protected void printQuoted (char [] ch, int start, int end, boolean isMarkup)
   {
    boolean inside = false;
    String  specials = isMarkup ? "<>&\'\"" : "<>&";

    // This first pass only looks for a character that needs escaping, so text without one goes out
    // in a single write.
    for (int i=start; i<end; i++)
      if (specials.indexOf (ch [i]) != -1 ||
          isMarkup && ch [i] < 32 || // isMarkup means "in attribute"!
          !hasUTF8 && ch [i] > 0x0070)
       {
        inside = true;
        break;
       }

    // Nothing needs escaping, so send all the characters as-is
    if (!inside)
     {
      write (ch, start, end - start);
      return;
     }

    // scan marks the start of the run not yet written. Each escape writes that run, then the
    // entity, and moves scan past the escaped character.
    int scan = start;

    for (int i=start; i<end; i++)
      if (ch [i] == '<')
       {
        write (ch, scan, i-scan);
        scan = i+1;
        print ("&lt;");
       }
      else
      if (ch [i] == '>')
       {
        write (ch, scan, i-scan);
        scan = i+1;
        print ("&gt;");
       }
      else
      if (ch [i] == '&')
       {
        write (ch, scan, i-scan);
        scan = i+1;
        print ("&amp;");
       }
      else
      if (isMarkup && (ch [i] == '\"' || ch [i] == '\''))
       {
        if (ch [i] == '\"')
         {
          write (ch, scan, i-scan);
          scan = i+1;
          print ("&quot;");
         }
        else
        if (ch [i] == '\'')
         {
          write (ch, scan, i-scan);
          scan = i+1;
          print ("&apos;");
         }
       }
      else
      if (isMarkup && ch [i] < 32 || !hasUTF8 && ch [i] > 0x0070)
       {
        write (ch, scan, i-scan);
        scan = i+1;
        print ("&#x");
        print (Integer.toHexString (ch [i]));
        print (";");
       }
    // Writes the run after the last escape.
    write (ch, scan, end-scan);
   }

  /**
   * Finishes a pending start tag before anything is written inside it; does nothing if the tag is
   * already closed.
   */
  protected void closeTag ()
   {
    if (opentag)
      print (">");
    opentag = false;
   }

  /**
   * SAX2 <code>ContentHandler</code> method.
   */
  public void startDocument ()
    throws SAXException
   {
    // Resets nesting and the first namespace so that indentation and declarations start afresh for
    // this document.
    level = 0;
    opentag = false;
    elementNames.clear ();
    topURI = null;
    print ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
   }

  /**
   * SAX2 <code>ContentHandler</code> method.
   */
  public void endDocument () throws SAXException
   {
    // A start tag that is still open must get its '>' before the flush.
    closeTag ();
    flush ();
    try
     {
      if (closeOnExit)
        out.close();
     }
    catch (IOException e) // wrapping the I/O exception into a SAXException
     {
      throw new SAXException (e);
     }
    // Removes the base URL pushed by the constructor.
    stack.pop ();
   }

  /**
   * SAX2 <code>ContentHandler</code> method.
   */
  public void processingInstruction (String target, String data)
    throws SAXException
   {
    printIndent ();
    closeTag ();
    print ("<?");
    print (target);
    if (data != null && data.length () > 0)
     {
      print (' ');
      print (data);
     }
    print ("?>");
   }

  /**
   * SAX2 <code>ContentHandler</code> method.
   */
  public void characters (char [] ch, int start, int len)
    throws SAXException
   {
    closeTag ();
    printQuoted (ch, start, start + len, false);
   }

  /**
   * SAX2 <code>ContentHandler</code> method.
   */
  public void ignorableWhitespace (char [] ch, int start, int len)
    throws SAXException
   {
    characters (ch,start,len);
   }

  /**
   * Skipped entities are ignored.
   * SAX2 <code>ContentHandler</code> method.
   */
  public void skippedEntity (String arg0)
   { }

  /**
   * Namespaces are handled by this class independently.
   * SAX2 <code>ContentHandler</code> method.
   */
  public void startPrefixMapping(String arg0, String arg1)
  { }

  /**
   * Namespaces are handled by this class independently.
   * SAX2 <code>ContentHandler</code> method.
   */
  public void endPrefixMapping(String arg0)
  { }

  /**
   * SAX2 <code>ContentHandler</code> method.
   */
  public void setDocumentLocator(Locator arg0)
   { }

  /**
   * SAX2 <code>ContentHandler</code> method.
   */
  public void startElement(String namespace, String localName, String qName,
                           Attributes atts
                          )
    throws SAXException
   {
    // Incremented before printIndent so that the new element sits one step deeper than its parent.
    level ++;
    pushed = false;
    String prefix = null;

    // The parser's qName is replaced by a name built from this class's own prefix tables. The xml
    // namespace always uses "xml" and is never declared.
    if (localName != null)
      if (namespace == null || namespace.length () == 0)
       {
        qName = localName;
       }
      else
       {
        prefix = (String) uritab.get (namespace);
        if (prefix == null)
          if (namespace.equals("http://www.w3.org/XML/1998/namespace"))
            prefix = "xml";
          else
            prefix = assignPrefix (namespace, qName);
        qName = prefix.equals ("") ? localName : prefix + ":" + localName;
       }

    // Pushed before any output so that endElement can compare its own rebuilt name against it.
    elementNames.push (qName);
    // Closes the parent's start tag, which was left open in case the parent stayed empty.
    closeTag ();
    printIndent ();
    print ("<");
    print (qName);

    // Every element whose namespace differs from topURI declares it again. topURI is set only
    // by a namespaced root element.
    if (localName != null &&
        namespace != null && namespace.length () != 0 &&
        !namespace.equals("http://www.w3.org/XML/1998/namespace") &&
        !namespace.equals(topURI)
       )
     {
      if (!prefix.equals (""))
       {
        print (" xmlns:");
        printMarkup (prefix);
       }
      else
        print (" xmlns");
      print ("=\"");
      printMarkup (namespace);
      print ("\"");
      if (level == 1)
        topURI = namespace;
     }

    if (atts != null)
     {
      // Namespaces already declared on this element, so that several attributes sharing one
      // namespace produce a single declaration.
      Hashtable prefTab = new Hashtable ();
      String lname = null;
      String value = null;
      String qname = null;
      String nspace= null;
      String type  = null;
      URLSpec url;

      // xml:base is applied before any src on the same element, whatever the attribute order. A
      // malformed value is reported and the enclosing base stays in use.
      if (atts.getValue ("xml:base") != null)
       {
        try
         {
          stack.push (new URLSpec ((URLSpec) stack.peek (), atts.getValue ("xml:base")));
          pushed = true;
         }
        catch (MalformedURLException ex)
         {
          factory.errHandler.error ("Wrong xml:base in the " + localName + " element: " + atts.getValue ("xml:base"));
         }
       }
      url = (URLSpec) stack.peek ();

      // type is read before the loop for the same reason. When present, it becomes the MIME type
      // of the data URL.
      if (atts.getValue ("type") != null)
        type = atts.getValue ("type");

      for (int i=0; i<atts.getLength (); i++)
       {
        lname  = atts.getLocalName (i);
        nspace = atts.getURI (i);
        qname  = atts.getQName (i);

        if (lname != null)
         {
          if (nspace == null || nspace.length () == 0)
           {
            qname = lname;
           }
          else
           {
            prefix = (String) uritab.get (nspace);
            if (prefix == null)
              if (nspace.equals("http://www.w3.org/XML/1998/namespace"))
                prefix = "xml";
              else
                prefix = assignPrefix (nspace, qname);
            qname = prefix.equals ("") ? lname : prefix + ":" + lname;

            if (!prefTab.containsKey (nspace) &&
                !nspace.equals (namespace) && !nspace.equals (topURI) && !nspace.equals ("http://www.w3.org/XML/1998/namespace")
               )
             {
              if (!prefix.equals (""))
               {
                print (" xmlns:");
                printMarkup (prefix);
               }
              else
                print (" xmlns");
              print ("=\"");
              printMarkup (nspace);
              print ("\"");
              prefTab.put (nspace, prefix);
             }
           }
         }

        print (" ");
        print (qname);
        print ("=\"");

        // Only attributes named src are inlined; all other attributes are copied with escaping.
        if ("src".equals (lname))
         {
          value = atts.getValue (i);
          try
           {
            URLSpec src = url == null ?
                    new URLSpec (value) :
                    new URLSpec (url, value);
            if (src.scheme != 1)
             {
              InputStream is;
              int         dl;

              // Without a type attribute, the image factory is asked for one. Any failure there is
              // ignored, and the bytes are then percent-encoded as text/plain.
              if (type == null)
                try
                 {
                  type = factory.makeImage (src).mimetype;
                 }
                catch (Exception ex2) {}

              is = factory.cache.openStream (src, factory.errHandler);
              try
               {

              // Known MIME type: encode in Base64
              if (type != null)
               {
                StringWriter buffer = new StringWriter ();
                Base64OutputStream b64out = null;
                byte []            buf    = new byte [8192];

                buffer.write ("data:" + type + ";base64,");
                b64out = new Base64OutputStream (buffer);
                while ((dl = is.read (buf)) != -1)
                  b64out.write (buf, 0, dl);
                b64out.close ();
                value = buffer.toString ();
               }
              // Otherwise percent-encode the bytes as plain text
              else
               {
                value = "data:text/plain,";
                // A one-byte buffer, so that each byte is passed to dataEncode on its own.
                byte [] buf = new byte [1];
                while ((dl = is.read (buf)) != -1)
                  value += dataEncode (buf);
               }
               }
              finally
               {
                is.close ();
               }
             }
           }
          catch (Exception e)
           {
            // The failure is reported and writing goes on with whatever value held at that moment,
            // which starts as the original attribute text.
            factory.errHandler.error (e.toString ());
           }
          printAttributeValue (value);
         }
        else
          printAttributeValue (atts.getValue (i));

        print ("\"");
       }
     }
    // Without its own xml:base, the element repeats the enclosing base, so that endElement always
    // pops exactly one entry.
    if (!pushed)
      stack.push (stack.peek ());
    // Leaves the start tag open, so that endElement or the next child decides between "/>" and
    // ">".
    opentag = true;
   }

  protected void printAttributeValue (String value)
   {
    printMarkup (value);
   }

  /**
   * SAX2 <code>ContentHandler</code> method.
   */
  public void endElement (String namespace, String localName, String qName)
    throws SAXException
   {
    // The name is rebuilt exactly as in startElement. A namespace with no prefix yet cannot match
    // any opened name, so it is rejected.
    String open = (String) elementNames.pop ();

    if (localName != null)
      if (namespace == null || namespace.length () == 0)
       {
        qName = localName;
       }
      else
       {
        String prefix = (String) uritab.get (namespace);
        if (prefix == null)
          if ("http://www.w3.org/XML/1998/namespace".equals (namespace))
            prefix = "xml";
          else
            throw new SAXException ("Namespace '" + namespace + "' first mentioned on the closing tag '" + localName + "'");
        qName = prefix.equals ("") ? localName : prefix + ":" + localName;
       }

    if (!qName.equals (open))
      throw new SAXException ("Open tag '" + open + "' does not match closing tag '" + qName + "'");

    // Nothing was written since the start tag, so the element is closed as empty.
    if (opentag)
     {
      print ("/>");
      opentag = false;
     }
    else
     {
      printIndent ();
      print ("</");
      printMarkup (open);
      print (">");
     }
    level --;
    // Drops the base URL pushed for this element.
    stack.pop ();
    pushed = false;
   }

  /**
   * Starts a new line indented by level - 1 steps, so level 3 gives four spaces.
   */
  protected final void printIndent ()
   {
    println ("");
    for (int i=1; i < level; i++)
      print (INDENT);
   }

  protected final void printMarkup (String value)
   {
    char [] ch = value.toCharArray ();
    printQuoted (ch, 0, ch.length, true);
   }

  /**
   * Binds uri to a prefix and records the binding in both tables. The prefix from qName is reused
   * if it is still free. Otherwise the first namespace gets the default prefix "", and later ones
   * get generated prefixes.
   */
  protected String assignPrefix (String uri, String qName) throws SAXException
   {
    String prefix = null;

    if (qName != null && qName.indexOf (':') != -1)
     {
      prefix = qName.substring (0, qName.indexOf (':'));
      if (prefixtab.containsKey (prefix))
        prefix = null;
     }

    if (null == prefix)
     {
      if (prefixtab.size () != 0) // not an empty hashtable
       {
        // Now assign prefix
        int l = prefixCharacters.length;
        int i;
        while (prefIndex < Integer.MAX_VALUE)
         {
          // Convert 'prefIndex' into a prefix written with the digits 'a'..'z',
          // least significant digit first.
          ++ prefIndex;
          i = prefIndex;

          // For example, prefIndex 1 gives "b", 26 gives "ab" and 27 gives "bb". "a" alone never
          // appears, because index 0 is never used.
          for (prefix = ""; i != 0; i /= l)
            prefix += prefixCharacters [i % l];
          if (!prefix.equals("xml")       &&  // "xml" prefix must stay reserved
                !prefixtab.containsKey (prefix))
            break;
         }
        if (prefIndex == Integer.MAX_VALUE)
          throw new SAXException ("Cannot assign more than 2147483645 different prefixes");
       }
      else
        prefix = "";
     }

    uritab.put (uri, prefix);
    prefixtab.put (prefix, uri);
    return prefix;
   }

  /**
   * Percent-encodes every byte that is not in the set of unreserved URI characters.
   */
  public static String dataEncode (byte [] ch)
   {
    final char [] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    char c;
    final String permitted = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                             "0123456789-_.!~*\'()";
    StringBuffer res = new StringBuffer ();

    for (int i=0; i<ch.length; i++)
     {
      // A negative byte turns into a char above 0xFF, but both hex digits come from the low 8
      // bits. Byte 0xC3 gives "%C3", and a space gives "%20".
      c = (char) ch [i];
      if (permitted.indexOf (c) != -1)
        res.append (c);
      else
       {
        res.append ('%');
        res.append (hexDigits [(c >> 4) & 0x0F]);
        res.append (hexDigits [c & 0x0F]);
       }
     }
    return res.toString ();
   }
}
