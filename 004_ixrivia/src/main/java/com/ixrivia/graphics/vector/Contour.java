package com.ixrivia.graphics.vector;

/**
 * A shape that can be filled and stroked: a path or a text.
 *
 */
public abstract class Contour extends GraphicObject
{
	/**
	 * The fill paint; null means no fill.
	 */
	public PaintSpec fill = null;

	/**
	 * The stroke; no stroke is drawn when it or its paint is null.
	 */
	public StrokeSpec stroke = null;

	/**
	 * The fill rule: 0 is nonzero, any other value evenodd.
	 */
	public int fillRule = 0;

	/**
	 * The clip rule, coded as the fill rule.
	 */
	public int clipRule = 0;

	/**
	 * The fill opacity, 0..1.
	 */
	public double fillOpacity = 1;

	/**
	 * The stroke opacity, 0..1.
	 */
	public double strokeOpacity = 1;

	/**
	 * Default constructor.
	 */
	public Contour()
	{}

	/**
	 * Packing of contour properties.
	 */
	public Contour(PaintSpec f, StrokeSpec s, int fr, int cr, double fo, double so)
	{
		fill = f;
		stroke = s;
		fillRule = fr;
		clipRule = cr;
		fillOpacity = fo;
		strokeOpacity = so;
	}
}
