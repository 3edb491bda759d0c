package com.ixrivia.util;

/**
 * Base32 encoding (RFC 4648 alphabet, '=' padding).
 */
public class Base32 {
  private static final String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  /**
   * @param data the bytes to encode.
   * @return their Base32 form, padded to a multiple of eight characters.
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
    while (sb.length() % 8 != 0)
      sb.append('=');
    return sb.toString();
  }
}
