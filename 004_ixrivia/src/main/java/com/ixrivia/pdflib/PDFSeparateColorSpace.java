/*
 * Builds a Separation colour space for one spot colour. The constructor escapes the colorant into
 * a PDF name and picks the alternate device space from how many components the alternate colour
 * has. writeBody then prints the array with an inline type 2 function that maps the tint onto that
 * space. writeHead and writeTail are replaced so the object is written as a bare array rather than
 * a dictionary.
 */
package com.ixrivia.pdflib;

import java.nio.charset.StandardCharsets;


public class PDFSeparateColorSpace extends PDFObject {

    String name;

    String altcolorName;

    float[] altcolor;

    PDFSeparateColorSpace(IndirectObject id,
                          String colorantName, float [] altColor)
    {
        super(id);

        altcolor = altColor;

        // Builds a PDF name from the colorant. Tab, LF, CR and no-break space become #20. The
        // delimiters ( ) < > [ ] { } / % become # plus lowercase hex, so "/" gives #2f. The number
        // sign, other control characters and non-ASCII characters become their UTF-8 bytes as #xx.
        name = "";
        for ( int i = 0; i < colorantName.length(); i++){
            int ch = colorantName.codePointAt(i);
            if ( ch == 0x9 || ch == 0xA || ch == 0xD || ch == 0xA0 ) ch = 0x20;
            if ( ch == 0x20 ){
                name += "#20";
            }
            else if ( ch == 0x28 || ch == 0x29 || ch == 0x3C || ch == 0x3E ||
                      ch == 0x5B || ch == 0x5D || ch == 0x7B || ch == 0x7D ||
                      ch == 0x2F || ch == 0x25 ){
                name += "#";
                // toHexString yields two lowercase digits here because every listed delimiter lies
                // between 0x25 and 0x7D.
                name += Integer.toHexString(ch);
            }
            else if ( ch == 0x23 || ch < 0x20 || ch > 0x7E ){
                for ( byte b : new String(Character.toChars(ch)).getBytes(StandardCharsets.UTF_8) )
                    name += String.format("#%02x", b & 0xFF);
                // A code point above U+FFFF occupies two chars, so the index skips the second half
                // that codePointAt already read.
                i += Character.charCount(ch) - 1;
            }
            else name += (char) ch;
        }

        // A null alternate colour becomes gray with the single component 0.
        if (altColor == null) {
            altcolorName = "DeviceGray";
            altcolor = new float [] {0};
        }

        // Only lengths 3 and 4 select RGB or CMYK; every other length names DeviceGray.
        switch(altcolor.length) {
        case 1: altcolorName = "DeviceGray";
            break;
        case 3: altcolorName = "DeviceRGB";
            break;
        case 4: altcolorName = "DeviceCMYK";
            break;
        default:
            altcolorName = "DeviceGray";
            break;
        }
    }



    void writeBody(PDFOutputStream out) {
        out.println("[/Separation");
        out.println("/"+name);
        out.print("/"+altcolorName);
        out.begin_dict();
        writeAltColorTransformFunction(out, altcolor);
        out.end_dict();
        out.print("]");
    }

    void writeSubObjects(PDFOutputStream out) {
    }

    public void writeHead(PDFOutputStream out)
        throws PDFIOException {
        start_offset = out.size();
        out.println(obj_id + " obj");
    }

    void writeTail(PDFOutputStream out)
        throws PDFIOException {
        out.println("\nendobj");
    }

    private void writeAltColorTransformFunction(PDFOutputStream out,
                                                float[] altColorSpace) {

        int outdim = altColorSpace.length;

        // /N 1.0 makes the function linear, C0 + t*(C1 - C0) for tint t; Range repeats 0.0 1.0
        // once per component.
        out.print("/FunctionType 2 /N 1.0 /Domain[0 1] /Range[");
        for (int i = 0; i < outdim; i++) {
            out.print("0.0 1.0");
            if (i < outdim - 1)
                out.print(" ");
        }
        out.print("]");
        out.print(" /C0[");
        // C0 is the colour at tint 0, which is white: all 1.0 for one or three components, and all
        // 0.0 otherwise, which is white in CMYK. C1 at tint 1 is the given alternate colour.
        if (outdim == 1 || outdim == 3){
            for (int j = 0; j < outdim; j ++) {
                out.print("1.0");
                if (j < outdim - 1)
                    out.print(" ");
            }
        }
        else {
            for (int j = 0; j < outdim; j++) {
                out.print("0.0");
                if (j < outdim - 1)
                    out.print(" ");
            }
        }
        out.print("] ");

        out.print("/C1[");
        for (int j = 0; j < outdim; j++) {
            out.print(PDFOutputStream.pdf_float(altColorSpace[j]));
            if (j < outdim - 1)
                out.print(" ");
        }
        out.print("]");
    }
}
