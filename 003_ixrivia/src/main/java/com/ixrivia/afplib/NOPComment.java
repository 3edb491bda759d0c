package com.ixrivia.afplib;

/** describes an NOP tag. */
public class NOPComment {
	/**
	 * -1 for x and y means no position.
	 */
	public final int x, y;
	public final String comment;
	/** if true the comment will appear before the page begins. */
	public final boolean beforePageBegin;
	public NOPComment(int x, int y, String comment, boolean beforePageBegin) {
		super();
		this.x = x;
		this.y = y;
		this.comment = comment;
		this.beforePageBegin = beforePageBegin;
	}
	/** use point to obtain x,y. point can be null.*/
	public NOPComment(Point2D point, String comment, boolean beforePageBegin) {
		// A null point gives (-1, -1), the same as the constructors without a position.
		this(point != null? point.getX():-1, point != null? point.getY():-1, comment, beforePageBegin);
	}
	public NOPComment(String comment, boolean beforePageBegin) {
		this(-1, -1, comment, beforePageBegin);
	}
	/**
	 * Defaults to appearing after the page begins.
	 */
	public NOPComment(String comment) {
		this(-1, -1, comment , false);
	}
}
