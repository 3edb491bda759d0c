package com.ixrivia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * An <code>InputStream</code> that translates URL escape sequences in the form '%xx', where 'xx' is a hex byte value, into byte values in the range [0,255].
 * 
 */

public class URLDecodeInputStream extends InputStream {

  final String hexdigits = "0123456789ABCDEF";

  private Reader reader = null;

  /**
   * Construct an <code>URLDecodeInputStream</code> on a <code>Reader</code>
   */
  public URLDecodeInputStream(Reader r) {
    reader = r;
  }

  /**
   * Construct an <code>URLDecodeInputStream</code> on a <code>String</code>
   */
  public URLDecodeInputStream(String s) {
    this(new StringReader(s));
  }

  /**
   * @return false
   */
  public boolean markSupported() {
    return false;
  }

  /**
   * Skip n bytes; return the actual number skipped, i.e. n or less.
   */
  public long skip(long n) throws IOException {
    long res = 0;
    // Counts decoded bytes, so skipping one byte over "%41" consumes three characters.
    while (n-- > 0) {
      if (read() == -1)
        break;
      res++;
    }
    return res;
  }

  /**
   * read next byte; return a value in [0, 255], or -1 at the end of input. Throw an IOException in case of a malformed escape sequence in the input (e.g. '%' not followed by hex digits)
   */
  public int read() throws IOException {
    // Characters other than '%' keep only their low 8 bits, e.g. U+0141 reads as 0x41.
    int b = reader.read();
    if (b == -1)
      return -1;
    else if (b != '%')
      return b & 0xFF;
    // %
    int b1 = reader.read();
    if (b1 != -1) {
      int b2 = reader.read();
      if (b2 != -1) {
        // Hex digits are case-insensitive: "%4a" and "%4A" both give 0x4A (74). A '%' with fewer
        // than two characters after it also throws.
        int d1 = hexdigits.indexOf(Character.toUpperCase((char)b1));
        int d2 = hexdigits.indexOf(Character.toUpperCase((char)b2));
        if (d1 != -1 && d2 != -1)
          return (d1 << 4) + d2;
      }
    }
    throw new IOException("Invalid escape sequence in URL-encoded data stream: '%' is not followed by hex digits");
  }
}
