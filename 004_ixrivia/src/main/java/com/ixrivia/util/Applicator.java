package com.ixrivia.util;

/**
 * A function applied to the elements of a list (see List.map and List.foreach).
 */

public interface Applicator {
  /**
   * @param o an element.
   * @return the result for the element.
   */
  Object f(Object o);
}
