package com.ixrivia.util;

/**
 * An exception to communicate MIME type parser errors.
 */

public class MIMETypeParseException extends Exception {

  /**
   * Construct a <CODE>MIMETypeParseException</CODE> with
   * the specified detail message.
   *
   * @param s the detail message
   */
  public MIMETypeParseException (String s) {
    // MIMEType puts the rejected text, in double quotes, into this message.
    super (s);
  }
}
