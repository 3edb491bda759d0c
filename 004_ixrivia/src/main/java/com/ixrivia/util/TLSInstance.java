package com.ixrivia.util;

/**
 * Base of the per-thread instances that TLS creates; clear() is called when
 * a thread releases its instance.
 */

public abstract class TLSInstance {
  /**
   * Drop the data of the instance.
   */
  public void clear() {
  }
}
