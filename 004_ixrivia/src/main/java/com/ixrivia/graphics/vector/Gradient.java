package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;

import java.io.IOException;
import java.io.PrintStream;

/**
 * This abstract class represents a gradient.
 *
 */
public abstract class Gradient extends PaintSpec
{
	/**
	 * This class represents a gradient stop.
	 *
	 */
	public static class Stop
	{
		/**
		 * Offset.
		 */
		double offset=0;

		/**
		 * Opaque color at offset.
		 */
		OpaqueColor color=null;

		/**
		 * Constructs gradient stop.
		 * @param	off		offset (0..1).
		 * @param	c		opaque color at stop.
		 */
		public Stop(double off, OpaqueColor c)
		{
			// The 0..1 offset range is documented but not checked. Stops are kept in stoplist in
			// the order they are appended.
			offset=off;
			color=c;
		}
	}

	/**
	 * List of gradient stops.
	 */
	public List stoplist=new List();
	
	/**
	 * This class represents a linear gradient.
	 * 
	 */
	
	public static class LinearGradient extends Gradient
	{
		/**
		 * The gradient runs from the begin point (xbeg, ybeg) to the end point (xend, yend).
		 */
		public double xbeg;
		public double ybeg;
		public double xend;
		public double yend;

		/**
		 * Dumps PostScript code.
		 * @param			os				output stream.
		 * @param			padding			padding string.
		 */
		public void dump(PrintStream os, String padding) throws IOException
		{
			// Writes only a marker comment, so neither stoplist nor the coordinates reach the
			// PostScript output.
			os.println(padding+"%<linear-gradient/>");		// NYI
		}		
	
	}
	
	/**
	 * This class represents a radial gradient.
	 * 
	 */
	
	public static class RadialGradient extends Gradient
	{
		/**
		 * Begin and end circles, each given by a centre and a radius.
		 */
		public double xbeg;
		public double ybeg;
		public double rbeg;
		public double xend;
		public double yend;
		public double rend;
		
		/**
		 * Dumps PostScript code.
		 * @param			os				output stream.
		 * @param			padding			padding string.
		 */
		public void dump(PrintStream os, String padding) throws IOException
		{
			os.println(padding+"%<radial-gradient/>");		// NYI
		}		
	}
}
