package com.ixrivia.xep.cmp;

/**
 * Operations on rectangles given as [x1, y1, x2, y2].
 */

public class Rectangle {

	/**
	 * Rows hold the coefficients for phi of 0, 90, 180 and 270 degrees.
	 */
	private static int[][] RM = {
		{1, 0,  0,  1},
		{0, 1, -1,  0},
		{-1,0,  0, -1},
		{0, -1, 1,  0}
	};

	/**
	 * Rotates a rectangle by a multiple of 90 degrees.
	 * @param r rectangle as [x1, y1, x2, y2]
	 * @param phi in degrees
	 */
	public static int[] rotate (int[] r, int phi) {
		int[] rr = new int[4]; 
		// A phi of 360 or more, or -90 or less, indexes outside RM.
		int[] rm = RM[phi/90];
		rr[0] = r[0]*rm[0]+r[1]*rm[1];
		rr[1] = r[0]*rm[2]+r[1]*rm[3];
		rr[2] = r[2]*rm[0]+r[3]*rm[1];
		rr[3] = r[2]*rm[2]+r[3]*rm[3];
		int x;
		// Reorders corners so x1 <= x2 and y1 <= y2. Example: [0, 0, 600, 800] at 90 gives [0,
		// -600, 800, 0].
		if (rr[0] > rr[2]) {
			x = rr[2]; rr[2] = rr[0]; rr[0] = x;
		}
		if (rr[1] > rr[3]) {
			x = rr[3]; rr[3] = rr[1]; rr[1] = x;
		}
		return rr;
	}

	/**
	 * Moves a rectangle.
	 * @param r rectangle as [x1, y1, x2, y2]
	 * @param dx horizontal offset
	 * @param dy vertical offset
	 */
	public static int[] shift (int[] r, int dx, int dy) {
		return new int[] {r[0]+dx, r[1]+dy, r[2]+dx, r[3]+dy};
	}

	/**
	 * Shrinks a rectangle by the given insets.
	 * @param r rectangle as [x1, y1, x2, y2]
	 * @param d array as [ l, b, r, t ]
	 */
	public static int[] shrink (int[] r, int[] d) {
		return new int[] {r[0]+d[0], r[1]+d[1], r[2]-d[2], r[3]-d[3]};
	}

}
