package com.ixrivia.sax;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A SAX2.0 ContentHandler which remembers all
 * SAX events in a queue, then passes them to another
 * SAX2.0 ContentHandler.
 *
 * This way, we can buffer the result of parsing while
 * no other action is being done, and then "play"
 * all the events at once.
 * 
 */
public class SAXStorage extends XMLPlayer implements ContentHandler {


    /**
     * The queue of remembered SAX events
     */
    private List queue = new List();


    /**
     * Cache for remembered URI
     */
    private StringStorage cacheURI = new StringStorage();


    /**
     * Cache for remembered localNames
     */
    private StringStorage cacheLocalName = new StringStorage();


    /**
     * Cache for remembered qNames
     */
    private StringStorage cacheQName = new StringStorage();


    /**
     * Cache for remembered namespace prefixes
     */
    private StringStorage cachePrefix = new StringStorage();


    /**
     * Cache for remembered attribute names
     */
    private StringStorage cacheAttrLocalName = new StringStorage();


    /**
     * Cache for remembered attribute qNames
     */
    private StringStorage cacheAttrQName = new StringStorage();


    /**
     * Cache for remembered attribute types
     */
    private StringStorage cacheAttrType = new StringStorage();


    /**
     * Cache for remembered attribute values
     */
    private StringStorage cacheAttrValue = new StringStorage();


    /**
     * Cache for processing instruction targets
     */
    private StringStorage cachePITarget = new StringStorage();


    /**
     * Cache for processing instruction data
     */
    private StringStorage cachePIData = new StringStorage();


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void startDocument() throws SAXException {
        queue.append(new StartDocumentRecord());
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void endDocument() throws SAXException {
        queue.append(new EndDocumentRecord());
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Events are queued in arrival order, and play replays them in that same order.
        queue.append(new StartElementRecord(uri, localName, qName, atts));
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        queue.append(new EndElementRecord(uri, localName, qName));
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void processingInstruction(String target, String data) throws SAXException {
        queue.append(new ProcessingInstructionRecord(target, data));
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        queue.append(new CharactersRecord(ch, start, length));
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        queue.append(new IgnorableWhitespaceRecord(ch, start, length));
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        queue.append(new StartPrefixMappingRecord(prefix, uri));
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void endPrefixMapping(String prefix) throws SAXException {
        queue.append(new EndPrefixMappingRecord(prefix));
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void setDocumentLocator(Locator locator) {
    }


    /**
     * @see org.xml.sax.ContentHandler
     */
    public void skippedEntity(String name) {
    }


    /**
     * Play previously buffered sequence of SAX events
     */
    public void play() throws SAXException {
        // Each record plays to the handler that is current at play time, not at record time. The
        // queue is not emptied, so play can be run again.
        for (Enumeration e = queue.elements(); e.hasMoreElements();)
            ((SAXRecord)e.nextElement()).play();
    }


    /**
     * Clear the internal queue
     */
    public void clear() {
        // After this, no events remain and the string caches start empty. Strings already handed
        // out to records stay valid.
        queue.clear();
        cacheURI.clear();
        cacheLocalName.clear();
        cacheQName.clear();
        cachePrefix.clear();
        cacheAttrLocalName.clear();
        cacheAttrQName.clear();
        cacheAttrType.clear();
        cacheAttrValue.clear();
        cachePITarget.clear();
        cachePIData.clear();
    }


    /**
     * Clear the internal queue
     */
    public void finalize() throws Throwable {
        super.finalize();
        clear();
    }


    /**
     *  A previously recorded SAX event
     */
    interface SAXRecord {


        /**
         * Produce an event on the content handler
         */
        void play() throws SAXException;


    }


    /**
     * Remember an event "startDocument"
     */
    class StartDocumentRecord implements SAXRecord {


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.startDocument();
        }


    }


    /**
     * Remember an event "endDocument"
     */
    class EndDocumentRecord implements SAXRecord {


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.endDocument();
        }


    }


    /**
     * Remember an event "startElement"
     */
    class StartElementRecord implements SAXRecord {


        /**
         * Element namespace URI
         */
        private String uri;


        /**
         * Element local name
         */
        private String localName;


        /**
         * Element qualified or full name
         */
        private String qName;


        /**
         * Element attributes
         */
        private AttributesImpl atts;


        /**
         * Prepare an "startElement" event, with a copy of attributes
         */
        StartElementRecord(String uri, String localName, String qName, Attributes atts) {
            // Names go through the caches, so equal strings from many events share one instance.
            this.uri = cacheURI.store(uri);
            this.localName = cacheLocalName.store(localName);
            this.qName = cacheQName.store(qName);
            // The attributes are copied now because SAX allows the parser to reuse its Attributes
            // object once the call returns.
            if (atts != null) {
                this.atts = new AttributesImpl();
                for (int i = 0; i < atts.getLength(); i++) {
                    String q = atts.getQName(i);
                    // Attributes whose qName starts with "xmlns:" are dropped, so prefixed
                    // declarations come back on replay only as prefix-mapping events. A plain
                    // "xmlns" attribute, or one with a null qName, is kept.
                    if (q == null || !q.startsWith("xmlns:"))
                        this.atts.addAttribute(cacheURI.store(atts.getURI(i)),
                                               cacheAttrLocalName.store(atts.getLocalName(i)),
                                               cacheAttrQName.store(q),
                                               cacheAttrType.store(atts.getType(i)),
                                               cacheAttrValue.store(atts.getValue(i)));
                }
            } else {
                // Null attributes are replayed as null.
                this.atts = null;
            }
        }


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.startElement(uri, localName, qName, atts);
        }


    }


    /**
     * Remember an event "endElement"
     */
    class EndElementRecord implements SAXRecord {


        /**
         * Element namespace URI
         */
        private String uri;


        /**
         * Element local name
         */
        private String localName;


        /**
         * Element qualified or full name
         */
        private String qName;


        /**
         * Prepare an "endElement" event
         */
        EndElementRecord(String uri, String localName, String qName) {
            this.uri = cacheURI.store(uri);
            this.localName = cacheLocalName.store(localName);
            this.qName = cacheQName.store(qName);
        }


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.endElement(uri, localName, qName);
        }


    }


    /**
     * Remember a processing instruction
     */
    class ProcessingInstructionRecord implements SAXRecord {


        /**
         * Instr target
         */
        private String target;


        /**
         * Instr data
         */
        private String data;


        /**
         * Prepare a processing instruction event
         */
        ProcessingInstructionRecord(String target, String data) {
            this.target = cachePITarget.store(target);
            this.data = cachePIData.store(data);
        }


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.processingInstruction(target, data);
        }


    }


    /**
     * Remember an event "characters"
     */
    class CharactersRecord implements SAXRecord {


        /**
         * The text contents
         */
        private char[] text;


        /**
         * Prepare characters event from substring
         */
        CharactersRecord(char[] ch, int start, int length) {
            // The characters are copied because SAX allows the parser to reuse its buffer. For
            // example, start 5 and length 3 copy ch[5..7] into a 3-char array, which is replayed
            // as (text, 0, 3). A zero length still queues an event, with an empty array.
            text = new char[length];
            for (int i = 0; i < length; i++) text[i] = ch[start + i];
        }


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.characters(text, 0, text.length);
        }


    }


    /**
     * Remember an event "ignorableWhitespace"
     */
    class IgnorableWhitespaceRecord implements SAXRecord {


        /**
         * The text contents
         */
        private char[] whitespace;


        /**
         * Prepare whitespace as substring
         */
        IgnorableWhitespaceRecord(char[] ch, int start, int length) {
            // This is copied for the same reason as characters.
            whitespace = new char[length];
            for (int i = 0; i < length; i++) whitespace[i] = ch[start + i];
        }


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.ignorableWhitespace(whitespace, 0, whitespace.length);
        }


    }


    /**
     * Remember an event "startPrefixMapping"
     */
    class StartPrefixMappingRecord implements SAXRecord {


        /**
         * The URI to which the prefix is assigned
         */
        private String uri;


        /**
         * The prefix being assigned
         */
        private String prefix;


        /**
         * Prepare prefix mapping event
         */
        StartPrefixMappingRecord(String prefix, String uri) {
            // Prefixes have their own cache. URIs share cacheURI with element and attribute URIs.
            this.prefix = cachePrefix.store(prefix);
            this.uri = cacheURI.store(uri);
        }


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.startPrefixMapping(prefix, uri);
        }
    }


    /**
     * Remember an event "endPrefixMapping"
     */
    class EndPrefixMappingRecord implements SAXRecord {


        /**
         * The prefix being unassigned
         */
        private String prefix;


        /**
         * Prepare prefix unmapping event
         */
        EndPrefixMappingRecord(String prefix) {
            this.prefix = cachePrefix.store(prefix);
        }


        /**
         * Produce an event on the content handler
         */
        public void play() throws SAXException {
            handler.endPrefixMapping(prefix);
        }


    }


    /**
     * A simple storage for strings.
     * Used to exclude duplicates of URIs and names
     */
    private static class StringStorage extends Hashtable {


        /**
         * Remember a string. Returns the string itself or
         * the identical previously stored duplicate string
         */
        public String store(String s) {
            // Null passes through unchanged and is never stored. Otherwise the first equal
            // instance stored is returned: storing "a" and then a second "a" object returns the
            // first one.
            if (s == null) return s;
            String res = (String)get(s);
            if (res != null) return res;
            put(s, s);
            return s;
        }


    }


}
