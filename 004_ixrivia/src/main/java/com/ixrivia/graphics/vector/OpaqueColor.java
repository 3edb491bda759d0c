package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * This abstract class represents an opaque color.
 *
 */public abstract class OpaqueColor extends PaintSpec
{
	/**
	 * This class represents RGB color.
	 *
	 */
	public static class RGB extends OpaqueColor
	{
		/**
		 * Components are stored unchecked and written straight into setrgbcolor. The 0..1 range is
		 * the caller's duty.
		 */
		public double r, g, b;

		/**
		 * Constructs RGB opaque color.
		 * @param	r		red, must be between 0 anf 1.
		 * @param	g		green, must be between 0 anf 1.
		 * @param	b		blue, must be between 0 anf 1.
		 */
		public RGB(double r, double g, double b)
		{
			this.r=r;
			this.g=g;
			this.b=b;
		}

		/**
		 * Dumps PostScript code.
		 * @param			os				output stream.
		 * @param			padding			padding string.
		 */
		public void dump(PrintStream os, String padding) throws IOException
		{
			os.println(padding+"%<rgb-color red=\""+r+"\" "+"green=\""+g+"\" "+"blue=\""+b+"\">");
			os.println(padding+"  "+r+" "+g+" "+b+" setrgbcolor");
			os.println(padding+"%</rgb-color>");
		}
	}

	/**
	 * This class represents grayscale color.
	 *
	 */
	public static class Grayscale extends OpaqueColor
	{
		/**
		 * Stored unchecked. In setgray, 0 is black and 1 is white.
		 */
		public double g;

		/**
		 * Constructs grayscale color.
		 * @param	g		gray, must be between 0 (black) anf 1 (white).
		 */
		public Grayscale(double g)
		{
			this.g=g;
		}

		/**
		 * Dumps PostScript code.
		 * @param			os				output stream.
		 * @param			padding			padding string.
		 */
		public void dump(PrintStream os, String padding) throws IOException
		{
			os.println(padding+"%<grayscale gray=\""+g+"\">");
			os.println(padding+"  "+g+" setgray");
			os.println(padding+"%</grayscale>");
		}
	}

	/**
	 * This class represents CMYK color.
	 *
	 */
	public static class CMYK extends OpaqueColor
	{
		/**
		 * Stored unchecked and written in c m y k order to setcmykcolor.
		 */
		public double c, m, y, k;

		/**
		 * Constructs CMYK opaque color.
		 * @param	c		cyan, must be between 0 anf 1.
		 * @param	m		magenta, must be between 0 anf 1.
		 * @param	y		yellow, must be between 0 anf 1.
		 * @param	k		black, must be between 0 anf 1.
		 */
		public CMYK(double c, double m, double y, double k)
		{
			this.c=c;
			this.m=m;
			this.y=y;
			this.k=k;
		}

		/**
		 * Dumps PostScript code.
		 * @param			os				output stream.
		 * @param			padding			padding string.
		 */
		public void dump(PrintStream os, String padding) throws IOException
		{
			os.println(padding+"%<cmyk-color cyan=\""+c+"\" "+"magenta=\""+m+"\" yellow=\""+y+"\" black=\""+k+"\">");
			os.println(padding+"  "+c+" "+m+" "+y+" "+k+" setcmykcolor");
			os.println(padding+"%</cmyk-color>");
		}
	}

	/**
	 * This class represents a spot color.
	 *
	 */
	public static class SpotColor extends OpaqueColor
	{
		/**
		 * Apply tint.
		 */
		public double tint;

		/**
		 * Colorant alternate.
		 */
		public OpaqueColor altcolor;

		/**
		 * Colorant name.
		 */
		public String colorant;

		/**
		 * Constructs spot color with cmyk alternate.
		 * @param	tint		apply tint.
		 * @param	colorant	colorant name.
		 * @param	c		cyan, must be between 0 anf 1.
		 * @param	m		magenta, must be between 0 anf 1.
		 * @param	y		yellow, must be between 0 anf 1.
		 * @param	k		black, must be between 0 anf 1.
		 */
		public SpotColor(double tint, String colorant, double c, double m, double y, double k)
		{
			// The alternate is built from the given components and kept in altcolor. dump() does
			// not read it.
			this.colorant=colorant;
			this.tint=tint;
			this.altcolor=new OpaqueColor.CMYK(c,m,y,k);
		}

		/**
		 * Constructs spot color with grayscale alternate.
		 * @param	tint		apply tint.
		 * @param	colorant	colorant name.
		 * @param	g		gray, must be between 0 (black) anf 1 (white).
		 */
		public SpotColor(double tint, String colorant, double g)
		{
			this.colorant=colorant;
			this.tint=tint;
			this.altcolor=new OpaqueColor.Grayscale(g);
		}

		/**
		 * Constructs spot color with grayscale alternate.
		 * @param	tint		apply tint.
		 * @param       colorant        colorant name.
		 */
			public SpotColor(double tint, String colorant)
		{
			this.colorant=colorant;
			this.tint=tint;
			// With no alternate given, it defaults to gray 0.0, which is black.
			this.altcolor=new OpaqueColor.Grayscale(0.0);
		}

		/**
		 * Dumps PostScript code.
		 * @param			os				output stream.
		 * @param			padding			padding string.
		 */
		public void dump(PrintStream os, String padding) throws IOException
		{
			os.println(padding+"%<spot-color colorant=\""+colorant+"\" "+"tint=\""+tint+"\">");		// NYI
			// colorant and altcolor are ignored here. The tint becomes the black component, so
			// tint 0.4 writes "0 0 0 0.4 setcmykcolor".
			os.println(padding+"   0 0 0 "+tint+" setcmykcolor");
			os.println(padding+"%</spot-color>");
		}
	}

	/**
	 * This class represents registration color.
	 *
	 */
	public static class Registration extends OpaqueColor
	{
		/**
		 * Apply tint.
		 */
		public double tint;

		/**
		 * Constructs registration color.
		 * @param	tint		apply tint.
		 */
		public Registration(double tint)
		{
			this.tint=tint;
		}

		/**
		 * Dumps PostScript code.
		 * @param			os				output stream.
		 * @param			padding			padding string.
		 */
		public void dump(PrintStream os, String padding) throws IOException
		{
			os.println(padding+"%<registration-color tint=\""+tint+"\">");
			// Gray is the inverse of tint: tint 1 writes 0 setgray (black), and tint 0.25 writes
			// 0.75.
			os.println(padding+"  "+(1-tint)+" setgray");
			os.println(padding+"%</registration-color>");
		}
	}
}
