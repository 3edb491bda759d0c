/*
 * Offers a static hook that receives a SAX content handler and a session.
 */
package com.ixrivia.xep.gen.backends;

import com.ixrivia.xep.lib.Session;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class Stamp {

    /**
     * Emits no SAX events and leaves the handler and session untouched.
     */
    public static void put(ContentHandler h, Session context) throws SAXException {
    }
}
