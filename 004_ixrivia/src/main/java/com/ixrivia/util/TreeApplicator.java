package com.ixrivia.util;

/**
 * Actions applied to the nodes of a Tree, before and after its subtrees.
 */

public interface TreeApplicator {
  void pre(Object o);

  void post(Object o);
}
