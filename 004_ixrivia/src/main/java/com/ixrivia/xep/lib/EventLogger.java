/*
 * Turns logging calls into SAX events in the "log" namespace and feeds them to a content handler.
 * When no handler is set, a shared fallback prints a compact text form to standard error. States
 * become nested log:state elements whose names are kept on a stack, so each close must match the
 * latest open. Events, warnings and errors become elements that wrap the message as character
 * data. Warnings and errors whose text is among the last eight distinct reported messages are
 * dropped. A SAXException from the handler is printed and rethrown as InternalException.
 */
package com.ixrivia.xep.lib;

import com.ixrivia.util.Stack;
import com.ixrivia.util.TLS;
import com.ixrivia.util.TLSInstance;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class EventLogger extends TLSInstance implements Logger {
    /**
     * eventLoggerClass is still null when this runs, so the class is loaded by name and stored
     * before the TLS holder is built.
     */
    private final static TLS tls = new TLS( EventLogger.eventLoggerClass == null
                                          ? eventLoggerClass = classForName("com.ixrivia.xep.lib.EventLogger")
                                          : EventLogger.eventLoggerClass
                                          );
    public static final String uri = "http://www.ixrivia.com/XEP/log";
    private static final String pfx = "log";

    /**
     * Casts whatever the tls holder yields and rethrows the reflective exceptions its creation can
     * raise as unchecked ones.
     */
    public static synchronized EventLogger logger() {
        try {
            return (EventLogger)tls.instance();
        }
        catch (InstantiationException ie) {
            throw new RuntimeException("should not happen: " + ie.toString());
        }
        catch (IllegalAccessException iae) {
            throw new RuntimeException("should not happen: " + iae.toString());
        }
    }

    public static synchronized void release() {
        tls.release();
    }

    public void setContentHandler(ContentHandler handler) {
        // Passing null restores the standard-error fallback, so handler is never null afterwards.
        this.handler = handler != null ? handler : fallbackHandler;
    }

    public synchronized void openDocument() {
        try {
            handler.startDocument();
        }
        catch (SAXException se) {
            se.printStackTrace();
            throw new InternalException("problem in the logger");
        }
    }
    public synchronized void closeDocument() {
        try {
            handler.endDocument();
        }
        catch (SAXException se) {
            se.printStackTrace();
            throw new InternalException("problem in the logger");
        }
    }
    public synchronized void event(String cls, String msg) {
        try {
            // attrs is one object reused for every element, so it is cleared first; otherwise
            // attributes from the previous element would carry over. This sharing is also why the
            // emitting methods are synchronized.
            attrs.clear();
            addAttribute("class", "CDATA", cls);
            startElement("event", attrs);
            info(msg);
            endElement("event");
        }
        catch (SAXException se) {
            se.printStackTrace();
            throw new InternalException("problem in the logger");
        }
    }
    public synchronized void openState(String state) {
        try {
            attrs.clear();
            addAttribute("class", "CDATA", state);
            startElement("state", attrs);
            sst.push(state);
        }
        catch (SAXException se) {
            se.printStackTrace();
            throw new InternalException("problem in the logger");
        }
    }
    public synchronized void closeState(String state) {
        try {
            // The popped name must equal the argument. On a mismatch InternalException is thrown
            // before endElement, so no end tag is emitted.
            String curname = (String)sst.pop();
            if (!state.equals(curname)) {
                throw new InternalException("openState(\""+curname+"\")/closeState(\""+state+"\") do not match");
            }
            endElement("state");
        }
        catch (SAXException se) {
            se.printStackTrace();
            throw new InternalException("problem in the logger");
        }
    }
    public synchronized void info(String msg) {
        try {
            // ContentHandler.characters takes a char range, not a String, so the message is copied
            // into an array of its exact length.
            char[] ca = new char[msg.length()];
            msg.getChars(0,ca.length,ca,0);
            handler.characters(ca,0,ca.length);
        }
        catch (SAXException se) {
            se.printStackTrace();
            throw new InternalException("problem in the logger");
        }
    }

    private boolean isRepeat(String msg) {
        for (int i=0; i!=prevmsg.length; i++) {
            if (msg.equals(prevmsg[i])) {
                return true;
            }
        }
        System.arraycopy(prevmsg,0,prevmsg,1,prevmsg.length-1);
        prevmsg[0] = msg;
        return false;
    }

    public synchronized void warning(String msg) {
        if (!isRepeat(msg)) try {
            attrs.clear();
            startElement("warning", attrs);
            info(msg);
            endElement("warning");
        }
        catch (SAXException se) {
            se.printStackTrace();
            throw new InternalException("problem in the logger");
        }
    }
    public synchronized void error(String msg) {
        if (!isRepeat(msg)) try {
            attrs.clear();
            startElement("error", attrs);
            info(msg);
            endElement("error");
        }
        catch (SAXException se) {
            se.printStackTrace();
            throw new InternalException("problem in the logger");
        }
    }
    public synchronized void exception(String msg, Exception e) {
        // The stack trace always reaches standard error, even when error() then suppresses the
        // combined message as a repeat.
        e.printStackTrace();
        error(msg+": "+e.getMessage());
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class eventLoggerClass;

    private Stack sst = new Stack();
    private void addAttribute(String name, String tp, String value) {
        attrs.addAttribute("", name, name, tp, value);
    }
    private void startElement(String name, Attributes attrs) throws SAXException {
        // Every element carries the log namespace and the qualified name "log:" plus the local
        // name.
        handler.startElement(uri,name,pfx+":"+name,attrs);
    }
    private void endElement(String name) throws SAXException {
        handler.endElement(uri,name,pfx+":"+name);
    }

    private static ContentHandler fallbackHandler = new FallbackHandler();
    private ContentHandler handler = fallbackHandler;
    private AttributesImpl attrs = new AttributesImpl();

    // avoid repetitive error/warning report generation...
    private String[] prevmsg = new String[8];

    /**
     * Prints each element in text form. A state prints "(" plus its class and a space and closes
     * with ")". An event prints "[" plus its class, a space, its text and "]". Errors and warnings
     * start a new line with "{!" or "{?" and end with "}\n". So openState("page") followed by
     * warning("x") prints "(page \n{?x}\n". Elements from other namespaces are ignored, and
     * unknown log elements raise SAXException.
     */
    private static final class FallbackHandler extends DefaultHandler {
        public synchronized void startDocument() throws SAXException {
            System.err.println("(document");
        }
        public synchronized void endDocument() throws SAXException {
            System.err.println(")");
        }
        public synchronized void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (EventLogger.uri.equals(uri)) {
                if (localName.equals("state")) {
                    System.err.print("("+atts.getValue("class")+" ");
                }
                else if (localName.equals("event")) {
                    System.err.print("["+atts.getValue("class")+" ");
                }
                else if (localName.equals("error") || localName.equals("warning")) {
                    System.err.print("\n{"+(localName.equals("error") ? "!" : "?"));
                }
                else {
                    throw new SAXException("invalid element "+localName+" passed to log handler");
                }
            }
        }
        public synchronized void endElement(String uri, String localName, String qName) throws SAXException {
            if (EventLogger.uri.equals(uri)) {
                if (localName.equals("state")) {
                    System.err.print(")");
                }
                else if (localName.equals("event")) {
                    System.err.print("]");
                }
                else if (localName.equals("error") || localName.equals("warning")) {
                    System.err.print("}\n");
                }
                else {
                    throw new SAXException("invalid element "+localName+" passed to log handler");
                }
            }
        }
        public synchronized void characters(char[] ch, int start, int length) throws SAXException {
            System.err.print(new String(ch, start, length));
        }
        /**
         * These empty overrides discard whitespace and processing instructions.
         */
        public synchronized void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
        public synchronized void processingInstruction(String target, String data) throws SAXException {}
    }

}
