package com.ixrivia.util;

/**
 * Receiver of debugging messages, which are sorted by context.
 */

public interface DebugEventHandler {
  void message(String msg);

  /**
   * Report a message if its context is being debugged.
   * @param context the context name.
   * @param msg the message.
   */
  void debug(String context, String msg);

  boolean isDebugged(String context);
}
