package com.ixrivia.util;

/**
 * The class providing a matrix implementation.
 *
 * Rows are created on demand when an element is put into them.
 * Cells within a row get no element until explicit put is performed.
 */
public class Matrix extends Array {
  /**
   * The number of columns on the row
   * instantiation (to create <code>Array</code> object
   * for the element within a row).
   */
  private int initial_cols;

  /**
   * Construct a new matrix.
   */

  public Matrix() {
    // These are initial capacities only: 4 rows, with each row created for 4 columns.
    this(4, 4);
  }

  /**
   * Construct a new matrix specifying initial dimensions.
   * @param rows the initial number of rows.
   * @param cols the initial number of columns.
   */
  public Matrix(int rows, int cols) {
    super(rows);
    initial_cols = cols;
  }

  /**
   * Retrieve a matrix element at specified coordinates.
   * @param i the row number.
   * @param j the column number.
   * @return the element at specified position. For unexisting rows the result is always <code>null</code>,
   *  but for unexisting columns the results depends on the <code>Array</code> of the row acting up as column list.
   * @see Array#get(int)
   */
  public Object get(int i, int j) {
    // Every cell of the outer array must hold an Array row or null; anything else fails this cast.
    Array row = (Array)get(i);
    return row == null ? null : row.get(j);
  }

  /**
   * Put a matrix element at specified coordinates.
   * @param i the row number.
   * @param j the column number.
   * @param o the element to put at specified position.
   * @see Array#put(int, Object)
   */

  public void put(int i, int j, Object o) {
    Array row = (Array)get(i);
    // Rows are created lazily on the first put into them.
    if (row == null)
      put(i, row = new Array(initial_cols));
    row.put(j, o);
  }

  /**
   * Create a copy of the table of data (do not share the data table).
   */

  public Object[] datacopy() {
    // Each row is replaced by a copy of its own table, so the result shares no row storage with
    // this matrix. The elements themselves are still shared.
    Object[] data = super.datacopy();
    for (int i = 0; i != length(); i++) {
      Array row = (Array)get(i);
      if (row != null)
        data[i] = row.datacopy();
    }
    return data;
  }
}
