package com.ixrivia.sax;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.Stack;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Produces an XML document out of a stream of SAX events.
 *
 * 
 */
public class Serializer implements ContentHandler {


	/**
	 * The output stream to write to
	 */
	protected final Writer out;


	/**
	 * The namespace URI declared on the root element
	 */
	private String topURI = null;


	/**
	 * The root element of the current document has been started
	 */
	private boolean rootStarted = false;


	/**
	 * URI to prefix assignment
	 */
	private Hashtable uritab = new Hashtable();


	/**
	 * Prefix to URI assignment
	 */
	private Hashtable prefixtab = new Hashtable();


	/**
	 * The output is written in UTF-8
	 */
	private boolean hasUTF8 = true;


	/**
	 * A tag is open
	 */
	private boolean opentag = true;


	/**
	 * Output needs closing on exit
	 */
	private boolean closeOnExit = false;


    /**
     * Element full names are stored here,
     * for verification on close
     */
    private Stack elementNames = new Stack();


    /**
     * The index of a prefix to be assigned.
     */
    private int prefIndex = 0;


	/**
	 * Set of characters to use for namespace prefixes
	 */
	private static final String[] prefixCharacters = { 
			 "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", 
		     "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"
	};


	/**
	 * Setup the output on a file
	 */
	public Serializer(String name) throws IOException {
		this(new BufferedOutputStream(new FileOutputStream(name)));
		// Only a serializer that opened the file closes it, in endDocument. Streams and writers
		// passed in are flushed but left open.
		closeOnExit = true;
	}


	/**
	 * Setup the output on a stream.
	 * Writes UTF-8 if the platform supports it,
	 * otherwise the platform default encoding.
	 */
	public Serializer(OutputStream ostream) throws IOException {
		Writer w = null;
		try {
			// If "UTF8" is not available, the platform default is used, and hasUTF8 false makes
			// writeNormalized emit every non-ASCII character as a numeric reference.
			w = new OutputStreamWriter(ostream, "UTF8");
			hasUTF8 = true;
		} catch (UnsupportedEncodingException e) {
			w = new OutputStreamWriter(ostream);
			hasUTF8 = false;
		}
		this.out = w;
	}


	/**
	 * Setup the output on a character stream.
	 */
	public Serializer(Writer w) {
		// hasUTF8 stays true here, so all characters are written as they are and the writer's
		// encoding decides the bytes.
		this.out = w;
	}


	/**
	 * Close the current start tag
	 */
	protected void closeTag() throws IOException {
		// A start tag is left open so that an element with no content can end with "/>". Any
		// content or child closes it first.
		if (opentag) {
			out.write(">");
			opentag = false;
		}
	}


	/**
	 * ContentHandler implementation
	 */

  /**
   * @see org.xml.sax.ContentHandler
   */
  public void startDocument() throws SAXException {
	// opentag starts out true, so it must be reset here or the first start tag would be preceded
	// by a stray ">".
	opentag = false;
    elementNames.clear();
    // topURI is reset per document, so the first namespace gets declared again. The prefix tables
    // are not reset and persist across documents.
    topURI = null;
    rootStarted = false;
    try {
	    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void endDocument() throws SAXException {
	try {
      closeTag();
      out.flush();
      if (closeOnExit) {
        out.close();
      }
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void processingInstruction(String target, String data) throws SAXException {
    // Data is omitted when null or empty. Otherwise a single space separates it from the target.
    try {
      closeTag();
      out.write("<?");
      out.write(target);
      if (data != null && data.length() > 0) {
        out.write(' ');
        out.write(data);
      }
      out.write("?>");
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      closeTag();
      writePCDATA(ch, start, length);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // Ignorable whitespace is written exactly like text.
    characters(ch, start, length);
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void skippedEntity(String name) {
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void startPrefixMapping(String uri, String prefix) {
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void endPrefixMapping(String prefix) {
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void setDocumentLocator(Locator locator) {
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void startElement(String uri, String name, String qname, Attributes attrs) throws SAXException {
  	String prefix = null;
  	// A null local name means namespaces are off, and the parser's qname is used unchanged. An
  	// empty URI uses the local name and drops any source prefix.
  	if (name == null) {
  		// SAX2: namespaces are turned off
  	} else if (uri == null || uri.length() == 0) {
  		// SAX2: no namespace
  		qname = name;
  	} else {
  		// SAX2: namespace
  		prefix = (String) uritab.get(uri);
  		// The XML namespace always gets "xml" and is never entered in the tables or declared.
  		if (prefix == null) {
  			if (uri.equals("http://www.w3.org/XML/1998/namespace"))
  				prefix = "xml";
  			else
  				prefix = assignPrefix(uri, qname);
  		}
  		// For example, URI "y", name "a" and source qname "x:a" give prefix "x" if it is free, so
  		// the result is "x:a".
  		qname = prefix + ":" + name;
  	}
  	// The name is pushed before writing so that endElement can check it against the closing name.
  	elementNames.push(qname);
    try {
      closeTag();
      out.write("<");
      writeMarkupElement(qname);
      // A namespaced root element's URI becomes topURI and is declared only there. Elements in
      // any other namespace declare their prefix on each start tag.
      if (name != null && uri != null && uri.length() != 0 &&
          !uri.equals("http://www.w3.org/XML/1998/namespace") &&
          !uri.equals(topURI)) {
        out.write(" xmlns:");
        writeMarkupElement(prefix);
        out.write("=\"");
        writeMarkupElement(uri);
        out.write("\"");
        if (topURI == null && !rootStarted)
          topURI = uri;
      }
      if (attrs != null) {
        // usedURIs is per tag, so each attribute namespace is declared at most once here. It is
        // skipped when it equals the element's URI or topURI, which are already declared.
        Hashtable usedURIs = new Hashtable();
        int len = attrs.getLength();
        for (int i = 0; i < len; i++) {
          String aname = attrs.getLocalName(i);
          String auri = attrs.getURI(i);
          String aqname = attrs.getQName(i);
          if (aname == null) {
            // SAX2: namespaces are turned off
          } else if (auri == null || auri.length() == 0) {
            // SAX2: no namespace
            aqname = aname;
          } else {
            // SAX2: namespace
            prefix = (String) uritab.get(auri);
            if (prefix == null) {
              if (auri.equals("http://www.w3.org/XML/1998/namespace"))
                prefix = "xml";
              else
                prefix = assignPrefix(auri, aqname);
	        }
            aqname = prefix + ":" + aname;
            if (!usedURIs.containsKey(auri) &&
                !auri.equals(uri) &&
                !auri.equals(topURI) &&
                !auri.equals("http://www.w3.org/XML/1998/namespace")) {
              out.write(" xmlns:");
              writeMarkupElement(prefix);
              out.write("=\"");
              writeMarkupElement(auri);
              out.write("\"");
              usedURIs.put(auri, prefix);
            }
          }
          out.write(" ");
          writeMarkupElement(aqname);
          out.write("=\"");
          writeMarkupElement(attrs.getValue(i));
          out.write("\"");
        }
      }
      // This is set only after the whole tag is written. The next content or end event decides
      // whether it closes with ">" or "/>".
      opentag = true;
      rootStarted = true;
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }


  /**
   * @see org.xml.sax.ContentHandler
   */
  public void endElement(String uri, String name, String qname) throws SAXException {
  	String elementName = (String) elementNames.pop();
    if (name == null) {
      // SAX2: namespaces are turned off
    } else if (uri == null || uri.length() == 0) {
      // SAX2: no namespace
      qname = name;
    } else {
      // SAX2: namespace
      String prefix = (String) uritab.get(uri);
      // A namespace with no prefix yet cannot be named on a closing tag, so it is an error, except
      // for the XML namespace.
      if (prefix == null)
        if ("http://www.w3.org/XML/1998/namespace".equals(uri))
          prefix = "xml";
        else
          throw new SAXException("Namespace '" + uri +
          	"' first mentioned on the closing tag '" + name + "'");
      qname = prefix + ":" + name;
    }
    // The closing name is rebuilt with the same rules as startElement, so a mismatch means the
    // start and end events do not pair up.
    if (!qname.equals(elementName))
      throw new SAXException("Open tag '" + elementName + "' does not match closing tag '" + qname + "'");
    try {
      // No content since the start tag, so the element ends as "/>".
      if (opentag) {
        out.write("/>");
        opentag = false;
      } else {
        out.write("</");
        writeMarkupElement(elementName);
        out.write(">");
      }
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }


  /**
   * Write a section of text, replacing &, < and > with entities.
   * In markup, quotes are replaced with entities as well, and LF and TAB
   * with character references. Without UTF-8 output, non-ASCII
   * characters are written as character references.
   */
  protected void writeNormalized(char[] chs, int start, int length, boolean markup) throws IOException {
    for (int i = 0; i < length; i++) {
      char ch = chs[start + i];
      switch (ch) {
      case '&':
        out.write("&amp;");
        break;
      case '<':
        out.write("&lt;");
        break;
      // Quotes are escaped only in markup, where attribute values are delimited by double quotes.
      case '\'':
        if (markup)
          out.write("&apos;");
        else
          out.write(ch);
        break;
      case '\"':
        if (markup)
          out.write("&quot;");
        else
          out.write(ch);
        break;
      // LF and TAB in markup become references so that attribute-value normalization on reparse
      // does not turn them into spaces.
      case 10:
        if (markup)
          out.write("&#xA;");
        else
          out.write(ch);
        break;
      case 9:
        if (markup)
          out.write("&#x9;");
        else
          out.write(ch);
        break;
      // ">" is always escaped, so "]]>" can never appear in text.
      case '>':
        out.write("&gt;");
        break;
      default:
      	// For example, without UTF-8, 'é' is written as "&#233;".
      	if (!hasUTF8 && (ch > 127 || ch < 0)) {
          out.write("&#" + (int)ch + ";");
        }
        else {
          out.write(ch);
        }
        break;
      }
    }
  }


  /**
   * Write a char sequence, escaping markup chars: < > & " '
   * and the LF and TAB characters.
   */
  protected void writeMarkupElement(String s) throws IOException {
    writeNormalized(s.toCharArray(), 0, s.length(), true);
  }


  /**
   * Write character data, escaping & < and >.
   */
  protected void writePCDATA(char[] chs, int start, int length) throws IOException {
    writeNormalized(chs, start, length, false);
  }
  
  
  /**
   * Assign a new prefix to the namespace URI
   * Uses qname and prefixtab to generate a smart new prefix
   * Returns the assigned prefix
   * 
   * @param qname the original source qname
   */
  protected String assignPrefix(String uri, String qname) throws SAXException {
  	int base, ord;
  	String prefix = null;
  	// The source prefix is reused unless another URI has already taken it.
  	if (qname != null && qname.indexOf(':') != -1) {
  		prefix = qname.substring(0, qname.indexOf(':'));
  		if (prefixtab.containsKey(prefix))  
  			prefix = null;
  	} 
	if (prefix == null) {
		base = prefixCharacters.length;
	  	while (prefIndex < Integer.MAX_VALUE) {
	  		prefix = "";
	  		// The counter is written in base 26, least significant digit first. Index 1 gives "b",
	  		// 25 gives "z", and 26 gives "ab". Because the counter is incremented before use, "a"
	  		// alone is never produced.
	  		ord = ++prefIndex;
	  		while (ord != 0) {
	  			int digit = ord % base;
	  			ord = (ord - digit) / base;
	  			prefix = prefix + prefixCharacters[digit];
	  		}
	  		// Skips "xml" and any prefix already taken, including source prefixes taken earlier.
	  		if (!prefix.equals("xml") && !prefixtab.containsKey(prefix))
	  			break;
	  	}
	  	if (prefIndex == Integer.MAX_VALUE)
	  		throw new SAXException("Cannot assign more than " + (Integer.MAX_VALUE-2) + " different prefixes");
	}
  	// Both directions are recorded, so later elements reuse this prefix and no other URI can take
  	// it.
  	uritab.put(uri, prefix);
  	prefixtab.put(prefix, uri);
  	return prefix;
  }


  // TEST CASES


  public final static class Test extends TestCase {


      private XMLReader parser;


      public void setUp() {
          try {
              parser = XMLReaderFactory.createXMLReader();
          } catch (SAXException e) {
              Assert.assertTrue(false);
          }
      }


      /**
       * A test passes only if the output equals the input after the declaration line. Inputs must
       * therefore already use double quotes, no whitespace and "/>" for empty elements.
       */
      private boolean roundTrips(String xml) {
          try {
              StringWriter sw = new StringWriter();
              parser.setContentHandler(new Serializer(sw));
              parser.parse(new org.xml.sax.InputSource(new StringReader(xml)));
              return sw.toString().equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
          } catch (IOException e) {
              return false;
          } catch (SAXException e) {
              return false;
          }
      }


      public void testSingleton() {
          Assert.assertTrue(roundTrips("<a/>"));
      }


      public void testSimple() {
          Assert.assertTrue(roundTrips("<a><b/></a>"));
      }


      public void testSimpleWithAttrs() {
          Assert.assertTrue(roundTrips("<a x=\"y\"><b c=\"d\"/></a>"));
      }


      public void testNamespace() {
          // The source prefix x is kept, and the namespace is declared once, on the root.
          Assert.assertTrue(roundTrips("<x:a xmlns:x=\"y\"><x:b/></x:a>"));
      }


      public void testSiblingsInANamespace() {
          // The root has no namespace, so each element in one declares it.
          Assert.assertTrue(roundTrips("<a><x:b xmlns:x=\"y\"/><x:c xmlns:x=\"y\"/></a>"));
      }


  }


}
