/*
 * Static helpers for building AFP byte streams and parsing layout values. The write methods append
 * to a caller's ByteBuffer at its current position, except writeShortAbsolute, which patches a
 * given index. Multi-byte numbers go out most significant byte first: int2Bytes or long2Bytes
 * splits the value and the caller writes the pieces in reverse. The parse methods turn attribute
 * strings into integers, millipoints or lowercase text, and the nested Base64 class wraps
 * Base64OutputStream to produce Base64 text.
 */
package com.ixrivia.afplib;

import com.ixrivia.util.Base64OutputStream;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class Util {

    private Util() {
    }

    /**
     * Splits v least significant byte first, so b[0] holds bits 0-7 and b[3] holds bits 24-31;
     * callers index backwards to get big-endian output.
     */
    private final static byte[] int2Bytes(int v) {
        byte[] b = new byte[4];

        b[0] = (byte) (v);
        v >>>= 8;

        b[1] = (byte) (v);
        v >>>= 8;

        b[2] = (byte) (v);
        v >>>= 8;

        b[3] = (byte) (v);

        return b;
    }

    private final static byte[] long2Bytes(long v) {
        byte[] b = new byte[8];

        for (short i = 0; i < 8; i++) {
            b[i] = (byte) (v & 0xFF);
            v >>>= 8;
        }

        return b;
    }

    /**
     * Expects an even number of hex digits, and each pair becomes one byte: "0A7F" gives 0x0A,
     * 0x7F. An odd length makes the last pair read past the end and throw
     * StringIndexOutOfBoundsException.
     */
    private final static byte[] string2Byte(String _hexData) {
        byte[] result = new byte[_hexData.length() / 2];
        int i = 0;

        for (int j = 0; j < _hexData.length(); j = j + 2) {
            result[i] = hex2Byte(_hexData.charAt(j), _hexData
                    .charAt(j + 1));
            i++;
        }

        return result;
    }

    public final static void writeHex(ByteBuffer b, String s) {
        b.put(string2Byte(s));
    }

    public final static void writeEBC(ByteBuffer b, String s) {
        try {
            // Cp037 is an EBCDIC code page; if the JVM lacks it, the UnsupportedEncodingException
            // is rethrown as AFPException.
            b.put(s.getBytes("Cp037"));
        } catch (UnsupportedEncodingException e) {
            throw new AFPException(e);
        }
    }

    public final static void writeByte(ByteBuffer b, int v) {
        b.put((byte) (v & 0xFF));
    }

    public final static void writeShort(ByteBuffer b, int v) {
        byte[] p = int2Bytes(v);

        // Writes the low 16 bits high byte first and drops any higher bits: v = 0x1234 puts 0x12
        // then 0x34.
        b.put(p[1]);
        b.put(p[0]);
    }

    public final static void writeShortAbsolute(ByteBuffer b, int offset, int v) {
        byte[] p = int2Bytes(v);

        // Absolute puts leave the buffer position unchanged, so a value can be filled in after the
        // data behind it has been written.
        b.put(offset, p[1]);
        b.put(offset + 1, p[0]);
    }

    public final static void write3Bytes(ByteBuffer b, int v) {
        byte[] p = int2Bytes(v);

        b.put(p[2]);
        b.put(p[1]);
        b.put(p[0]);
    }

    public final static void writeNBytes(ByteBuffer b, long v, int n) {
        byte[] p = long2Bytes(v);

        // n is capped at 8, and zero or a negative n writes nothing. For v = 0x010203 and n = 2
        // the loop writes p[1] then p[0], which are 0x02 and 0x03.
        if (n > 8)
            n = 8;

        for (int i = 0; i < n; i++)
            b.put(p[n - 1 - i]);
    }

    public final static byte hex2Byte(char c, char d) {
        int b = 0;

        // A character outside 0-9, a-f and A-F adds 0 instead of failing, so "G1" yields 0x01.
        if (c >= '0' && c <= '9') {
            b = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            b = (c - 'a') + 10;
        } else if (c >= 'A' && c <= 'F') {
            b = (c - 'A') + 10;
        }

        b = b << 4;

        if (d >= '0' && d <= '9') {
            b += d - '0';
        } else if (d >= 'a' && d <= 'f') {
            b += (d - 'a') + 10;
        } else if (d >= 'A' && d <= 'F') {
            b += (d - 'A') + 10;
        }

        return (byte) (b & 0xFF);
    }

    public final static String name8(String s) {
        // Trims the name, pads it with eight spaces and cuts it to exactly eight characters: " AB
        // " gives "AB" plus six spaces, and longer names are truncated.
        return new StringBuffer().append(s.trim()).append("        ")
                .toString().substring(0, 8);
    }

    public final static String name08(String s, String a) {
        if (s.length() > 8)
            s = s.substring(0, 8);

        String r = new StringBuffer().append("00000000").append(a.trim())
                .toString();

        // Left-pads a with zeros and keeps its last eight characters, then s overwrites the
        // leading positions. For s = "AB" and a = "7", r is "00000007" and the result is
        // "AB000007".
        r = r.substring(r.length() - 8, r.length());
        r = new StringBuffer().append(s).append(r.substring(s.length()))
                .toString();

        return r;
    }

    public final static int parseLength(String s) {
        int r = 0;

        if (s != null) {
            // Null yields 0; any text that is not an integer throws NumberFormatException.
            r = Integer.parseInt(s.trim());
        }

        return r;
    }

	/**
	 * transforms a length with a measurement suffix (pt, in, px, pc, cm, mm)
	 * into millipoints
	 * 
	 * unknown suffixes throw NumberFormatException
	 */
    public final static int parseLengthSpecifier(String s) throws NumberFormatException {
        double coef = 1.0;
        String coded_val_str = "0.0";

        if (s.endsWith("pt")) {
            // points
            coef = 1.0;
            coded_val_str = s.substring(0, s.length() - 2);
        } else if (s.endsWith("in")) {
            // inches
            coef = 72.0;
            coded_val_str = s.substring(0, s.length() - 2);
        } else if (s.endsWith("px")) {
            // pixels (at 120 dpi)
            coef = 72.0 / 120.0;
            coded_val_str = s.substring(0, s.length() - 2);
        } else if (s.endsWith("pc")) {
            // 12 pt
            coef = 12.0;
            coded_val_str = s.substring(0, s.length() - 2);
        } else if (s.endsWith("cm")) {
            // centimeters
            coef = 72.0 / 2.54;
            coded_val_str = s.substring(0, s.length() - 2);
        } else if (s.endsWith("mm")) {
            // millimeters
            coef = 72.0 / 25.4;
            coded_val_str = s.substring(0, s.length() - 2);
        } else {
            throw new NumberFormatException("Unknown measurement units in '"
                    + s + "'");
        }

        // coef converts the number to points, and the result is then scaled by 1000 and rounded.
        // "1in" gives 72 pt, so 72000; "2.54cm" also gives 72000; "3px" gives 1.8 pt, so 1800.
        double d1 = coef * Double.valueOf(coded_val_str.trim()).doubleValue();
        int r = (int) Math.round(d1 * 1000.0);

        return r;
    }

	/**
	 * returns lower-case trimmed string or empty string if param is null
	 */
    public static String parseString(String s) {
        if (s == null) s = "";
        return s.trim().toLowerCase();
    }

    /**
     * Utility function that converts Java (always signed) byte data
     * to unsigned short values in range 0...255
     * 
     * @param b input byte value
     * @return unsigned short value of input byte interpretration
     */
    public static short unsignedByteToUnsignedShort(byte b) {
    	// Negative bytes wrap by adding 256: -1 (0xFF) becomes 255 and -128 becomes 128.
    	if (b>=0) return ((short)b);
    	else return (short)(256+((short)b));
    }
    
    public static class Base64 {

	    public static final String base64encode(String s) throws IOException {
	        // String.getBytes() uses the platform default charset, so non-ASCII text can encode
	        // differently on different JVMs.
	        return base64encode(s.getBytes());
	    }

	    public static final String base64encode(byte[] s) throws IOException {
	        StringWriter writer = new StringWriter();
	        Base64OutputStream os = new Base64OutputStream(writer);
	
	        os.write(s);
	        // The writer is read only after close, so anything the stream emits on closing is part
	        // of the result.
	        os.close();
	
	        return writer.toString();
	    }
    }
}
