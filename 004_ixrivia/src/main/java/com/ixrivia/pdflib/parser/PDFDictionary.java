/*
 * Holds a PDF dictionary as a table from key text to PDFElement. It writes itself back out,
 * gathers the indirect references in its values, reports its /Type and renders a debug string.
 * Keys keep the leading slash the Lexer gives names.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.io.IOException;
import java.util.Enumeration;

public class PDFDictionary extends PDFElement {
    /**
     * Keys are Strings such as /Type; entries come out in the order the table enumerates them.
     */
    public Hashtable dict;
    {
        dict = new Hashtable();
    }
    public void writeDict(PDFOutputStream stream, PDFInstance inst) throws IOException {
        Enumeration keys = dict.keys();
        stream.write('<'); stream.write('<');
        while(keys.hasMoreElements()) {
            String s = (String)keys.nextElement();
            PDFElement e = (PDFElement)dict.get(s);
            // The key already starts with '/' and is written as raw bytes, without PDFName
            // quoting. Each entry ends on its own line.
            stream.write(s.getBytes());
            stream.write(' ');
            e.write(stream, inst);
            stream.write('\n');
        }
        stream.write('>'); stream.write('>');
    }
    public void write(PDFOutputStream stream, PDFInstance inst) throws IOException {
        writeDict(stream, inst);
    }
    public List getIndirectObjects() {
        Enumeration keys = dict.keys();
        List r = new List(), n;
        while(keys.hasMoreElements()) {
            n = ((PDFElement)dict.get((String)keys.nextElement())).getIndirectObjects();
            if(n != null) r.append(n);
        }
        return r;
    }
    public String getType() {
        // Gives the text of the /Type value, e.g. /Page, or an empty string when the key is
        // absent.
        if(dict.containsKey("/Type")) return ((PDFElement)dict.get("/Type")).toString();
        else return "";
    }
    public String toString() {
        String s = "<<";
        Enumeration keys = dict.keys();
        while(keys.hasMoreElements()) {
            String k = (String)keys.nextElement();
            PDFElement e = (PDFElement)dict.get(k);
            s += k + "='";
            s += e + "' ";
        }
        s += ">>";
        return s;
    }
}
