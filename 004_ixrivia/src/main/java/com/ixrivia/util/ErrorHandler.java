package com.ixrivia.util;

/**
 * Receiver of the messages and errors that a component reports.
 */

public interface ErrorHandler {
  void info(String msg);

  void warning(String msg);

  void error(String msg);

  /**
   * Report an error caused by an exception.
   * @param msg the message.
   * @param e the exception.
   */
  void exception(String msg, Exception e);
}
