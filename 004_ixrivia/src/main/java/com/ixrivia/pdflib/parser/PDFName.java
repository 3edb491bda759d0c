/*
 * Writes a PDF name and escapes each byte that may not appear raw in a name as # plus two
 * uppercase hex digits.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFException;
import com.ixrivia.pdflib.PDFOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PDFName extends PDFSimple {
    public PDFName(String s) {
        super(s);
    }
    protected static final byte[] hd = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    public byte[] quote(byte q) {
        // q is a signed byte, so bytes 0x80 and up are negative and caught by q < 32. (q & 0xF0)
        // >> 4 still gives the high digit: a space becomes #20 and byte 0xE9 becomes #E9.
        if(q < 32 || q > 126 || q == 32 || q == '#' || q == '(' || 
           q == ')' || q == '<' || q == '>' || q == '[' || q == ']' || 
           q == '{' || q == '}' || q == '/' || q == '%') {
            byte[] ret = new byte[3];
            ret[0] = '#'; ret[1] = hd[(q & 0xF0) >> 4]; ret[2] = hd[q & 0x0F];
            return ret;
        }
        return new byte[] {q};
    }
    public byte[] quote(byte[] bytes) {
        if(bytes == null) return null;
        ByteArrayOutputStream ba = new ByteArrayOutputStream(bytes.length);
        try {
            for(int i = 0; i < bytes.length; i++) ba.write(quote(bytes[i]));
        } catch(IOException ioe) {
            throw new PDFException(ioe); //quote(byte[] bytes) must not throws exception.
        }
        return ba.toByteArray();
    }
    public void quote(PDFOutputStream stream) {
        // The whole value is quoted, so a leading '/' comes out as #2F.
        stream.print(quote(value.getBytes()));
    }
    void write(PDFOutputStream stream, PDFInstance inst) throws IOException {
        stream.write('/');
        // Drops the stored leading slash and writes a bare '/' in its place, so /A(B is written as
        // /A#28B.
        stream.write(quote(value.substring(1).getBytes()));
    }
}
