package com.ixrivia.xep.pre;

/**
 * Receives the parsed formatting objects: the element's number in the element table and its list of
 * expanded attributes. Element 0 is the text pseudo-element.
 */
public interface ElementHandler {

    void startElement(short id, AttList al) throws CompilerException;

    void endElement(short id) throws CompilerException;

}
