package com.ixrivia.xep.pre;

/**
 * An element handler that also takes the processing instructions of the document.
 */
public interface PIHandler {

    void processingInstruction(String target, String data) throws CompilerException;

}
