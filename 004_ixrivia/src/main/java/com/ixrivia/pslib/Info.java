package com.ixrivia.pslib;

import com.ixrivia.util.Hashtable;

import java.io.IOException;
import java.util.Enumeration;

public class Info extends Hashtable {

    /** Add info/name pair to Info structure */
    public void set(String key, String value) {
        // A null key or value is ignored silently, so no entry is created or changed.
        if (key == null || value == null)
            return;
        put(key,value);
    }

    /** Write document header information DSC comment. */
    public void writeHeaderComment(PSOutputStream out, String key)
        throws IOException {
        String value = (String) get(key);
        if (value == null)
            return;

        out.print("%%" + key + ": ");

        // normalize whitespace in the value
        value = Strings.normalize_space(value);

        // don't allow strings longer than 255 chars in the DSC comments,
        // including single % at the beginning
        int maxsize = 251 - key.length(); // 255 - (2+key.length()+1+1)
        if (value.length() > maxsize)
            value = value.substring(0, maxsize-3) + "...";
        out.println(value);
    }

    /** Write DOCINFO information into DSC
    using Adobe' PDFMark operator. */
    public void writePDFMarks(PSOutputStream out) throws IOException {
        /* Produce info like that
        [/Title (A very nice article)
        /Subject (How people interpret information)
        /Keywords (interpretation, communication, ethics)
        /DOCINFO pdfmark
        */
        Enumeration e = keys();
        // An empty table writes nothing, not even the opening bracket. Otherwise entries appear in
        // the table's enumeration order.
        if (!e.hasMoreElements())
            return;
        out.print("[");
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = (String) get(key);
            out.print("/" + key + " ");
            out.print_annotation(value, 255);
            out.println();
        }
        out.println("/DOCINFO pdfmark");
    }

}
