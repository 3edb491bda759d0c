// Stand-in for the XSLT processor XT, which no package registry serves: only the members that
// com.ixrivia.sax.XPP and com.ixrivia.xep.ValidatorCore call. XSLProcessorImpl hands the work on
// to the JDK's javax.xml.transform.
package com.jclark.xsl.sax;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * An XSLT processor that reads its stylesheet and its documents with a SAX1 parser.
 */
public interface XSLProcessor {
    /** Sets the parser that reads the stylesheet and the documents. */
    void setParser(Parser parser);

    void loadStylesheet(InputSource stylesheet) throws SAXException, IOException;

    /** Sets a top-level parameter of the stylesheet. */
    void setParameter(String name, Object value);
}
