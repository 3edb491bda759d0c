/*
 * Holds the digits of a hex string as text and writes them back between '<' and '>'.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;

import java.io.IOException;

public class PDFHexString extends PDFString {
    public PDFHexString(String t) {
        super(t);
        // Pads an odd digit count with a trailing 0, so ABC becomes ABC0, and keeps strlen in
        // step.
        if((text.length() % 2) != 0) {
            text = text + "0"; strlen++;
        }
    }
    public void write(PDFOutputStream stream, PDFInstance inst) throws IOException {
        strlen = text.length();
        byte[] bytes = new byte[strlen];
        for(int i = 0; i < strlen; i++) bytes[i] = (byte)text.charAt(i);
        stream.write('<');
        stream.print(bytes);
        stream.write('>');
    }

}
