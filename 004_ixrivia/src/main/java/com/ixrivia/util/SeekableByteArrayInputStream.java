package com.ixrivia.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Seekable input over a byte array, read as RandomAccessFile reads a file.
 */

public class SeekableByteArrayInputStream extends ByteArrayInputStream implements SeekableInput {
  /**
   * Reads the primitive types from this stream, which it never buffers.
   */
  private final DataInputStream data = new DataInputStream(this);

  /**
   * Create the stream over the whole array.
   * @param buf the bytes to read.
   */
  public SeekableByteArrayInputStream(byte[] buf) {
    super(buf);
  }

  public void seek(long pos) {
    this.pos = (int)pos;
  }

  public long getFilePointer() {
    return pos;
  }

  public long length() {
    return count;
  }

  public void readFully(byte[] b) throws IOException {
    data.readFully(b);
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    data.readFully(b, off, len);
  }

  public int skipBytes(int n) throws IOException {
    return data.skipBytes(n);
  }

  public boolean readBoolean() throws IOException {
    return data.readBoolean();
  }

  public byte readByte() throws IOException {
    return data.readByte();
  }

  public int readUnsignedByte() throws IOException {
    return data.readUnsignedByte();
  }

  public short readShort() throws IOException {
    return data.readShort();
  }

  public int readUnsignedShort() throws IOException {
    return data.readUnsignedShort();
  }

  public char readChar() throws IOException {
    return data.readChar();
  }

  public int readInt() throws IOException {
    return data.readInt();
  }

  public long readLong() throws IOException {
    return data.readLong();
  }

  public float readFloat() throws IOException {
    return data.readFloat();
  }

  public double readDouble() throws IOException {
    return data.readDouble();
  }

  public String readUTF() throws IOException {
    return data.readUTF();
  }

  /**
   * Read a line of ISO-8859-1 text ended by \n, \r or \r\n.
   * @return the line without its end, or null at the end of the input.
   */
  public String readLine() {
    if (pos >= count)
      return null;
    StringBuffer sb = new StringBuffer();
    while (pos < count) {
      int c = buf[pos++] & 0xFF;
      if (c == '\n')
        break;
      if (c == '\r') {
        if (pos < count && buf[pos] == '\n')
          pos++;
        break;
      }
      sb.append((char)c);
    }
    return sb.toString();
  }
}
