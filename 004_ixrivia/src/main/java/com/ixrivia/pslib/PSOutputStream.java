package com.ixrivia.pslib;

import com.ixrivia.util.URLUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Buffered output stream with PostScript writing helpers and a back
// reference to the owning PSDocument.
public class PSOutputStream extends BufferedOutputStream {
    PSDocument doc;

    PSOutputStream(PSDocument doc, OutputStream out) throws IOException {
        super(out);
        this.doc = doc;
    }

    public void print(char c) throws IOException {
        // Char cause trouble since it is unicode!
        write((byte)(c & 255));
    }

    public void print(int c) throws IOException {
        write((byte)(c & 255));
    }

    public void print(String s) throws IOException {
        final int len = s.length();
        for (int i = 0; i < len; ++i) {
            print(s.charAt(i));
        }
    }

    public void println() throws IOException {
        print('\n');
    }

    public void println(String s) throws IOException {
        print(s);
        println();
    }

    public void writeHexByte(int b) throws IOException {
        print(hexByte(b));
    }

    /**
     * Always returns two lowercase digits from the low 8 bits; 0xAB gives "ab".
     */
    public String hexByte(int b) {
        return ""
            + Integer.toHexString((b>>4) & 0x0F)
            + Integer.toHexString((b) & 0x0F);
    }

    public void writeHexArray(byte[] arr) throws IOException {
        if (arr==null) return;
        for (int i = 0; i < arr.length; i++) {
            // The mask drops the sign extension of negative bytes, so byte -1 gives "ff".
            print(Integer.toHexString((arr[i]>>4) & 0x0F));
            print(Integer.toHexString(arr[i] & 0x0F));
            // A newline follows every 32 bytes, which is 64 hex digits per line.
            if (((i+1) % 32) == 0)
                print('\n');
        }
    }

    public void print_annotation(String s, int maxsize) throws IOException {
        print(Strings.quote_string(s, maxsize, doc.UNICODE_ANNOTATIONS));
    }

    /**
     * A file: URL with a non-empty path becomes a GoToR action. Everything else, including "file:"
     * with an empty path, becomes a URI action. The file name, destination and URI are written one
     * byte a char, as the PDF side writes them, whether annotations are Unicode or not.
     */
    void createAction(String url, boolean newWindow) throws IOException {
        print("/Action ");
        url = url.trim();

        if (url.toLowerCase().startsWith("file:")) {
            String filename = url.substring(5);
            if (filename.startsWith("//"))
                filename = filename.substring(2);

            String fragment = null;
            // The split is at the last '#', so any earlier '#' stays part of the filename.
            int hashmark = filename.lastIndexOf('#');
            if (hashmark != -1) {
                fragment = filename.substring(hashmark+1).trim();
                filename = filename.substring(0, hashmark).trim();
            }

            if (filename.length() != 0) {
                println("<</Subtype /GoToR "
                    + "/NewWindow " + (newWindow ? "true" : "false"));

                if (fragment != null && fragment.length() != 0) {
                    print("/Dest ");
                    print(Strings.quote_string(URLUtil.urlDecode(fragment), 65535, false));
                    println();
                } else {
                    // Without a fragment, the link targets page 0 with /Fit.
                    println("/Dest [0 /Fit]");
                }
                print("/File ");
                print(Strings.quote_string(URLUtil.urlDecode(filename), 65535, false));
                println(">>");
                return;
            }
        }

        println("<</Subtype /URI /URI ");
        // The URI is written trimmed but not URL-decoded, unlike the file name and fragment above.
        print(Strings.quote_string(url, 65535, false));
        println(">>");
    }
}
