/*
 * Collects output intents under keys 0, 1, 2 and so on, and writes each as its own object in the
 * hashtable's enumeration order. The counter starts at -1, so getOutputIntentsCount returns the
 * number added, and 0 when none were added.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

// this class provides functionality of using several outputIntents

public class OutputIntents {

    protected int outputIntentsCount = -1;
    protected Hashtable outputintents = new Hashtable();
    
    OutputIntents ()  {
    }

    void addOutputIntent (OutputIntent profile)  {
        outputIntentsCount++;
        outputintents.put (new Integer(outputIntentsCount), profile);
    }

    int getOutputIntentsCount ()
    {
        return outputIntentsCount + 1;
    }

	void write (PDFOutputStream out) {
        for (Enumeration outputintentslist= outputintents.elements(); outputintentslist.hasMoreElements(); ) {
            OutputIntent profile = (OutputIntent) outputintentslist.nextElement();
            profile.write(out);
    	}
    }
}
