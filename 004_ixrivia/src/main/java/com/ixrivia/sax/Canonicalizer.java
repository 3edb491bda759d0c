package com.ixrivia.sax;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Canonicalizes XML files.
 * Substitutes special characters with built-in entities or character
 * references and writes every end tag as <code>&lt;/&gt;</code>.
 * Additionally, this class extracts the character data found within the
 * <i>signature</i> element, if it is present, and sorts attributes in the
 * elements according to the lexicographic order of their local names.
 * The canonicalized body is returned as an array of bytes.
 */

public class Canonicalizer extends DefaultHandler
{
    private int level = 0;
    private int sigLevel = 0;
    private StringBuffer sigBuffer = null;
    private StringBuffer bodyBuffer = null;
    /**
     * Character data of the <i>signature</i> element.
     */
    public String signature = null;
    /**
     * Body of the canonicalized document (i.e. the document without its
     * <i>signature</i> element).
     */
    public byte[] body = null;
    
    /**
     * Resets all state, so one instance can canonicalize several documents in turn.
     */
    public void startDocument ()
    {
	sigBuffer = new StringBuffer ();
	bodyBuffer = new StringBuffer ();
	signature = null;
	level = 0;
	sigLevel = 0;
    }

    public void endDocument ()
    {
	// Every char in bodyBuffer lies in 32..127, because writeEscaped turns all other chars into
	// numeric references, so the byte cast loses nothing.
	body = new byte[bodyBuffer.length ()];
	for (int i = 0; i < body.length; i++)
	    body[i] = (byte) bodyBuffer.charAt (i);
    }

    public void startElement (String uri, String localName, String qName, Attributes attrs) throws SAXException
    {
	// Counted even inside the signature element, so the decrement in endElement stays paired.
	level++;
	// Elements nested in the signature are skipped but counted, so sigLevel drops back to 0 only
	// at the signature's own end tag.
	if (sigLevel > 0)
	    {
		sigLevel++;
		return;
	    }
	// Matches by local name alone, in any namespace and at any depth.
	if ("signature".equals (localName))
	    {
		sigLevel = 1;
		return;
	    }
	write ("<");
	if (!(uri == null || uri.length () == 0))
	    writeEscaped (uri + ":");
	writeEscaped (localName);
	// The following code is to sort attributes
    	int len = attrs.getLength ();
	// Insertion sort of attribute indices by local name. Equal names keep document order because
	// only a strictly smaller name moves ahead. Example: attributes b, a, c give sortedList {1, 0,
	// 2}.
	int[] sortedList = new int[len];
    	for (int idx = 0; idx < len; idx++)
	    {
		String aname = attrs.getLocalName (idx);
		int pos = 0;
		while (pos < idx && attrs.getLocalName (sortedList[pos]).compareTo (aname) < 0)
		    pos++;
		for (int i = idx; i > pos; i--)
		    sortedList[i] = sortedList[i - 1];
		sortedList[pos] = idx;
	    }
	for (int i = 0; i < len; i++)
	    {
		int idx = sortedList[i];
		String auri = attrs.getURI (idx);
		write (" ");
		// The attribute's namespace is written only when it differs from the element's.
		if (!(auri == null || auri.length () <= 0 || auri.equals (uri)))
		    writeEscaped (auri + ":");
		  writeEscaped (attrs.getLocalName (idx));
		write ("=\"");
		  writeEscaped (attrs.getValue (idx));
		write ("\"");
	    }
	write (">");
    }
    
    public void endElement (String uri, String localName, String qName) throws SAXException
    {
	level--;
	if (sigLevel > 0)
	    {
		sigLevel--;
		if (sigLevel == 0)
		    signature = sigBuffer.toString ();
		return;
	    }
	write ("</>");
    }

    public void processingInstruction (String target, String data) throws SAXException
    {
	write ("<?");
	  writeEscaped (target);
	write (" ");
	  writeEscaped (data);
	write ("?>");
    }
    
    public void characters (char ch[], int offset, int length) throws SAXException 
    {
	// Character data outside the root element is dropped.
	if (level == 0)
	    return;
	if (sigLevel > 0)
	    {
		sigBuffer.append (ch, offset, length);
		return;
	    }
	writeEscaped (ch, offset, length);
    }
    
    public void ignorableWhitespace (char ch[], int offset, int length) throws SAXException
    {
	characters (ch, offset, length);
    }

    private void writeEscaped (String s)
    {
	writeEscaped (s.toCharArray (), 0, s.length ());
    }
    
    private void writeEscaped (char[] chs, int start, int length)
    {
	for (int i = 0; i < length; i++)
	    {
		char ch = chs[start + i];
		switch (ch)
		    {
		    case '<':
			write ("&lt;");
			break;
		    case '>':
			write ("&gt;");
			break;
		    case '&':
			write ("&amp;");
			break;
		    case '"':
			write ("&quot;");
			break;
		    case '\'':
			write ("&apos;");
			break;
		    default:
			// Example: a tab (9) becomes "&#9;" and 'é' (233) becomes "&#233;".
			if (ch <= 127 && ch >= 32)
			    write (ch);
			else
			    write ("&#" + (int) ch + ";");
		    }
	    }
    }

    private void write (String s)
    {
	bodyBuffer.append (s);
    }

    private void write (char c)
    {
	bodyBuffer.append (c);
    }

    public static void main (String[] args) throws Exception
    {
	if (args.length != 2)
	    {
		System.err.println ("Usage: java com.ixrivia.crypto.SignedXMLBuffer <XML file> <output file>");
		System.exit (1);
	    }
	XMLReader parser = XMLReaderFactory.createXMLReader ();
	Canonicalizer canon = new Canonicalizer ();
	parser.setContentHandler (canon);
	parser.parse (new org.xml.sax.InputSource (args[0]));
	OutputStream out = new FileOutputStream (args[1]);
	out.write (canon.body);
	out.close ();
	System.out.println ("Signature: " + canon.signature);
    }
}
