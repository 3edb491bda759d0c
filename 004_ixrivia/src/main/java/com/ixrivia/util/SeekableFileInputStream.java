package com.ixrivia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The input stream that can be used to create seekable inputs based on the files.
 */

public class SeekableFileInputStream extends RandomAccessFile implements SeekableInput {

  /**
   * Create SeekableFileInputStream from the file.
   * @param p a path to the file.
   * @throws IOException The file cannot be opened.
   */
  public SeekableFileInputStream(String p) throws IOException {
    // The file is opened read-only, and a missing file raises FileNotFoundException.
    super(p, "r");
  }

  /**
   * Create SeekableFileInputStream from the file.
   * @param f the file object.
   * @throws IOException The file cannot be opened.
   */
  public SeekableFileInputStream(File f) throws IOException {
    super(f, "r");
  }

  /**
   * Read an unsigned integer from the file.
   * @return the value read from the file.
   * @throws IOException if an I/O error occurs.
   */
  public final long readUnsignedInt() throws IOException {
    // readInt is big-endian and signed, and the mask widens it: bytes FF FF FF FF give -1, which
    // becomes 4294967295.
    return ((long)readInt()) & 0xFFFFFFFFL;
  }
}
