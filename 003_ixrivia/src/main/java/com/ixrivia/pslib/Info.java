package com.ixrivia.pslib;

import com.ixrivia.util.Hashtable;

import java.io.IOException;
import java.util.Enumeration;

/**
 *  An info object contains document information entries -- pairs of keyword and ASCII value.
 *  The keywords must be legal DSC keywords. This class inherits Hashtable
 *  for easy handling of keywords and values.
 */
public class Info extends Hashtable{
    /** 
    *   The only difference with put() is that it ignores null key, value, or both.
    */
    public void set(String key, String value) {
        // A null key or value is skipped silently, so the table never maps a key to null.
        if (key == null || value == null) {
        }
        else
            put(key, value);
    }
    /**
    *   A DSC comment line is terminated with a newline, so we must normalize 
    *   the value variable and get rid of any line breaks.<p>
    *   DSC specs suggest that the comment line be no longer than 255 bytes.
    *   That includes "%%", the keyword, ": " and the value. If the value is
    *   too long we do truncate and keep 3 dots as an abbreviation marker.
    */
    public void writeHeaderComment(PSOutputStream stream, String keyword) throws IOException {
        String value = (String) get(keyword);
        if (value == null)
            return;
        stream.print("%%" + keyword + ": ");
        // The value goes on one DSC comment line, so line breaks must not reach the output.
        value = Strings.normalize_space(value);
        // 255 bytes minus "%%" and ": " leaves 251 for keyword plus value. For "Title", 246 are
        // allowed, and a longer value is cut to 243 characters plus "...".
        int allowedwps = 251 - keyword.length();
        if (value.length() > allowedwps) {
            value = value.substring(0, allowedwps - 3) + "...";
        }
        stream.println(value);
    }
    /**
    *   The document might have some /DOCINFO pdfmark definitions, and we are
    *   going to write appropriate PS code when the document setup is generated.
    *   PS language ignores these commands when it does not understand them, so
    *   it is a risk-free solution.
    */
    public void writePDFMarks(PSOutputStream stream) throws IOException {
        Enumeration keys = keys();
        // Nothing to write if no keys
        if (!keys.hasMoreElements())
            return;
        // This bracket stays open across all entries and is closed by the "/DOCINFO pdfmark" line.
        stream.print("[");
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) get(key);
            stream.print("/" + key + " ");
            stream.print_annotation(value, 0xff);
            stream.println();
        }
        stream.println("/DOCINFO pdfmark");
    }
}
