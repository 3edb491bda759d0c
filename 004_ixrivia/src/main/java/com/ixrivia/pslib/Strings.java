package com.ixrivia.pslib;

/**
 * String helpers for PostScript output: DSC comment values and string literals for pdfmark
 * operands.
 */
public class Strings {

    /**
     * Trims the value and turns each run of whitespace into one space, so "  a \n\t b " gives
     * "a b".
     */
    static String normalize_space(String s) {
        StringBuffer sb = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                space = sb.length() > 0;
            } else {
                if (space)
                    sb.append(' ');
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    /**
     * Makes a PostScript string literal, parentheses included, holding at most maxsize bytes.
     * With unicode set the bytes are UTF-16BE after a byte order mark, as PDF text strings take
     * them; otherwise each char is one byte and chars above 255 become '?'. Backslash and
     * parentheses are escaped, and bytes outside printable ASCII are written as three octal
     * digits.
     */
    static String quote_string(String s, int maxsize, boolean unicode) {
        StringBuffer sb = new StringBuffer("(");
        int size = 0;
        if (unicode) {
            // The byte order mark counts toward maxsize; only whole chars are kept after it.
            if (maxsize < 2)
                return "()";
            quote_byte(sb, 0xFE);
            quote_byte(sb, 0xFF);
            size = 2;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (unicode) {
                if (size + 2 > maxsize)
                    break;
                quote_byte(sb, c >> 8);
                quote_byte(sb, c & 0xFF);
                size += 2;
            } else {
                if (size + 1 > maxsize)
                    break;
                quote_byte(sb, c > 255 ? '?' : c);
                size++;
            }
        }
        return sb.append(')').toString();
    }

    private static void quote_byte(StringBuffer sb, int b) {
        if (b == '\\' || b == '(' || b == ')') {
            sb.append('\\').append((char)b);
        } else if (b < 32 || b > 126) {
            sb.append('\\')
              .append((char)('0' + ((b >> 6) & 7)))
              .append((char)('0' + ((b >> 3) & 7)))
              .append((char)('0' + (b & 7)));
        } else {
            sb.append((char)b);
        }
    }
}
