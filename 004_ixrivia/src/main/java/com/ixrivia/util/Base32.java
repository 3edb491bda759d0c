package com.ixrivia.util;

import java.io.ByteArrayOutputStream;

/**
 * Base32 encoding (RFC 4648 alphabet, without padding, so the result can be part of an XML name).
 */
public class Base32 {
  private static final String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  /**
   * @param data the bytes to encode.
   * @return their Base32 form.
   */
  public static String encode(byte[] data) {
    StringBuffer sb = new StringBuffer();
    int bits = 0, bitCount = 0;
    for (int i = 0; i != data.length; i++) {
      bits = (bits << 8) | (data[i] & 0xFF);
      bitCount += 8;
      while (bitCount >= 5) {
        bitCount -= 5;
        sb.append(charset.charAt((bits >> bitCount) & 0x1F));
      }
    }
    if (bitCount != 0)
      sb.append(charset.charAt((bits << (5 - bitCount)) & 0x1F));
    return sb.toString();
  }

  /**
   * @param s a Base32 form, as encode gives it.
   * @return the bytes it encodes.
   */
  public static byte[] decode(String s) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int bits = 0, bitCount = 0;
    for (int i = 0; i != s.length(); i++) {
      bits = (bits << 5) | charset.indexOf(s.charAt(i));
      bitCount += 5;
      if (bitCount >= 8) {
        bitCount -= 8;
        out.write(bits >> bitCount);
      }
    }
    return out.toByteArray();
  }
}
