/*
 * Builds one generic hint table entry for a group of objects, such as outlines or named
 * destinations. It records how many objects the group has, the smallest renumbered object id among
 * them and their summed byte length. getBytes packs these with firstLocation into four 4-byte
 * fields.
 */
package com.ixrivia.pdflib;

import com.ixrivia.pdflib.parser.PDFInstance;
import com.ixrivia.util.Hashtable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class GenericHintRecord extends AbstractHintRecord {
    public int firstID;
    public long firstLocation;
    public int numobjs;
    public long lengthGroup;

    public GenericHintRecord(Hashtable objectslist, Hashtable lengths, PDFInstance source) {
        numobjs = objectslist.size();
        // Starting at MAX_VALUE lets the first renumbered id replace it. An empty list leaves
        // firstID at MAX_VALUE, numobjs at 0 and lengthGroup at 0.
        firstID = Integer.MAX_VALUE;
        lengthGroup = 0;
        Enumeration en = objectslist.keys();
        while (en.hasMoreElements()) {
            Integer i = (Integer) en.nextElement();
            if (firstID > source.newID(i).intValue()) {
                firstID = source.newID(i).intValue();
            }
            // Every key of objectslist needs a Long entry in lengths; a missing one fails on the
            // cast result.
            lengthGroup += ((Long) lengths.get(i)).longValue();
        }
    }

    /**
     * Writes 16 bytes in a fixed order. The constructor never sets firstLocation, so it is written
     * as 0 unless assigned before this call.
     */
    byte[] getBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(int2FourBytes(firstID));
        out.write(long2FourBytes(firstLocation));
        out.write(int2FourBytes(numobjs));
        out.write(long2FourBytes(lengthGroup));
        return out.toByteArray();
    }
}
