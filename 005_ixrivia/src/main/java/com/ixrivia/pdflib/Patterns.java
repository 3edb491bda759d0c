/*
 * Keeps pattern resources. Each paint server passed to addPattern gets a sequential name, P0, P1
 * and so on, plus an object id. write later turns each gradient into a shading pattern and each
 * Pattern into a tiling pattern, removing names as it goes. After write, getPDFPatternName returns
 * null for those servers, while their ids remain in patternsOID.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.vector.Gradient;
import com.ixrivia.graphics.vector.PaintServer;
import com.ixrivia.graphics.vector.Pattern;
import com.ixrivia.util.Hashtable;

/**
 * Set and write patterns.
 *
 */

public class Patterns
{
    /**
     * Starts at -1 so the first added pattern is named "P0".
     */
    private int patternsCount = -1;
    private Hashtable patterns = new Hashtable();
    private Hashtable patternsOID = new Hashtable();

    Patterns() {/*Hide constructor, it is not intended for public use.*/}

    String getPDFPatternName(PaintServer p)
    {
        return (String)patterns.get(p);
    }

    void addPattern(PaintServer p, IndirectObject oid)
    {
        patternsCount++;
        patterns.put(p, "P" + patternsCount);
        patternsOID.put(p, oid);
    }

    IndirectObject getPatternOID(PaintServer p)
    {
        return (IndirectObject)patternsOID.get(p);
    }                       

    void write(PDFOutputStream pw)
    {
        while (!patterns.isEmpty())
        {
            // Takes an arbitrary remaining key each pass and removes it after writing, so the loop
            // ends once every entry has been written.
            PaintServer ps = (PaintServer)patterns.keys().nextElement();
            PDFPattern p = null;
            try
            {
                if (ps instanceof Gradient)
                    p = new ShadingPattern(getPatternOID(ps), (Gradient)ps);
                else if (ps instanceof Pattern)
                    p = new TilingPattern(getPatternOID(ps), (Pattern)ps);
                p.write(pw);
            }
            catch(UnregisteredMIMETypeException umte){throw new PDFException(umte);}
            patterns.remove(ps);
        }
        synchronized(patterns)//garbage is already cleared, no side effect
        {            
            patterns.clear();
        }
    }

    boolean isEmpty()
    {
        return patterns.isEmpty();
    }

}
