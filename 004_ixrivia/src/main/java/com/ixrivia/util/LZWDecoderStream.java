package com.ixrivia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW decoder: the compressed bytes written to this stream come out decoded
 * on the underlying stream. Codes start one bit wider than the minimum code
 * size and grow up to 12 bits; the first code past the literals clears the
 * table and the next one ends the data.
 */
public class LZWDecoderStream extends FilterOutputStream {
  private static final int MAX_CODES = 4096;

  /** Whether codes are packed from the low bit of each byte (GIF) or the high bit. */
  private final boolean lsbFirst;
  /** Whether the code width grows one code early (as in TIFF and PDF). */
  private final boolean earlyChange;
  /** The number of bytes still allowed out, or -1 for no limit. */
  private long limit;

  private final int clearCode;
  private final int endCode;
  private final byte[][] table = new byte[MAX_CODES][];
  private int nextCode;
  private int codeSize;
  private byte[] previous = null;
  private boolean ended = false;

  private int bits = 0;
  private int bitCount = 0;

  /**
   * @param out the stream that receives the decoded bytes.
   * @param minimumCodeSize the number of bits of a literal.
   * @param lsbFirst true for GIF bit order.
   * @param earlyChange true to widen the codes one code early.
   * @param limit the most bytes to write out, or -1.
   */
  public LZWDecoderStream(OutputStream out, int minimumCodeSize, boolean lsbFirst, boolean earlyChange, long limit) {
    super(out);
    this.lsbFirst = lsbFirst;
    this.earlyChange = earlyChange;
    this.limit = limit;
    clearCode = 1 << minimumCodeSize;
    endCode = clearCode + 1;
    for (int i = 0; i != clearCode; i++)
      table[i] = new byte[] {(byte)i};
    reset();
  }

  private void reset() {
    nextCode = endCode + 1;
    codeSize = Integer.numberOfTrailingZeros(clearCode) + 1;
    previous = null;
  }

  public void write(int b) throws IOException {
    if (ended)
      return;
    b &= 0xFF;
    if (lsbFirst)
      bits |= b << bitCount;
    else
      bits = (bits << 8) | b;
    bitCount += 8;
    while (!ended && bitCount >= codeSize) {
      int code;
      if (lsbFirst) {
        code = bits & ((1 << codeSize) - 1);
        bits >>>= codeSize;
      } else
        code = (bits >> (bitCount - codeSize)) & ((1 << codeSize) - 1);
      bitCount -= codeSize;
      decode(code);
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    for (int i = off; i != off + len; i++)
      write(b[i]);
  }

  private void decode(int code) throws IOException {
    if (code == clearCode) {
      reset();
      return;
    }
    if (code == endCode) {
      ended = true;
      return;
    }
    byte[] entry;
    if (code < nextCode && table[code] != null)
      entry = table[code];
    else if (code == nextCode && previous != null) {
      entry = concat(previous, previous[0]);
    } else
      throw new IOException("invalid LZW code " + code);
    emit(entry);
    if (previous != null && nextCode < MAX_CODES)
      table[nextCode++] = concat(previous, entry[0]);
    previous = entry;
    if (nextCode + (earlyChange ? 1 : 0) >= (1 << codeSize) && codeSize < 12)
      codeSize++;
  }

  private static byte[] concat(byte[] a, byte b) {
    byte[] c = new byte[a.length + 1];
    System.arraycopy(a, 0, c, 0, a.length);
    c[a.length] = b;
    return c;
  }

  private void emit(byte[] entry) throws IOException {
    int len = entry.length;
    if (limit != -1) {
      if (len > limit)
        len = (int)limit;
      limit -= len;
    }
    out.write(entry, 0, len);
  }
}
