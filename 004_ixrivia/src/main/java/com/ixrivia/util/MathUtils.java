package com.ixrivia.util;

/**
 * This class implements a set of method helpers for
 * fast access to mathematical operations results.
 *
 * Main functions are sine, cosine and value rounding.
 *
 * @see MathUtils#getSine(double)
 * @see MathUtils#getCosine(double)
 */
public class MathUtils {

  private static final double HALF_PI = Math.PI / 2.0;

  /**
   * This optimized function resolving sine values for
   * specifics arguments (PI/2, PI, 3/2*PI) than for all
   * other cases switch to the standard Math lib functions
   * call.
   *
   * @param val the value which sine is requested
   * @return the sine computed precisely for argument passed
   */
  public static double getSine(double val) {
    // Math.sin(Math.PI) returns about 1.2e-16 rather than 0. Exact equality is required, so an
    // argument that differs in the last bit falls through to Math.sin.
    if (val == HALF_PI)
      return 1.0d;
    if (val == Math.PI)
      return 0.0d;
    if (val == 4.71238898038469)
      return -1.0d;
    return Math.sin(val);
  }

  /**
   * This optimized method resolving cosine values for
   * specifics arguments (PI/2, PI, 3/2*PI) than for all
   * other cases switch to the standard Math lib functions call.
   *
   * @param val the value which cosine is requested
   * @return the cosine computed precisely for argument passed
   */
  public static double getCosine(double val) {
    if (val == HALF_PI)
      return 0.0d;
    if (val == Math.PI)
      return -1.0d;
    if (val == 4.71238898038469)
      return 0.0d;
    return Math.cos(val);
  }

  /**
   * This optimized method will correct numerical miscalculations in small values
   *
   * @param val the value which will be corrected
   * @return the corrected value
   */
  public static double correctMiscalculation(double val) {
    // Values with magnitude above 2 are returned unchanged. Smaller ones are rounded to 15
    // decimals: 0.30000000000000004 becomes 0.3, and 6.1e-17 becomes 0.0.
    double abs = Math.abs(val);
    if (abs > 2)
      return val;
    // tolerate 1e-15 miscalculations in small values
    return Math.rint(val * 1e15) / 1e15;
  }
}
