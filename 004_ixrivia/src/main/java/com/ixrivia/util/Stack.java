package com.ixrivia.util;

/**
 * A stack kept as a list whose first element is the top.
 */

public class Stack extends List {
  /**
   * Put an element on top of the stack.
   * @param o the element.
   * @return this stack.
   */
  public Stack push(Object o) {
    cons(o);
    return this;
  }

  /**
   * Remove the top element.
   * @return the removed element, or null if the stack is empty.
   */
  public Object pop() {
    return shift();
  }

  /**
   * @return the top element, or null if the stack is empty.
   */
  public Object peek() {
    return car();
  }
}
