package com.ixrivia.svg;

import java.io.PrintStream;

/**
 * A lexical token of SVG data, filled by Lexer and PathLexer.
 * Types: 1 end of data, 2 '(', 3 ')', 4 '[', 5 ']', 6 '{', 7 '}', 8 ',', 9 '/', 10 ':', 11 ';',
 * 12 RGB color (numValue is 0xRRGGBB), 13 identifier, 14 quoted string, 15 number (stringValue
 * holds the unit suffix, or null).
 */
public class Token {

    public int type = 0;
    public String stringValue = null;
    public double numValue = 0;

    public void reset() {
        type = 0;
        stringValue = null;
        numValue = 0;
    }

    public void dump(PrintStream out) {
        switch(type) {
          case 1:  out.println("[end]"); break;
          case 12: out.println("[color] #" + Integer.toHexString(0x1000000 + (int)numValue).substring(1)); break;
          case 13: out.println("[identifier] " + stringValue); break;
          case 14: out.println("[string] \"" + stringValue + "\""); break;
          case 15: out.println("[number] " + numValue + (stringValue == null ? "" : " " + stringValue)); break;
          default: out.println("[separator] " + "()[]{},/:;".charAt(type - 2));
        }
    }
}
