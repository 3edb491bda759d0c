package com.ixrivia.xep.pre.helpers;

import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.ElementHandler;
import com.ixrivia.xep.pre.PIHandler;

/**
 * Takes the parser's events and does nothing with them, so that a parse can be timed or checked
 * for errors alone.
 */
public class DummyElementHandler implements ElementHandler, PIHandler {

    public void startElement(short id, AttList al) { }

    public void endElement(short id) { }

    public void processingInstruction(String target, String data) { }
}
