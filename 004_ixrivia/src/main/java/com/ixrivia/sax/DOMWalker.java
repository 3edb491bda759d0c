package com.ixrivia.sax;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * DOM tree walker.
 * This class sends the DOM tree <code>docroot</code> as a stream of
 * SAX events. The tree is not modified in any way.
 */

public class DOMWalker extends XMLPlayer
{
    /**
     * Document root.
     * This is the DOM Node walked in {@link #play play}.
     */
    private Node docroot = null;

  
    /**
     * Sets node to be walked.
     * @param root is the node walked in {@link #play play}.
     */
    public DOMWalker (Node root)
    {
	docroot = root;
    }

    /**
     * Only the document element and its subtree are walked. Nodes outside the root are not
     * reported.
     */
    public DOMWalker (Document doc)
    {
	docroot = doc.getDocumentElement ();
    }
    
    /**
     * Walks a DOM document.
     * This method does the following: calls <code>handler.startDocument</code>;
     * checks that the DOM implementation supports DOM Level 2;
     * redirects control flow to {@link #traverseNS traverseNS}; calls
     * <code>handler.endDocument</code>; and returns.
     * @throws SAXException if the DOM Level cannot be determined or is unsupported,
     *         or if the handler fails
     */
    public void play () throws SAXException
    {
	// startDocument and endDocument are sent even when there is no root, giving an empty document.
	handler.startDocument ();
	if (docroot != null)
	    {
		// A Document node has no owner document, so passing one to the Node constructor fails
		// here. Use the Document constructor for that case.
		Document ownerdoc = docroot.getOwnerDocument ();
		if (ownerdoc == null)
		    throw new SAXException
			("DOM element does not have an owner document: cannot determine DOM Level");
		DOMImplementation impl = ownerdoc.getImplementation ();
		if (!impl.hasFeature ("XML", "2.0"))
		    throw new SAXException ("DOM Level 1 traversal unsupported");
		traverseNS (docroot);
	    }
	handler.endDocument ();
    }

    private void traverseNS (Node node) throws SAXException
    {
	if (node == null)
	    return;
	int type = node.getNodeType ();

	// Other node types, including comments and entity references, are skipped together with their
	// children.
	switch (type)
	    {
	    case Node.ELEMENT_NODE:
		{
		    String name = null;
		    String qname = null;
		    String uri = null;
		    // handle attributes 
		    NamedNodeMap map = node.getAttributes ();
		    AttributesImpl attrs = new AttributesImpl ();
		    if (map != null) // normally, <code>map</code> must be not null
			for (int i = 0; i < map.getLength (); i++) 
			    {
				Attr attr = (Attr) map.item (i);
				qname = attr.getName ();
				// Namespace declarations are dropped, and no prefix-mapping events are sent.
				if (qname.startsWith ("xmlns:") || qname.equals ("xmlns"))
				    continue;
				name = attr.getLocalName ();
				// Nodes created without namespace support have no local name, so the qualified
				// name is used instead.
				if (name == null)
				    name = qname;
				uri = attr.getNamespaceURI ();
				if (uri == null)
				    uri = "";
				// Every attribute is reported with type "CDATA".
				attrs.addAttribute (uri, name, qname, "CDATA", attr.getValue ());
			    }
		    Element el = (Element) node;
		    name = el.getLocalName ();
		    qname = el.getTagName ();
		    if (name == null)
			name = qname;
		    uri = el.getNamespaceURI ();
		    if (uri == null)
			uri = "";
		    handler.startElement (uri, name, qname, attrs);
		    NodeList children = node.getChildNodes ();
		    if (children != null)
			for (int i = 0; i < children.getLength (); i++)
			    {
				traverseNS (children.item (i));
			    }
		    handler.endElement (uri, name, qname);
		}
		break;
	    case Node.TEXT_NODE:
	    case Node.CDATA_SECTION_NODE:
		{
		    String text = node.getNodeValue ();
		    if (text == null)
			break;
		    handler.characters (text.toCharArray (), 0, text.length ());
		}
		break;
	    case Node.PROCESSING_INSTRUCTION_NODE:
		{
		    ProcessingInstruction pi = (ProcessingInstruction) node;
		    handler.processingInstruction (pi.getTarget (), pi.getData ());
		}
		break;
	    }
    }
}
