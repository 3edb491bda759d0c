package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A node of a vector image graphic tree.
 *
 */
public abstract class GraphicObject
{
	/**
	 * Dumps PostScript code.
	 * @param			os				output stream.
	 * @param			padding			padding string.
	 */
	public abstract void dump(PrintStream os, String padding) throws IOException;
}
