package com.ixrivia.util;

import java.util.Enumeration;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * This class implements generic sorting functions,
 * both for lists and for arrays. The process is governed
 * by user-provided comparison functions implementing Cmp.
 */

public class Sort {
  /**
   * Cell comparison interface, applicable for cells in
   * lists and in arrays.
   */
  public interface Cmp {
    /**
     * Compare two cells in the array or the list.
     * @param a the pointer to the cell to compare.
     * @param b the pointer to a cell to compare.
     * @return &gt;0 if (a&gt;b), 0 if (a==b), &lt;0 otherwise.
     */

    int cmp(Object a, Object b);
  }

  /**
   * List sorting function. This method returns a new list
   * containing sorted cells of the original one.
   *
   * This function takes list and compares its cells using Cmp
   * interface, producing a list whose cells are sorted on the
   * similar judgements. This implementation is based on QuickSort algorithm.
   *
   * @return a sorted version of the original list.
   */

  public static List sort(List l, Cmp cmp) {
    if (l.isEmpty())
      return l.newList();
    // The first element is the pivot. Already-sorted input gives quadratic time and recursion as
    // deep as the list.
    Object x = l.car(); l = l.cdr();
    List ll = l.newList(), lg = l.newList();
    // Smaller cells go left and the rest go right, each side keeping input order, and the pivot
    // precedes its equals, so the sort is stable.
    while (l.isPair()) {
      Object y = l.car(); l = l.cdr();
      (cmp.cmp(y, x) < 0 ? ll : lg).snoc(y);
    }
    return sort(ll, cmp).append(x).append(sort(lg, cmp));
  }

  /**
   * Array sorting function. This method modifies the original array
   * by sorting its cells.
   *
   * This function acts in the similar manner to the list sorting function.
   * For the sake of simplicity, it does not create a new Object[] instance.
   * Rather, it modifies and returns the original array.
   *
   * @return the sorted original array.
   * @param arr the array to sort.
   * @param cmp the user-provided comparison function.
   */

  public static Object[] sort(Object[] arr, Cmp cmp) {
    return sort(arr, arr.length, cmp);
  }

  /**
   * Array sorting function sorting certain length on the array.
   *
   * This function is similar to Sort.sort(Object[], Sort.Cmp) except that it
   * sorts only up to a given cell.
   *
   * @param arr the original array instance.
   * @param length the interval to sort.
   * @param cmp the user-implemented comparison function.
   * @return the sorted version of the original array.
   * @see Sort.sort(Object[] arr, Sort.Cmp cmp)
   */

  public static Object[] sort(Object[] arr, int length, Cmp cmp) {
    // A length of 0 gives r = -1, so nothing is sorted.
    sort(arr, 0, length-1, cmp);
    return arr;
  }

  /**
   * Array sorting function sorting certain interval on the array.
   *
   * This function is similar to Sort.sort(Object arr[], int len, Sort.Cmp cmp)
   * except that the sorting interval is specified both by the left index ({@code p})
   *  and the right index ({@code r}).
   *
   * @param arr the original array instance.
   * @param p the left boundary for the area to sort.
   * @param r the right boundary for the area to sort.
   * @param cmp the user-implemented comparison function.
   * @return the sorted version of the original array.
   * @see Sort.sort(Object[] arr, int len, Sort.Cmp cmp)
   */

  public static Object[] sort(Object[] arr, int p, int r, Cmp cmp) {
    // This is a Hoare partition around arr[p]. The comparator must return 0 for equal cells, or
    // the scans can run past p..r. The result is not stable.
    if (p < r) {
      Object x = arr[p];
      int i = p - 1, j = r + 1;
      while (true) {
        while (cmp.cmp(arr[++i], x) < 0)
          ;
        while (cmp.cmp(arr[--j], x) > 0)
          ;
        if (i < j) {
          Object t = arr[i];
          arr[i] = arr[j];
          arr[j] = t;
        } else {
          // Here j < r always holds, so both halves shrink and the recursion ends.
          sort(arr, p, j, cmp); sort(arr, j+1, r, cmp);
          break;
        }
      }
    }
    return arr;
  }

  /**
   * Local unit tests
   */
  public final static class Test extends TestCase {

    private class CmpString implements Cmp {
      public int cmp(Object a, Object b) {
        return ((String)a).compareTo((String)b);
      }
    }

    private CmpString cmp = new CmpString();
    private List
      empty = new List(),
      single = new List(),
      multiple = new List();

    public void setUp() {
      single.append("One");
      multiple.append("Two").append("two")
              .append("Three").append("three")
              .append("Four").append("four");
    }

    public void testListEmpty() {
      Assert.assertTrue(sort(empty, cmp).toString().equals("()"));
    }

    public void testListSingle() {
      Assert.assertTrue(sort(single, cmp).toString().equals("(One)"));
    }

    public void testListMultiple() {
      // String.compareTo orders by UTF-16 code unit, so uppercase words sort before lowercase
      // ones.
      Assert.assertTrue(sort(multiple, cmp).toString().equals("(Four Three Two four three two)"));
    }

    private static Object[] l2a(List l) {
      Object[] a = new Object[l.length()];
      int i = 0;
      for(Enumeration e = l.elements(); e.hasMoreElements(); ) {
        a[i++] = e.nextElement();
      }
      return a;
    }

    private static List a2l(Object[] a) {
      List l = new List();
      for(int i = 0; i != a.length; i++) {
        l.snoc(a[i]);
      }
      return l;
    }

    public void testArrayEmpty() {
      Assert.assertTrue(a2l(sort(l2a(empty), empty.length(), cmp)).toString().equals("()"));
    }

    public void testArraySingle() {
      Assert.assertTrue(a2l(sort(l2a(single), single.length(), cmp)).toString().equals("(One)"));
    }

    public void testArrayMultiple() {
      Assert.assertTrue(a2l(sort(l2a(multiple), multiple.length(), cmp)).toString().equals("(Four Three Two four three two)"));
    }
  }
}
