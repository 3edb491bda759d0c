package com.ixrivia.util;

/**
 * Error handler that writes to standard error: errors and warnings are
 * prefixed with their kind, and exceptions add their stack trace.
 */

public class DefaultErrorHandler implements ErrorHandler {
  /**
   * A shared instance.
   */
  public static final DefaultErrorHandler eh = new DefaultErrorHandler();

  public void info(String msg) {
    System.err.println(msg);
  }

  public void warning(String msg) {
    System.err.println("[warning] " + msg);
  }

  public void error(String msg) {
    System.err.println("[error] " + msg);
  }

  public void exception(String msg, Exception e) {
    error(msg);
    e.printStackTrace();
  }
}
