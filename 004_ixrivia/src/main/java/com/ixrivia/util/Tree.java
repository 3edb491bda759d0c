package com.ixrivia.util;

import java.util.Enumeration;

/**
 * The tree representation.
 * The first element in the tree is the node cell, the rest are subtrees.
 */

public class Tree extends List {
  /**
   * Apply the applicator to the node before and after traversing its subtrees.
   */
  public void traverse(TreeApplicator a) {
    // The head is the node value, and every later element must be a Tree. pre runs before the
    // subtrees and post after them.
    Object o = car();
    a.pre(o);
    for (Enumeration e = cdr().elements(); e.hasMoreElements(); )
      ((Tree)e.nextElement()).traverse(a);
    a.post(o);
  }
}
