/*
 * Static helpers for writing AFP data into a ByteBuffer: integers high byte first, hex strings as
 * raw bytes and text as EBCDIC, plus padding of names to fixed widths and parsing of length
 * strings into thousandths of a point. The int2Bytes and long2Bytes helpers yield little-endian
 * arrays, and each write method reads them back to front to put big-endian bytes at the buffer's
 * current position, except writeShortAbsolute, which writes at a given index.
 */
package com.ixrivia.afplib;

import com.ixrivia.util.Base64OutputStream;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * General-purpose utilities.
 */

public final class Util {

    private Util() {}

    /**
     * Fills the bytes lowest first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     */
    private static final byte[] int2Bytes(int number) {
        byte bytes[] = new byte[4];
        short index = 0;
        bytes[index++] = (byte) (number);
        number = number >>> 8;
        bytes[index++] = (byte) (number);
        number = number >>> 8;
        bytes[index++] = (byte) (number);
        number = number >>> 8;
        bytes[index++] = (byte) (number);
        return bytes;
    }

    private static final byte[] long2Bytes(long number) {
        byte bytes[] = new byte[8];
        short index = 0;
        for(index=0 ; index<8 ; index++) {
            bytes[index] = (byte) (number & 0xFF);
            number = number >>> 8;
        }
        return bytes;
    }

    /**
     * Every two characters make one byte via hex2Byte, so "0AFF" gives {0x0A, 0xFF}; an odd-length
     * string makes charAt(i+1) throw.
     */
    private static final byte[] string2Byte(String s) {
        byte bytes[] = new byte[s.length()/2];
        int b=0;
        for(int i=0 ; i<s.length() ; i=i+2) {
            bytes[b++] = hex2Byte(s.charAt(i),s.charAt(i+1));
        }
        return bytes;
    }

    public static final void writeHex(ByteBuffer out, String s) {
        out.put(string2Byte(s));
    }

    public static final void writeEBC(ByteBuffer out, String s) {
        try {
            // Cp037 is an EBCDIC code page; if the runtime lacks it, the checked exception is
            // wrapped in AFPException.
            out.put(s.getBytes("Cp037"));
        }
        catch (UnsupportedEncodingException e) {
            throw new AFPException(e);
        }
    }

    public static final void writeByte(ByteBuffer out, int i) {
        // Write the last byte, unsigned
        out.put((byte) (i & 0xFF));
    }

    public static final void writeShort(ByteBuffer out, int i) {
        byte[] bytes = int2Bytes(i);
        // Puts bits 8-15 and then bits 0-7, so 0x1234 is written as 0x12, 0x34 and any higher bits
        // are dropped.
        out.put(bytes[1]);
        out.put(bytes[0]);
    }

    public static final void writeShortAbsolute(ByteBuffer out, int index, int i) {
        byte[] bytes = int2Bytes(i);
        // Absolute puts leave the buffer position unchanged, so the short overwrites two bytes at
        // index without moving the write point.
        out.put(index, bytes[1]);
        out.put(index+1, bytes[0]);
    }

    public static final void write3Bytes(ByteBuffer out, int i) {
        byte[] bytes = int2Bytes(i);
        out.put(bytes[2]);
        out.put(bytes[1]);
        out.put(bytes[0]);
    }

    public static final void writeNBytes(ByteBuffer out, long l, int n) {
        byte[] bytes = long2Bytes(l);
        if (n>8) n = 8; // only 8 bytes
        // Reads from bytes[n-1] down to bytes[0], writing the low n bytes high first: 0x0102 with
        // n = 3 gives 00 01 02, and n of 0 or less writes nothing.
        for(short i=0 ; i<n ; i++) {
            out.put(bytes[n - 1 - i]);
        }
    }

    /** Converts two hex digits into a byte; other characters count as 0. */

    public static final byte hex2Byte(char c1, char c2) {
        int result = 0;
        if (c1 >= '0' && c1 <= '9') {
            result += c1 - '0';
        } else if (c1 >= 'a' && c1 <= 'f') {
            result += 10 + c1 - 'a';
        } else if (c1 >= 'A' && c1 <= 'F') {
            result += 10 + c1 - 'A';
        }
        // The first digit becomes the high nibble: ('F', 'f') gives 0xFF, returned as byte -1.
        result = result << 4;
        if (c2 >= '0' && c2 <= '9') {
            result += c2 - '0';
        } else if (c2 >= 'a' && c2 <= 'f') {
            result += 10 + c2 - 'a';
        } else if (c2 >= 'A' && c2 <= 'F') {
            result += 10 + c2 - 'A';
        }
        int byte1 = result & 0xFF;
        return (byte) byte1;
    }

    public static final String name8(String key) {
        return nameN(key, 8, true);
    }

    /**
     * Trims first, then pads with spaces up to len; a longer key is cut to its first len
     * characters only when left is true and is otherwise returned whole. Example: name8("AB")
     * gives "AB" followed by six spaces.
     */
    public static final String nameN(String key, int len, boolean left) {
        key = key.trim();
        if (key.length() < len) {
            key = key.concat(repeatString(" ", len-key.length()));
        } else if (left) {
            key = key.substring(0, len);
        }
        return key;
    }

    public static String repeatString(String s, int count) {

        StringBuffer sb = new StringBuffer(s.length()*count);
        for(int i=0 ; i<count ; i++) sb.append(s);
        return sb.toString();

    }

    /**
     * Builds an 8-character name from the key, cut to at most 8 characters, followed by the last
     * digits of the zero-padded count. Example: key "IMG" and count "42" give "00000042", then
     * "IMG" + "00042" = "IMG00042"; an 8-character key leaves no room for the count.
     */
    public static final String name08(String key, String count) {
        if (key.length() > 8) key = key.substring(0,8);
        count = "00000000" + count.trim();
        count = count.substring(count.length()-8, count.length());
        return key + count.substring(key.length());
    }

    public static final int parseLength(String value) {
        // A null value counts as 0; non-numeric text makes parseInt throw NumberFormatException.
        if (value != null) return Integer.parseInt(value.trim());
        return 0;
    }

    /**
     * Parses a length with units into thousandths of a point.
     */

    public static final int parseLengthSpecifier(String value) throws NumberFormatException {
        double multiplier = 1; // assume points for raw lengths
        boolean isMeasuredLength = false;
        if (value.endsWith("pt")) {
            value = value.substring(0, value.length()-2);
            isMeasuredLength = true;
        }
        else if (value.endsWith("in")) {
            multiplier = 72;
            value = value.substring(0, value.length()-2);
            isMeasuredLength = true;
        }
        else if (value.endsWith("px")) {
            multiplier = 72/120.0;
            value = value.substring(0, value.length()-2);
            isMeasuredLength = true;
        }
        else if (value.endsWith("pc")) {
            multiplier = 12;
            value = value.substring(0, value.length()-2);
            isMeasuredLength = true;
        }
        else if (value.endsWith("cm")) {
            multiplier = 28.346456692913385;
            value = value.substring(0, value.length()-2);
            isMeasuredLength = true;
        }
        else if (value.endsWith("mm")) {
            multiplier = 2.834645669291339;
            value = value.substring(0, value.length()-2);
            isMeasuredLength = true;
        }
        // Suffixes are matched case-sensitively, and a value with none of these units throws.
        // Example: "1in" gives 1 * 72 * 1000 = 72000, and "10px" gives 10 * 0.6 * 1000 = 6000.
        if (isMeasuredLength) {
            double number = Double.valueOf(value.trim()).doubleValue();
            return (int) Math.round(number * multiplier * 1000);
        }
        else {
            throw new NumberFormatException("Unknown measurement units in '" + value + "'");
        }
    }

    public static String parseString(String arg) {
        // Null becomes the empty string, so callers get a trimmed lower-case string in every case.
        if (arg == null) arg = "";
        return arg.trim().toLowerCase();
    }

    public static short unsignedByteToUnsignedShort(byte b) {
        if (b >= 0) {
            return (short) b;
        }
        else {
            // Adds 256 to negative bytes, so byte -1 becomes 255 and -128 becomes 128.
            return (short) (256 + (short) b);
        }
    }

    static
    public class Base64 {

        public static final String base64encode(String sc) throws IOException {
            // getBytes() without an argument encodes with the platform default charset.
            return base64encode(sc.getBytes());
        }

        public static final String base64encode(byte[] bytes) throws IOException {
            StringWriter sw = new StringWriter();
            Base64OutputStream base64stream = new Base64OutputStream(sw);
            base64stream.write(bytes);
            base64stream.close();
            return sw.toString();
        }
    }
}
