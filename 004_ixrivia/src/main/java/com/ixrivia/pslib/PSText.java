/*
 * Writes one string as a PostScript text command. write first escapes the string into a PostScript
 * literal, then chooses the operator from renderMode and the two spacing fields. Fill mode uses
 * show, ashow, widthshow or awidthshow, and stroke and clip modes append glyph outlines with
 * charpath.
 */
package com.ixrivia.pslib;

import java.io.IOException;

public class PSText {
    /**
     * Render modes tested by write; any other value makes write print nothing.
     */
    public static final int TRM_FILL = 0;
    public static final int TRM_STROKE = 1;
    public static final int TRM_CLIP = 2;

    String value;
    float letterSpacing = 0;
    float wordSpacing = 0;
    int renderMode = 0;

    PSText(String value, float letterSpacing, float wordSpacing, int renderMode) {
        this.value = value;
        this.letterSpacing = letterSpacing;
        this.wordSpacing = wordSpacing;
        this.renderMode = renderMode;
    }

    public void write(PSOutputStream out) throws IOException {
        // An input char expands to at most 4 output chars, so four times the length always fits.
        char[] newchars = new char[value.length()*4];
        int j = 0;
        // escape control chars and non-ASCII chars as octal, quote \ ( )
        for (int i = 0; i != value.length(); ++i) {
            int c = value.charAt(i);
            // Control chars become "\0" plus two octal digits: tab (9) gives \011.
            if (c >= 0 && c < 32) {
                newchars[j++] = '\\';
                newchars[j++] = '0';
                newchars[j++] = (char) ('0'+((c>>3) & 7)); 
                newchars[j++] = (char) ('0'+(c & 7));
            } else if (c > 127) {
                newchars[j++] = '\\';
                // Chars above 127 become three octal digits: 233 gives \351.
                newchars[j++] = (char) ('0'+((c>>6) & 7)); 
                newchars[j++] = (char) ('0'+((c>>3) & 7)); 
                newchars[j++] = (char) ('0'+(c & 7));
            } else if (c == '\\' || c == '(' || c == ')') { 
                newchars[j++] = '\\';
                newchars[j++] = (char)c;
            } else {
                newchars[j++] = (char) c;
            }
        }
        String ready = new String(newchars, 0, j);
        switch (renderMode) {
        case TRM_FILL:
            if (letterSpacing == 0) {
                // only word spacing: use widthshow on spaces
                if (wordSpacing != 0 && ready.indexOf(' ') != -1) {
                    out.println(""
                                + wordSpacing + " 0 32"
                                + " (" + ready + ")"
                                + " widthshow");
                } else {
                    out.println("(" + ready + ") show");
                }
            } else {
                // if we need both, then use awidthshow
                if (wordSpacing != 0 && ready.indexOf(' ') != -1) {
                    out.println(""
                                + wordSpacing
                                + " 0 32 " + letterSpacing
                                + " 0 (" + ready + ")"
                                + " awidthshow");
                } else {
                    out.println(""
                                + letterSpacing
                                + " 0 (" + ready + ")"
                                + " ashow");
                }
            }
            break;
        case TRM_STROKE:
            // charpath with false appends outlines meant for stroking; TRM_CLIP passes true,
            // giving outlines meant for clipping.
            out.println(""
                        + "(" + ready + ") false charpath");
            break;
        case TRM_CLIP:
            out.println(""
                        + "(" + ready + ") true charpath");
            break;
        }
    }
}
