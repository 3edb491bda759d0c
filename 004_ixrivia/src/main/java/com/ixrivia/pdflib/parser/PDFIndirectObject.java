/*
 * Holds the object number of an R reference and writes it out either as is or renumbered through
 * PDFInstance's tables.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.List;

import java.io.IOException;

public class PDFIndirectObject extends PDFElement {
    public String str;
    public PDFIndirectObject(String num) {
        str = num;
    }
    void write(PDFOutputStream stream, PDFInstance inst) throws IOException {
        // A number seen for the first time takes stream.lastObjectNumber, and the counter
        // advances. With the counter at 7, 12 0 R is written as 7 0 R, and later references to 12
        // reuse 7. The original number is also queued in pendingObjects.
        if(inst.renumber) {
            Integer n = (Integer)inst.converObjects.get(str);
            if(n == null) {
                n = new Integer(stream.lastObjectNumber++);
                inst.converObjects.put(str, n);
                inst.pendingObjects.append(str);
            }
            stream.write((n.toString()+" 0 R ").getBytes());
        } else stream.write((str+" 0 R ").getBytes());
    }
    public List getIndirectObjects() {
        List r = new List();
        r.append(new Integer(str));
        return r;
    }
    public String toString() {
        return "{" + str + " R}";
    }
    public String toStringR() {
        return str + " R";
    }
    public int intValue() {
        return new Integer(str).intValue();
    }
}
