package com.ixrivia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A Lisp-style list. A List object is a head that points into a chain of
 * cells, each holding an element (car) and the next cell (cdr); a chain ends
 * in an empty cell, whose cdr is null. cdr() returns a new head on the next
 * cell, of the list's own class, so a suffix shares its cells with the list:
 * setCar, snoc, append and insert change cells and are seen by every list
 * that holds them. cons, shift and clear move only the head they are called
 * on, so a list made with cons on a suffix leaves the list it came from as it
 * was. Elements may be null.
 *
 * New heads are copies of existing ones (Object.clone), so subclasses keep
 * their class in every suffix without needing an accessible constructor.
 */

public class List implements Cloneable {
  /**
   * A cell of a chain.
   */
  private static final class Cell {
    /** The element of this cell. */
    Object car;
    /** The next cell; null in the empty end cell. */
    Cell cdr;

    Cell(Object car, Cell cdr) {
      this.car = car;
      this.cdr = cdr;
    }
  }

  /**
   * The first cell of this list.
   */
  private Cell first = new Cell(null, null);

  /**
   * The end cell as last seen from this list. It may be stale; see end().
   */
  private Cell tail = null;

  /**
   * A position in a list: the end cell at the time mark() was called.
   */
  public static class Mark {
    /** The end cell when the mark was taken. */
    private final Cell cell;

    private Mark(Cell cell) {
      this.cell = cell;
    }
  }

  /**
   * Construct an empty list.
   */
  public List() {
  }

  /**
   * Make a new head of this list's class on the given cell.
   * @return the new head.
   */
  private List head(Cell c) {
    try {
      List l = (List)super.clone();
      l.first = c;
      l.tail = null;
      return l;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
   * Find the end cell. The cached end is followed forward, since cells
   * appended through another list sharing this one fill it in place.
   * @return the empty cell at the end of the list.
   */
  private Cell end() {
    Cell c = tail != null ? tail : first;
    while (c.cdr != null)
      c = c.cdr;
    return tail = c;
  }

  /**
   * Put a new element into the given cell, moving its old contents to a new
   * cell that follows it.
   */
  private static void place(Cell c, Object o) {
    c.cdr = new Cell(c.car, c.cdr);
    c.car = o;
  }

  /**
   * @return a new empty list of the same class as this one.
   */
  public List newList() {
    return head(new Cell(null, null));
  }

  /**
   * @return the first element, or null if the list is empty.
   */
  public Object car() {
    return first.car;
  }

  /**
   * @return the list without its first element, a new head on the cells of
   * this one; the empty list is its own cdr.
   */
  public List cdr() {
    return first.cdr != null ? head(first.cdr) : this;
  }

  /**
   * Replace the first element, in the cell that lists sharing it see.
   * @param o the new first element.
   * @return this list.
   */
  public List setCar(Object o) {
    first.car = o;
    return this;
  }

  public boolean isEmpty() {
    return first.cdr == null;
  }

  public boolean isPair() {
    return first.cdr != null;
  }

  /**
   * Add an element in front of this list. Only this head changes: the cells
   * it held, and any list that shares them, stay as they were.
   * @param o the element to add.
   * @return this list, which now starts with o.
   */
  public List cons(Object o) {
    first = new Cell(o, first);
    return this;
  }

  /**
   * The same as cons.
   */
  public List unshift(Object o) {
    return cons(o);
  }

  /**
   * Add an element at the end of the list.
   * @param o the element to add; a list is added as one element.
   * @return this list.
   */
  public List snoc(Object o) {
    Cell e = end();
    e.car = o;
    e.cdr = tail = new Cell(null, null);
    return this;
  }

  /**
   * The same as snoc.
   */
  public List append(Object o) {
    return snoc(o);
  }

  /**
   * Add all the elements of the given list at the end of this one, in new
   * cells.
   * @param l the list whose elements are added.
   * @return this list.
   */
  public List append(List l) {
    // The elements are collected first, so a list may be appended to itself.
    Object[] a = toArray(l);
    for (int i = 0; i != a.length; i++)
      snoc(a[i]);
    return this;
  }

  /**
   * Insert all the elements of the given list in front of this one, keeping
   * their order.
   * @param l the list whose elements are inserted.
   * @return this list.
   */
  public List prepend(List l) {
    Object[] a = toArray(l);
    for (int i = a.length; i-- != 0; )
      cons(a[i]);
    return this;
  }

  private static Object[] toArray(List l) {
    Object[] a = new Object[l.length()];
    int i = 0;
    for (Cell c = l.first; c.cdr != null; c = c.cdr)
      a[i++] = c.car;
    return a;
  }

  /**
   * Remove the first element; like cons, it moves only this head.
   * @return the removed element, or null if the list is empty.
   */
  public Object shift() {
    if (first.cdr == null)
      return null;
    Object o = first.car;
    first = first.cdr;
    return o;
  }

  /**
   * @return the number of elements.
   */
  public int length() {
    int n = 0;
    for (Cell c = first; c.cdr != null; c = c.cdr)
      n++;
    return n;
  }

  /**
   * @return the last element, or null if the list is empty.
   */
  public Object last() {
    if (first.cdr == null)
      return null;
    Cell c = first;
    while (c.cdr.cdr != null)
      c = c.cdr;
    return c.car;
  }

  /**
   * @return the elements, front to back.
   */
  public Enumeration elements() {
    return new Enumeration() {
      private Cell c = first;

      public boolean hasMoreElements() {
        return c.cdr != null;
      }

      public Object nextElement() {
        if (c.cdr == null)
          throw new NoSuchElementException();
        Object o = c.car;
        c = c.cdr;
        return o;
      }
    };
  }

  /**
   * Remove all the elements; this head starts a new chain.
   * @return this list.
   */
  public List clear() {
    first = new Cell(null, null);
    tail = null;
    return this;
  }

  /**
   * @return a new list of the same class with the elements in reverse order;
   * this list is left unchanged.
   */
  public List reverse() {
    List l = newList();
    for (Cell c = first; c.cdr != null; c = c.cdr)
      l.cons(c.car);
    return l;
  }

  /**
   * @param o the element to leave out, compared with equals.
   * @return a new list of the same class without the element; this list is
   * left unchanged.
   */
  public List remove(Object o) {
    List l = newList();
    for (Cell c = first; c.cdr != null; c = c.cdr)
      if (!(o == null ? c.car == null : o.equals(c.car)))
        l.snoc(c.car);
    return l;
  }

  /**
   * @param o the element to look for, compared with equals.
   * @return true if the list holds the element.
   */
  public boolean contains(Object o) {
    for (Cell c = first; c.cdr != null; c = c.cdr)
      if (o == null ? c.car == null : o.equals(c.car))
        return true;
    return false;
  }

  /**
   * Apply a function to each element and add the results to a list.
   * @param target the list the results are added to.
   * @param f the function.
   * @return the target list.
   */
  public List map(List target, Applicator f) {
    for (Cell c = first; c.cdr != null; c = c.cdr)
      target.snoc(f.f(c.car));
    return target;
  }

  /**
   * Apply a function to each element.
   * @param f the function.
   */
  public void foreach(Applicator f) {
    for (Cell c = first; c.cdr != null; c = c.cdr)
      f.f(c.car);
  }

  /**
   * Remember the current end of the list.
   * @return a mark for cut and insert.
   */
  public Mark mark() {
    return new Mark(end());
  }

  /**
   * Drop every element added after the mark was taken.
   * @param m a mark of this list.
   */
  public void cut(Mark m) {
    m.cell.car = null;
    m.cell.cdr = null;
    tail = m.cell;
  }

  /**
   * Insert an element after the elements that the list held when the mark
   * was taken, and before those added later.
   * @param m a mark of this list.
   * @param o the element to insert.
   */
  public void insert(Mark m, Object o) {
    place(m.cell, o);
  }

  /**
   * @return a copy of the list in new cells, holding the same elements.
   */
  public Object clone() {
    return newList().append(this);
  }

  /**
   * @return the elements in parentheses, separated by spaces: "(a b)".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("(");
    for (Cell c = first; c.cdr != null; c = c.cdr) {
      if (c != first)
        sb.append(' ');
      sb.append(c.car);
    }
    return sb.append(')').toString();
  }
}
