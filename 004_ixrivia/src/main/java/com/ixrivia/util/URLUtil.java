package com.ixrivia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Conversions between files, URLs and URL-encoded strings.
 */

public class URLUtil {
  private static final String HEX = "0123456789ABCDEF";

  /**
   * @param f a file.
   * @return the file: URL of the file, with its special characters escaped.
   * @throws MalformedURLException if no URL can be made.
   */
  public static URL toURL(File f) throws MalformedURLException {
    return f.getAbsoluteFile().toURI().toURL();
  }

  /**
   * @param url a file: URL.
   * @return the file it names.
   */
  public static File toFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
    } catch (IllegalArgumentException e) {
    }
    // URLs that are not valid URIs, such as ones holding spaces, are decoded by hand.
    return new File(urlDecode(url.getPath()));
  }

  /**
   * @param spec a file: URL.
   * @return the file it names.
   */
  public static File toFile(URLSpec spec) {
    return toFile(spec.url);
  }

  /**
   * Decode the %XX escapes of a string, read as UTF-8 bytes; '+' stays as it is.
   * @param s the string.
   * @return the decoded string.
   */
  public static String urlDecode(String s) {
    if (s.indexOf('%') == -1)
      return s;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '%' && i + 2 < s.length()
          && Character.digit(s.charAt(i + 1), 16) != -1 && Character.digit(s.charAt(i + 2), 16) != -1) {
        out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        int cp = s.codePointAt(i);
        byte[] b = new String(Character.toChars(cp)).getBytes(UTF_8);
        out.write(b, 0, b.length);
        i += Character.charCount(cp) - 1;
      }
    }
    return new String(out.toByteArray(), UTF_8);
  }

  /**
   * Escape as %XX, over the UTF-8 bytes, every character of a string other
   * than the letters, digits and "-_.!~*'()/".
   * @param s the string.
   * @return the encoded string.
   */
  public static String urlEncode(String s) {
    StringBuffer sb = new StringBuffer();
    byte[] b = s.getBytes(UTF_8);
    for (int i = 0; i != b.length; i++) {
      int c = b[i] & 0xFF;
      if (c < 0x80 && (Character.isLetterOrDigit((char)c) || "-_.!~*'()/".indexOf(c) != -1))
        sb.append((char)c);
      else
        sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
    }
    return sb.toString();
  }
}
