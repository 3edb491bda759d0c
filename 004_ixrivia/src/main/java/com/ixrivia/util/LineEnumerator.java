package com.ixrivia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a text file line by line (bytes taken as ISO-8859-1), telling in
 * advance whether another line follows.
 */
public class LineEnumerator {
  private final BufferedReader reader;
  /** The line that nextLine() returns next; null at the end. */
  private String next;

  public LineEnumerator(InputStream in) throws IOException {
    reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
    next = reader.readLine();
  }

  public boolean hasMoreLines() {
    return next != null;
  }

  /**
   * @return the next line without its end, or null after the last one.
   */
  public String nextLine() throws IOException {
    String line = next;
    if (line != null)
      next = reader.readLine();
    return line;
  }
}
