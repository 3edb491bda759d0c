/*
 * Holds a tree of vector graphic objects with an opacity, an affine matrix and an optional group
 * of clip shapes, and prints that tree as nested PostScript-style text. The six-element matrix [a
 * b c d e f] maps a point (x, y) to (a·x + c·y + e, b·x + d·y + f), as transformCoordinates
 * computes it. transform, and rotate, translate, scale and skew through it, fold a new matrix into
 * the stored one in place. clipRect adds rectangle paths to the clip group. dump writes the
 * matrix, then the clip group, then each child in list order, all between gsave and grestore.
 */
package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;
import com.ixrivia.util.MathUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

public class GraphicGroup extends GraphicObject implements Cloneable {

  public List children = new List();
  public GraphicGroup clippath = null;

  public double opacity = 1.0;
  public double[] matrix = new double[] { 1.0 , 0.0 , 0.0 , 1.0 , 0.0 , 0.0 };

  /**
   * True when the tree below holds at most one object: an empty group, a single non-group child,
   * or a chain of single-child groups ending in one of those. Any level with two or more children
   * makes it false.
   */
  public boolean isSimple() {
    if (children.length() > 1) {
      return false;
    } else if (children.length() == 1 && children.car() instanceof GraphicGroup) {
      return ((GraphicGroup)children.car()).isSimple();
    } else {
      return true;
    }
  }

  public boolean isIdentityTransform() {
    return isIdentityTransform(matrix);
  }

  public boolean isIdentityTransform(double[] matrix) {
    return matrix[0] == 1.0
        && matrix[1] == 0.0
        && matrix[2] == 0.0
        && matrix[3] == 1.0
        && matrix[4] == 0.0
        && matrix[5] == 0.0;
  }

  /**
   * Returns the matrix that maps a point through m2 first and then through m1. For example, with
   * m2 a translation by (5, 0) and m1 a scale by 2, the result has a = 2 and e = 10.
   */
  public double[] multipleMatrix(double[] m1, double[] m2) {
    double[] matrix = new double[6];
    matrix[0] = m2[0] * m1[0] + m2[1] * m1[2];
    matrix[1] = m2[0] * m1[1] + m2[1] * m1[3];
    matrix[2] = m2[2] * m1[0] + m2[3] * m1[2];
    matrix[3] = m2[2] * m1[1] + m2[3] * m1[3];
    matrix[4] = m2[4] * m1[0] + m2[5] * m1[2] + m1[4];
    matrix[5] = m2[4] * m1[1] + m2[5] * m1[3] + m1[5];
    return matrix;
  }

  public double[] transformCoordinates(double[] matrix, double x, double y) {
    double[] newxy = new double[2];
    newxy[0] = matrix[0] * x + matrix[2] * y + matrix[4];
    newxy[1] = matrix[1] * x + matrix[3] * y + matrix[5];
    return newxy;
  }

  /**
   * Inverts the matrix by dividing its adjugate by the determinant m0·m3 − m2·m1. When the
   * determinant is 0, the double divisions give infinite or NaN entries rather than an exception.
   */
  public double[] reverseMatrix(double[] matrix) {
    double rmatrix[] = new double[6];
    double m0 = matrix[0];
    double m1 = matrix[1];
    double m2 = matrix[2];
    double m3 = matrix[3];
    double m4 = matrix[4];
    double m5 = matrix[5];
    rmatrix[0] = m3 / (m0 * m3 - m2 * m1);
    rmatrix[1] = -m1 / (m0 * m3 - m2 * m1);
    rmatrix[2] = -m2 / (m0 * m3 - m2 * m1);
    rmatrix[3] =  m0 / (m0 * m3 - m2 * m1);
    rmatrix[4] = (m2 * m5 - m3 * m4) / (m0 * m3 - m2 * m1);
    rmatrix[5] = (m1 * m4 - m0 * m5) / (m0 * m3 - m2 * m1);
    return rmatrix;
  }

  public double[] getReverseMatrix() {
    return reverseMatrix(matrix);
  }

  /**
   * Prepends the given matrix to the stored one, so points go through the new matrix before the
   * old one, the same order multipleMatrix(matrix, new) gives. All six results go to locals first
   * because each formula still reads the old entries 0 to 3. Example: translate(10, 20) on the
   * identity gives e = 10 and f = 20. A following scale(2, 2) gives a = d = 2 and keeps e = 10, f
   * = 20, so the scale acts inside the translated system.
   */
  public void transform(double a, double b, double c, double d, double e, double f) {
    double m0 = a * matrix[0] + b * matrix[2];
    double m1 = a * matrix[1] + b * matrix[3];
    double m2 = c * matrix[0] + d * matrix[2];
    double m3 = c * matrix[1] + d * matrix[3];
    double m4 = e * matrix[0] + f * matrix[2] + matrix[4];
    double m5 = e * matrix[1] + f * matrix[3] + matrix[5];
    matrix[0] = m0;
    matrix[1] = m1;
    matrix[2] = m2;
    matrix[3] = m3;
    matrix[4] = m4;
    matrix[5] = m5;
  }

  public void rotate(double theta) {
    double s = MathUtils.getSine(theta);
    double c = MathUtils.getCosine(theta);
    // When one value is exactly ±1, the other is snapped to exactly 0, so quarter turns give clean
    // matrices instead of tiny rounding leftovers.
    if (s == 1.0 || s == -1.0) {
      c = 0.0;
    }
    if (c == 1.0 || c == -1.0) {
      s = 0.0;
    }
    transform(+c, +s, -s, +c, 0.0, 0.0);
  }

  public void translate(double e, double f) {
    transform(1.0, 0.0, 0.0, 1.0, e, f);
  }

  public void scale(double a, double d) {
    this.transform(a, 0.0, 0.0, d, 0.0, 0.0);
  }

  public void skew(double a, double b) {
    // Math.tan takes radians. tan(b) goes into entry b and tan(a) into entry c, so a slants along
    // x and b slants along y.
    this.transform(1.0, Math.tan(b), Math.tan(a), 1.0, 0.0, 0.0);
  }

  /**
   * The clip group is created on first use. Each call appends another rectangle to it, so repeated
   * calls collect their shapes in one group.
   */
  public void clipRect(double x, double y, double width, double height) {
    Path rectPath = new Path();
    rectPath.rectangle(x,y,width,height);
    if (clippath == null) {
      clippath = new GraphicGroup();
    }
    clippath.append(rectPath);
  }

  public void append(GraphicObject addition) {
    children.append(addition);
  }

  public void dump(PrintStream out, String prefix) throws IOException {
    out.println(prefix + "%<group opacity=\"" + opacity + "\" "
                       + "matrix=\""
                       + matrix[0] + " " + matrix[1] + " " + matrix[2] + " " + matrix[3] + " " + matrix[4] + " " + matrix[5]
                       + "\">");
    out.println(prefix + "  gsave");
    // concat applies the group's matrix on top of the current one, the same order transform uses.
    // The matching grestore below undoes it, and the clip, for later siblings.
    out.println(prefix + "  [" +  matrix[0] + " " + matrix[1] + " " + matrix[2] + " " + matrix[3] + " " + matrix[4] + " " + matrix[5] + "] concat");
    if (clippath != null) {
      out.println(prefix + "  %<clippathref>");
      clippath.dump(out, prefix + "  ");
      out.println(prefix + "  %</clippathref>");
    }
    for (Enumeration e = children.elements(); e.hasMoreElements();) {
      ((GraphicObject)e.nextElement()).dump(out, prefix + "  ");
    }
    out.println(prefix + "  grestore");
    out.println(prefix + "%</group>");
  }

  public Object clone() {
    // The copy shares the children list and clip group with this group, but gets its own copy of
    // the matrix array, so transform, rotate, scale and similar calls affect only one group.
    GraphicGroup copy = new GraphicGroup();
    copy.children = children;
    copy.clippath = clippath;
    copy.opacity = opacity;
    copy.matrix = (double[]) matrix.clone();
    return copy;
  }

}
