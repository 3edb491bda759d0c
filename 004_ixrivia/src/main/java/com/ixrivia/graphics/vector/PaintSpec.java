package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * This abstract class represents a paint: a color, a gradient or a pattern.
 *
 */
public abstract class PaintSpec
{
	/**
	 * Dumps PostScript code that sets the paint.
	 * @param			os				output stream.
	 * @param			padding			padding string.
	 */
	public abstract void dump(PrintStream os, String padding) throws IOException;
}
