/*
 * An axis-aligned box from lower-left (x1,y1) to upper-right (x2,y2); width and height are plain
 * differences and come out negative if the corners are swapped.
 */
package com.ixrivia.pdflib.parser;

public class Rectangle {

	public float x1, y1, x2, y2;

	public Rectangle(float llx, float lly, float urx, float ury) {
		x1 = llx;
		y1 = lly;
		x2 = urx;
		y2 = ury;
	}
	
	public String toString() {
		return "" + x1 + " "+ y1+" "+ x2+" "+ y2;
	}
	
	public float getWidth() {
		return x2-x1;
	}

	public float getHeight() {
		return y2-y1;
	}
}
