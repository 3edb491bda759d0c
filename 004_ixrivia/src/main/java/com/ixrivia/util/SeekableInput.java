package com.ixrivia.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * Input with random access, in the manner of RandomAccessFile.
 */

public interface SeekableInput extends DataInput {
  /**
   * Set the position of the next read.
   * @param pos the offset from the beginning.
   */
  void seek(long pos) throws IOException;

  long getFilePointer() throws IOException;

  long length() throws IOException;

  /**
   * @return the next byte, or -1 at the end.
   */
  int read() throws IOException;

  int read(byte[] b) throws IOException;

  int read(byte[] b, int off, int len) throws IOException;

  void close() throws IOException;
}
