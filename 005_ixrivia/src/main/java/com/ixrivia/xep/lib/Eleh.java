package com.ixrivia.xep.lib;

import com.ixrivia.util.ErrorHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser event handler for parsing events log fragments.
 *
 */
public class Eleh extends DefaultHandler {
	private ErrorHandler errorHandler = null;
	private final static String none = "";
	/**
	 * Local name of the last log element opened; empty outside any log element.
	 */
	String elem = none;

	Eleh(ErrorHandler eh) {
		errorHandler = eh;
	}

    /**
     * Receive notification of the beginning of an element.
     * Remembers the local name of an event log element.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public synchronized void startElement(String uri, String local, String name, Attributes atts) throws SAXException {
    	// Elements from other namespaces leave elem unchanged.
    	if ("http://www.ixrivia.com/XEP/log".equals(uri)) {
    		elem = local;
    	}
    }

    /**
     * Receive notification of the end of an element.
     * Forgets the current event log element.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public synchronized void endElement(String uri, String local, String name) throws SAXException {
    	if ("http://www.ixrivia.com/XEP/log".equals(uri)) {
			// Closing any log element resets to none, so text after a nested log element closes
			// goes to info.
			elem = none;
    	}
    }

    /**
     * Receive notification of character data inside an element.
     * Passes the text to the error handler as error, warning or info.
     * @param ch The characters.
     * @param start The start position in the character array.
     * @param length The number of characters to use from the
     *               character array.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public synchronized void characters (char ch[], int start, int length) throws SAXException {
    	// SAX may split one text node into several calls; each chunk is reported separately.
    	String text = new String(ch, start, length);
		// Anything outside error or warning, including whitespace between elements, is reported as
		// info.
		if (elem.equals("error")) {
			errorHandler.error(text);
		} else if (elem.equals("warning")) {
			errorHandler.warning(text);
		} else {
			errorHandler.info(text);
		}
    }
}
