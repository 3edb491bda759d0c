package com.ixrivia.sax;

import java.io.StringReader;

/**
 * An input source with a fake XML document
 */
public class NullSource extends org.xml.sax.InputSource {


    /**
     * Initialize the source with a system id
     */
    public NullSource(String systemId) {
        // Every instance parses as one empty root element named void, whatever its system id.
        super(new StringReader("<void/>"));
        setSystemId(systemId);
    }


    /**
     * Initialize the source with dummy system id
     */
    public NullSource() {
        this("file:null");
    }


}
