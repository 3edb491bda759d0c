/*
 * Filters the SAX events of an XSL-FO document before passing them to a downstream ContentHandler.
 * Elements with no namespace or no matching descriptor are skipped, some known elements are
 * emptied, wrapped or renamed, and some content is buffered and then sent on in another form.
 * startElement picks a mode from the element's descriptor id and raises one of the depth counters:
 * skip, storeLeader, storeImage or storeMarker. Later events check these counters in that order,
 * and endElement lowers them, finishing the buffered output when a counter returns to zero.
 * Markers are recorded into a SAXStorage and replayed once for each retriever counted so far for
 * their class, and each copy gets a numbered class name.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.Serializer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Base32;
import com.ixrivia.util.Base64OutputStream;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.InternalException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Enumeration;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XSL-FO preprocessing support class:
 * - skips unknown and non-essential elements, warning about unknown XSL-FO and RenderX ones
 * - converts meta-info elements into name/value pairs, encoding custom field names
 * - converts embedded image content into <code>fo:external-graphic</code> elements
 *   with base64-encoded <code>data:</code> URLs
 * - streamlines <code>fo:marker</code> handling: for each marker class, this preprocessor
 *   will make as many copies of the <code>fo:marker</code> element as there are retrievers
 */
public class FOPreprocessor implements ContentHandler {

  // Wraps an integer in square brackets, to be used as a prefix of class-name
  private static final String generateId(int i) {
    // Example: generateId(2) returns "[2]". With class "hdr" this gives "[2]hdr", the name given
    // to the third retriever of that class.
    return new StringBuffer()
           .append("[")
           .append(i)
           .append("]")
           .toString();
  }

  /**
   * Goes before the numbered class name of marker copies replayed from markerHistory, so they keep
   * a different name from the copies emitted where the marker appears.
   */
  public static final String GHOST_MARKER_PREFIX = "[ghost]";

  /**
   * Downstream handler from the constructor. handler is reset to it when marker recording ends,
   * and endDocument always goes to it.
   */
  private final ContentHandler parent;
  /**
   * Current target of forwarded events: parent, except while a marker is being recorded, when it
   * is markerData.
   */
  private ContentHandler handler = null;
  /**
   * Receives the warnings for skipped elements.
   */
  private final ErrorHandler errorHandler;

  // SKIP: 0 -- no skip is in effect; 
  //       1 -- skip the current element (ignore all events that follow until 0)
  //       n -- skip n more nested elements, and then return to level n-1
  private int skip = 0;
  /**
   * Counts open elements, including skipped ones, so characters outside the root element (depth 0)
   * can be dropped.
   */
  private int treeDepth = 0;

  /**
   * Character data held until the next structural event, so it reaches the current handler in
   * document order.
   */
  private final StringBuffer pcdata = new StringBuffer();

  /**
   * Nesting depth inside the marker being recorded, where 0 means no recording. It is set to 1 at
   * the marker start and raised only for forwarded children, so it drops back to 0 exactly when
   * the marker ends.
   */
  private int storeMarker = 0;
  /**
   * Recording of the current marker, opened by a wrapper element that carries the marker's
   * attributes.
   */
  private SAXStorage markerData = null;
  /**
   * Number of retrievers seen for each class name; it is cleared when an element with id 16 ends.
   */
  private final Hashtable markerTable = new Hashtable();  // CLASS_NAME --> Integer
  /**
   * Last finished recording for each class name, replayed as ghost copies inside elements with ids
   * 17 to 19.
   */
  private final Hashtable markerHistory = new Hashtable();

  private String markerClassName = null;

  /**
   * Depth inside captured image content; 1 means only the capturing element is open.
   */
  private int storeImage = 0;
  /**
   * Serializes the captured content as XML into imageFilter, which base64-encodes it into
   * imageWriter.
   */
  private Serializer imageData = null;
  private StringWriter imageWriter = null;
  private Base64OutputStream imageFilter = null;
  /**
   * Copy of the capturing element's attributes, which later become the attributes of the
   * external-graphic element.
   */
  private AttributesImpl imageAttributes = null;

  /**
   * Depth inside a leader whose text is being collected; its child elements are only counted.
   */
  private int storeLeader = 0;
  private StringBuffer leaderData = null;
  private AttributesImpl leaderAttributes = null;

  /**
   * Set at the end of each startElement that reaches the switch. An element with id 53 is kept
   * only when the start just before it had id 52.
   */
  private boolean multiSwitch = false;
  /**
   * True when the last switch-reaching start had id 36, 37 or 38. If it is still true when that
   * element ends, no child element started in between.
   */
  private boolean emptyRowGroup = false;
  /**
   * The same check for id 108, used to add an index-item to an empty element.
   */
  private boolean emptyPageIndex = false;
  /**
   * ref-key attribute of the most recent element with id 108.
   */
  private String refKey = null;

  private static final Attributes emptyAttributes = new AttributesImpl();
  /**
   * unicode-bidi="embed" and direction="ltr", used for the bidi-override wrappers around ids 30,
   * 31 and 201.
   */
  private static final Attributes ltrOverrideAttributes = new AttributesImpl();

  static {
    ((AttributesImpl)ltrOverrideAttributes).addAttribute("", "unicode-bidi", "unicode-bidi", "CDATA", "embed");
    ((AttributesImpl)ltrOverrideAttributes).addAttribute("", "direction", "direction", "CDATA", "ltr");
  }

  private static final short PREDEFINED_META_FIELD = 0;
  private static final short CUSTOM_META_FIELD = 1;

  /**
   * Keys are upper case and lookups upper-case the name, so "Title" and "TITLE" both count as
   * predefined.
   */
  private static final Hashtable metafields = new Hashtable();
  static {
    metafields.put("AUTHOR", new Short(PREDEFINED_META_FIELD));
    metafields.put("CREATOR", new Short(PREDEFINED_META_FIELD));
    metafields.put("PRODUCER", new Short(PREDEFINED_META_FIELD));
    metafields.put("KEYWORDS", new Short(PREDEFINED_META_FIELD));
    metafields.put("SUBJECT", new Short(PREDEFINED_META_FIELD));
    metafields.put("TITLE", new Short(PREDEFINED_META_FIELD));
  }

  private static boolean initialized = false;

  // Initializes the attribute parser and the element tables once
  public static synchronized void init() throws InternalException {
    // Repeated calls do nothing. main calls this before parsing starts.
    if (initialized) return;
    AttributeParser.init();
    Elem.init();
    initialized = true;
  }
  
  /**
   * handler starts out equal to parent and changes only while a marker is recorded.
   */
  public FOPreprocessor(ContentHandler parentHandler, ErrorHandler errHandler) {
    parent = parentHandler;
    handler = parentHandler;
    errorHandler = errHandler;
  }

  /**
   * Keeps the prefix of oldQName. Example: ("block", "fo:page") gives "fo:block", ("block",
   * "page") gives "block", and a null oldQName gives null.
   */
  private String makeQName(String name, String oldQName) {
    if (oldQName == null) return null;
    int pos = oldQName.indexOf(':');
    if (pos == -1) return name;
    return new StringBuffer()
           .append(oldQName.substring(0, pos + 1))
           .append(name)
           .toString();
  }

  /**
   * Sends the whole buffer as one characters call and then clears it; an empty buffer sends
   * nothing.
   */
  private void flushText() throws SAXException {
    int len = pcdata.length();
    if (len > 0) {
      char[] tmp = new char[len];
      pcdata.getChars(0, len, tmp, 0);
      handler.characters(tmp, 0, len);
      pcdata.setLength(0);
    }
  }

  // ContentHandler implementation

  public void startElement(String uri, String name, String qname, Attributes attrs) throws SAXException {
    // Raised before any early return so that it stays paired with the decrement at the top of
    // endElement.
    ++treeDepth;
    if (skip > 0) {
      ++skip;
      return;
    }
  
    // Child elements of a leader are dropped and only counted; characters still collects their
    // text.
    if (storeLeader > 0) {
      ++storeLeader;
      return;
    }

    // Elements nested in captured image content are serialized as they are.
    if (storeImage > 0) {
      ++storeImage;
      imageData.startElement(uri, name, qname, attrs);
      return;
    }

    // Flushes the pending text before this element is handled, so it goes to the current handler
    // ahead of any output for the element.
    flushText();
    if (uri == null || uri.length() == 0) {
      errorHandler.warning(new StringBuffer()
                           .append("Invalid element in anonymous namespace: '")
                           .append(name)
                           .append("'; element skipped")
                           .toString());
      skip = 1;
      return;
    }
    Elem.Descriptor desc = Elem.getDescriptor(name);
    // Needs both a descriptor and a matching namespace. Only the XSL-FO and extension namespaces
    // get a warning; elements in other namespaces are skipped without one.
    if (desc == null || !uri.equals(desc.nsuri)) {
      if ("http://www.w3.org/1999/XSL/Format".equals(uri)) {
        errorHandler.warning(new StringBuffer()
                             .append("Unknown XSL-FO element: '")
                             .append(name)
                             .append("'; element skipped")
                             .toString());
      }
      else if ("http://www.ixrivia.com/XSL/Extensions".equals(uri)) {
        errorHandler.warning(new StringBuffer()
                             .append("Invalid RenderX extension element: '")
                             .append(name)
                             .append("'; element skipped")
                             .toString());
      }
      skip = 1;
      return;
    }
    
    switch (desc.id) {
      case 6:
      case 7:
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 24:
      case 25:
      case 35:
      case 107:
      case 109:
      case 110:
      case 111:
      case 112:
        // emitted as an empty element, its content is dropped
        handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, attrs);
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        skip = 1;
        break;
      case 17:
      case 18:
      case 19:
        // The element opens an inner block, and every recorded marker is replayed into it as ghost
        // copies. endElement closes the block and then the element.
        handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, attrs);
	handler.startElement("http://www.w3.org/1999/XSL/Format", "block", makeQName("block", qname), emptyAttributes);
        Enumeration e = markerHistory.keys();
        while (e.hasMoreElements()) {
          String markerName = (String) e.nextElement();
          SAXStorage data = (SAXStorage) markerHistory.get(markerName);
          // Does nothing for classes with no counted retrievers.
          proliferateMarker(markerName, makeQName("marker", qname), data, true); 
        }
	break;
      case 23:
        // A single-character value becomes an inline holding that character, so character="x"
        // gives an inline with "x", while "xy" or a missing value gives nothing. The content is
        // skipped either way.
        String charValue = attrs.getValue("character");
        if (charValue != null && charValue.length() == 1) {
          handler.startElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qname), attrs);
          handler.characters(charValue.toCharArray(), 0, charValue.length());
          handler.endElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qname));
        }
        skip = 1;
        break;
      case 26:
        // Until the matching end tag, this element's content is serialized, base64-encoded and
        // collected in imageWriter.
        imageWriter = new StringWriter();
        imageFilter = new Base64OutputStream(imageWriter);
        try {
          imageData = new Serializer(imageFilter);
        }
        catch (IOException ioe) {
          throw new InternalException("Internal error: cannot create a serializer for an embedded image: " +
                                       ioe.toString());
        }
        // Copied because a SAX parser may reuse the Attributes object once this call returns.
        imageAttributes = new AttributesImpl(attrs);
        storeImage = 1;
        // Opens a document so the serializer produces a complete XML document from the captured
        // content.
        imageData.startDocument();
        break;
      case 29:
        // The leader is emitted only at its end tag, once its text content is known.
        leaderData = new StringBuffer();
        leaderAttributes = new AttributesImpl(attrs);
        storeLeader = 1;
        break;
      case 30:
        // Wrapped in an ltr bidi-override and an inline that keeps the original attributes; the
        // element itself is emitted empty, with no attributes, and its content is skipped.
        handler.startElement("http://www.w3.org/1999/XSL/Format", "bidi-override", makeQName("bidi-override", qname), ltrOverrideAttributes);
        handler.startElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qname), attrs);
        handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, emptyAttributes);
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        handler.endElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qname));
        handler.endElement("http://www.w3.org/1999/XSL/Format", "bidi-override", makeQName("bidi-override", qname));
        skip = 1;
        break;
      case 31:
      case 201:
        handler.startElement("http://www.w3.org/1999/XSL/Format", "bidi-override", makeQName("bidi-override", qname), ltrOverrideAttributes);
        handler.startElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qname), attrs);
        // Same wrapping as the case above, except that ref-id, if present, stays on the inner
        // element.
        String refId = attrs.getValue("ref-id");
        if( refId == null ) {
            handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, emptyAttributes);
        } else {
            AttributesImpl refAttributes = new AttributesImpl();
            refAttributes.addAttribute("", "ref-id", "ref-id", "CDATA", refId);
            handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, refAttributes);
        }
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        handler.endElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qname));
        handler.endElement("http://www.w3.org/1999/XSL/Format", "bidi-override", makeQName("bidi-override", qname));
        skip = 1;
        break;
      case 50:
        if (storeMarker > 0) {
          // a marker nested inside a stored marker is ignored
          skip = 1;
          break;
        }
        // A marker without a class name is dropped along with its content.
        markerClassName = attrs.getValue("marker-class-name");
        if (markerClassName == null) {
          skip = 1;
          break;
        }

        storeMarker = 1;
        // From here on, forwarded events are recorded instead of sent on. storeMarker stays at 1
        // for the marker itself because the increment at the end excludes id 50.
        handler = markerData = new SAXStorage();
        handler.startElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qname), attrs);
        break;
      case 51:
        // A retriever without a class name is dropped.
        String className = attrs.getValue("retrieve-class-name");
        if (className == null) {
          skip = 1;
          break;
        }
        Integer nobj = (Integer)markerTable.get(className);
        if (nobj == null)
          nobj = new Integer(0);
          
        // Example: the third retriever of "hdr" finds count 2, stores 3 and is renamed "[2]hdr". A
        // later "hdr" marker is then replayed three times as "[0]hdr", "[1]hdr" and "[2]hdr", one
        // copy for each retriever.
        markerTable.put(className,new Integer(nobj.intValue()+1));
	
	// prepending digital prefix for class-name
        String newName = new StringBuffer()
		.append(generateId(nobj.intValue()))
		.append(className)
		.toString();
	
	// find the position of the corresponding attribute using indirect addressing
        AttributesImpl attCopy = new AttributesImpl(attrs);
	// An AttributesImpl copy keeps the attribute order, so the index found in attrs is also valid
	// in attCopy.
	int index = attrs.getIndex("retrieve-class-name");
        attCopy.setValue(index, newName);
        handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, attCopy);
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        skip = 1;
        break;
      case 52:
      case 54:
        // Replaced by a wrapper with the same attributes; endElement closes the wrapper.
        handler.startElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qname), attrs);
        break;
      case 53:
        // Kept as a wrapper only right after a start with id 52; otherwise dropped with its
        // content.
        if (!multiSwitch) {
          skip = 1;
          break;
        }
        handler.startElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qname), attrs);
        break;
      case 55:
        skip = 1;
        break;
      case 105:
        // Predefined names pass through unchanged. Any other name is Base32-encoded and prefixed,
        // so "Title" stays "Title", while a custom name becomes "__custom_field__" followed by its
        // encoding.
        String prefix = "";
        String metainfo = attrs.getValue("name");
        if (metainfo == null) {
          skip = 1;
          break;
        }
        short type = metafields.containsKey(metainfo.toUpperCase())
                     ? ((Short)metafields.get(metainfo.toUpperCase())).shortValue()
                     : CUSTOM_META_FIELD;
        
        switch(type) {
          case PREDEFINED_META_FIELD:
                  break;
          case CUSTOM_META_FIELD:
                  prefix = "__custom_field__";
                  // getBytes() uses the platform default charset.
                  metainfo = Base32.encode(metainfo.getBytes());
                  break;
          default:
            throw new InternalException("Internal error: undefined type of meta-info field: " + metainfo);
        }
        
        AttributesImpl metaAttributes = new AttributesImpl();
        metaAttributes.addAttribute("", "name", "name", "CDATA", (new StringBuffer()).append(prefix).append(metainfo).toString());
        metaAttributes.addAttribute("", "value", "value", "CDATA", attrs.getValue("value"));
        handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, metaAttributes);
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        skip = 1;
        break;
      case 108:
        // The inline takes the original attributes and the element is emitted without any; refKey
        // is kept for the empty-content check in endElement.
        handler.startElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qname), attrs);
        handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, emptyAttributes);
        refKey = attrs.getValue("ref-key");
        break;
      default:
        handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, attrs);
    }
    // Updated after every start that reaches the switch, including the ones that set skip.
    multiSwitch = desc.id == 52;
    emptyRowGroup = desc.id == 38 || 
                    desc.id == 36 ||
                    desc.id == 37;
    emptyPageIndex = desc.id == 108;

    // Counts only children forwarded into the recording, which matches endElement, whose decrement
    // runs only after the skip, leader and image checks. Example: marker start gives 1, a block
    // start gives 2, the block end gives 1 and the marker end gives 0.
    if (storeMarker > 0 && desc.id != 50 && skip == 0 && storeLeader == 0 && storeImage == 0)
      ++storeMarker;
  }

  public void endElement(String uri, String name, String qname) throws SAXException {
    --treeDepth;
    // Ending the skipped element itself brings skip back to 0.
    if (skip > 0) {
      --skip;
      return;
    }
  
    if (storeLeader > 0) {
      --storeLeader;
      // When leader-pattern is "use-content", the collected text becomes the leader-dot attribute,
      // and the leader is emitted as an empty element.
      if (storeLeader == 0) {
        String leaderContent = leaderData.toString();
        if ("use-content".equals(leaderAttributes.getValue("leader-pattern"))) {
	  if( leaderContent == null ) {
	    leaderContent = "";
	  }
          leaderAttributes.addAttribute("", "leader-dot", "leader-dot", "CDATA", leaderContent);
        }
        
        handler.startElement("http://www.w3.org/1999/XSL/Format", name, qname, leaderAttributes);
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        leaderData = null;
        leaderAttributes = null;
      }
      return;
    }

    if (storeImage > 0) {
      --storeImage;
      // Depth 0 means the capturing element itself ended. It is replaced by an external-graphic
      // whose src is a data URL holding the base64 text.
      if (storeImage == 0) {
        imageData.endDocument();
        try {
          imageFilter.close();
          imageWriter.close();
        }
        catch (IOException e) {
          throw new InternalException(e.toString());
        }
        imageAttributes.addAttribute("", "src", "src", "CDATA", new StringBuffer()
                                     .append("data:image/svg+xml;base64,") 
                                     .append(imageWriter.toString())
                                     .toString());
        handler.startElement("http://www.w3.org/1999/XSL/Format", "external-graphic", makeQName("external-graphic", qname), imageAttributes);
        handler.endElement("http://www.w3.org/1999/XSL/Format", "external-graphic", makeQName("external-graphic", qname));
        imageData = null;
        imageFilter = null;
        imageWriter = null;
      }
      else {
        imageData.endElement(uri, name, qname);
      }
      return;
    }

    flushText();

    if (storeMarker > 0)
      if (--storeMarker == 0) {
        handler.endElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qname));
        handler = parent;  // stop catching and send to the parent anymore
        markerHistory.put(markerClassName, markerData);
        proliferateMarker(markerClassName, qname, markerData, false); 
        markerData = null;
        markerClassName = null;
        return;
      }
    // The descriptor is looked up by local name alone; startElement already checked the namespace.
    Elem.Descriptor desc = Elem.getDescriptor(name);
    if (desc == null) {
      // should never happen, since the element has been verified at startElement
      throw new InternalException("Nesting violation in preprocessor: encountered closing tag for element '" + name + "', namespace '" + uri + "'");
    }
    switch (desc.id) {
      case 16:
        // Retriever counts are reset here, so numbering starts again at [0] for the retrievers
        // that come after.
        markerTable.clear();
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        break;
      case 17:
      case 18:
      case 19:
	handler.endElement("http://www.w3.org/1999/XSL/Format", "block", makeQName("block", qname));
	handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        break;
      case 36:
      case 37:
      case 38:
        // an empty row group gets a row with one empty cell
        if (emptyRowGroup) {
          handler.startElement("http://www.w3.org/1999/XSL/Format", "table-row", makeQName("table-row", qname), emptyAttributes);
          handler.startElement("http://www.w3.org/1999/XSL/Format", "table-cell", makeQName("table-cell", qname), emptyAttributes);
          handler.startElement("http://www.w3.org/1999/XSL/Format", "block", makeQName("block", qname), emptyAttributes);
          handler.endElement("http://www.w3.org/1999/XSL/Format", "block", makeQName("block", qname));
          handler.endElement("http://www.w3.org/1999/XSL/Format", "table-cell", makeQName("table-cell", qname));
          handler.endElement("http://www.w3.org/1999/XSL/Format", "table-row", makeQName("table-row", qname));
          emptyRowGroup = false;
        }
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        break;     
      case 50:
      case 52:
      case 53:
      case 54:
        handler.endElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qname));
        if (desc.id == 50) handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);  // multi-* elements started only the wrapper
        break;
      case 108:
        // With no child element started in between, an index-item carrying the saved ref-key is
        // added before the element and its outer inline are closed.
        if (emptyPageIndex && refKey != null) {
          AttributesImpl indexAttributes = new AttributesImpl();
          indexAttributes.addAttribute("", "ref-key", "ref-key", "CDATA", refKey);
          handler.startElement("http://www.w3.org/1999/XSL/Format", "index-item", makeQName("index-item", qname), indexAttributes);
          handler.endElement("http://www.w3.org/1999/XSL/Format", "index-item", makeQName("index-item", qname));
        }
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
        handler.endElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qname));
        break;
      default:
        handler.endElement("http://www.w3.org/1999/XSL/Format", name, qname);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    if (skip > 0)
      return;
  
    // Characters outside the root element are dropped.
    if (treeDepth == 0) return;
  
    if (storeLeader > 0) {
      leaderData.append(ch, start, length);
      return;
    }

    if (storeImage > 0) {
      imageData.characters(ch, start, length);
      return;
    }

    // Buffered text is flushed by the next structural event or by an end tag.
    pcdata.append(ch, start, length);
  }

  public void startDocument() throws SAXException {
    handler.startDocument();
    pcdata.setLength(0);
  }
  
  public void endDocument() throws SAXException {

    // Sent to parent directly rather than through handler.
    parent.endDocument();
  }
  
  public void processingInstruction(String target, String data) throws SAXException {

    if (skip > 0) return;
    if (storeImage > 0) {
      imageData.processingInstruction(target, data);
    }
    else if (storeLeader > 0) {
    }
    else {
      flushText();
      handler.processingInstruction(target, data);
    }
  }
  
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

    if (skip > 0) return;
    // Inside a leader, ignorable whitespace becomes part of the leader text.
    if (storeLeader > 0) {
      leaderData.append(ch, start, length);
      return;
    }
    if (storeImage > 0) {
      imageData.ignorableWhitespace(ch, start, length);
    }
    else {
      flushText();
      handler.ignorableWhitespace(ch, start, length);
    }
  }

  public void skippedEntity(String name) throws SAXException {

    if (skip > 0) return;
    if (storeImage > 0) {
      imageData.skippedEntity(name);
    }
    else if (storeLeader > 0) {
    }
    else {
      flushText();
      handler.skippedEntity(name);
    }
  }

  public void setDocumentLocator(Locator locator) {

    // Sent to whatever handler is current when the parser supplies it.
    handler.setDocumentLocator(locator);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {

    if (skip > 0) return;
    if (storeImage > 0) {
      imageData.startPrefixMapping(prefix, uri);
    }
    else if (storeLeader > 0) {
    }
    else {
      flushText();
      if ("http://www.ixrivia.com/XSL/Extensions".equals(uri))  // rename RenderX extensions to core ones 
        uri = "http://www.w3.org/1999/XSL/Format";
      // While a marker is being recorded, handler is markerData, so the mapping goes into the
      // recording.
      handler.startPrefixMapping(prefix, uri);
    }
  }

  public void endPrefixMapping(String prefix) throws SAXException {

    if (skip > 0) return;
    if (storeImage > 0) {
      imageData.endPrefixMapping(prefix);
    }
    else if (storeLeader > 0) {
    }
    else {
      flushText();
      handler.endPrefixMapping(prefix);
    }
  }

  /**
   * Replays a recording once for each retriever counted for className, naming copy i with the
   * optional ghost prefix, then "[i]", then the class. Example: with 2 retrievers of "hdr" and
   * isGhost true, the names are "[ghost][0]hdr" and "[ghost][1]hdr".
   */
  private void proliferateMarker(String className, String qname, SAXStorage data, boolean isGhost) throws SAXException {
    /* modify every evaluated marker: inscribe its class-name by prefixing it with an integer, and also prepend with 
       [ghost] if necessary*/
    Integer mobj = (Integer) markerTable.get(className);
    if (mobj == null) return;   
    int mcount = mobj.intValue();
    // Replay goes to the current handler, which is markerData when this runs while another marker
    // is being recorded.
    data.setContentHandler(handler);
    String classNamePrefix = isGhost ? GHOST_MARKER_PREFIX : "";

    for (int i = 0; i < mcount; i++) {
      AttributesImpl attrs = new AttributesImpl();
      attrs.addAttribute("", "marker-class-name", "marker-class-name", "CDATA", new StringBuffer()
                    .append(classNamePrefix)
                    .append(generateId(i))
                    .append(className)
                    .toString());
      // Every copy reuses the qname passed in, with the local name fixed as "marker".
      handler.startElement("http://www.w3.org/1999/XSL/Format", "marker", qname, attrs);
      data.play();
      handler.endElement("http://www.w3.org/1999/XSL/Format", "marker", qname);
    }
  }
  
  public static void main(String[] args) {

    OutputStream out = System.out;
    FileInputStream in = null;
    // Needs a source path; the target path is optional and output goes to standard output without
    // it.
    if (args.length < 1) {
      System.err.println("call: java com.ixrivia.xep.pre.FOPreprocessor source_xml [target_xml]\n");
      System.exit(1);
    }
    try {
      init();
      if (args.length > 1) {
        out = new FileOutputStream(args[1]);
      }
      XMLReader reader = XMLReaderFactory.createXMLReader();
      // The preprocessor's output is serialized straight to the chosen stream.
      reader.setContentHandler(new FOPreprocessor(new Serializer(out), new DefaultErrorHandler()));
      in = new FileInputStream(args[0]);
      reader.parse(new InputSource(in));
    }
    catch (Exception e) {
      System.out.println(e.toString());
      e.printStackTrace();
    }
    finally {
      if (in != null) {
        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
      }
      // Standard output is left open; only a file stream opened here is closed.
      if (out != System.out) {
        try { out.close(); } catch (IOException e) { e.printStackTrace(); }
      }
    }
  }
}
