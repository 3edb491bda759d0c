package com.ixrivia.util;

import java.io.IOException;

/**
 * A view of a seekable input that starts at a given offset, such as a table
 * inside a font file. Positions and length are counted from the offset.
 */

public class SeekableInputOffsetFilter implements SeekableInput {
  private final SeekableInput in;
  private final long offset;

  /**
   * Create the view and move to its beginning.
   * @param in the underlying input.
   * @param offset where the view starts in it.
   * @throws IOException if the seek fails.
   */
  public SeekableInputOffsetFilter(SeekableInput in, long offset) throws IOException {
    this.in = in;
    this.offset = offset;
    in.seek(offset);
  }

  public void seek(long pos) throws IOException {
    in.seek(offset + pos);
  }

  public long getFilePointer() throws IOException {
    return in.getFilePointer() - offset;
  }

  public long length() throws IOException {
    return in.length() - offset;
  }

  public int read() throws IOException {
    return in.read();
  }

  public int read(byte[] b) throws IOException {
    return in.read(b);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  public void close() throws IOException {
    in.close();
  }

  public void readFully(byte[] b) throws IOException {
    in.readFully(b);
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    in.readFully(b, off, len);
  }

  public int skipBytes(int n) throws IOException {
    return in.skipBytes(n);
  }

  public boolean readBoolean() throws IOException {
    return in.readBoolean();
  }

  public byte readByte() throws IOException {
    return in.readByte();
  }

  public int readUnsignedByte() throws IOException {
    return in.readUnsignedByte();
  }

  public short readShort() throws IOException {
    return in.readShort();
  }

  public int readUnsignedShort() throws IOException {
    return in.readUnsignedShort();
  }

  public char readChar() throws IOException {
    return in.readChar();
  }

  public int readInt() throws IOException {
    return in.readInt();
  }

  public long readLong() throws IOException {
    return in.readLong();
  }

  public float readFloat() throws IOException {
    return in.readFloat();
  }

  public double readDouble() throws IOException {
    return in.readDouble();
  }

  public String readLine() throws IOException {
    return in.readLine();
  }

  public String readUTF() throws IOException {
    return in.readUTF();
  }
}
