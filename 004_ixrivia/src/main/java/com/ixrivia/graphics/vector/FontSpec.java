package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * This class represents a graphics context font.
 *
 */
public class FontSpec
{
	/**
	 * Font family.
	 */
	public String family=null;

	/**
	 * Font weight.
	 */
	public int weight=Integer.MIN_VALUE;

	/**
	 * Font style.
	 */
	public String style=null;

	/**
	 * Font variant.
	 */
	public String variant=null;

	/**
	 * Font size.
	 */
	public double size=0;

	/**
	 * Font horizontal size coefficient.
	 * For example, if font-stretch='0.75' = font-size*0.75.
	 */
	public double stretch=1;
	
	/**
	 * Local font id for AFP.
	 * 
	 */
	public int fontAFPLocalId = 0; 

	/**
	 * Default constructor.
	 */
	public FontSpec()
	{}

	/**
	 * Construcs font specification.
	 * @param	family		family name of the font.
	 * @param	weight		font weight.
	 * @param	style		font style.
	 * @param	variant		font variant.
	 * @param	size		font size in points.
	 * @param	stretch		font horizontal stretch coefficient.
	 */
	public FontSpec(String family, int weight, String style, String variant, double size, double stretch)
	{
		this.family=family;
		this.weight=weight;
		this.style=style;
		this.variant=variant;
		this.size=size;
		this.stretch=stretch;
	}

	/**
	* Copies font specidication.
	* @return copy of this spec.
	*/
	public FontSpec cc()
	{
		// The copy keeps every field except fontAFPLocalId, which starts again at 0.
		return new FontSpec(family,weight,style,variant,size,stretch);
	}

	/**
	 * Dumps PostScript code.
	 * @param			os				output stream.
	 * @param			padding			padding string.
	 */
	public void dump(PrintStream os, String padding) throws IOException
	{
		// family is written after '/' as a PostScript name, so it must not contain spaces or
		// PostScript delimiters.
		os.println(padding+"%<font family=\""+family+"\" "+"weight=\""+weight+"\" "+"style=\""+style+"\" "+"variant=\""+variant+"\" "+"size=\""+size+"\" "+"stretch=\""+stretch+"\">");
		// A stretch of 1 selects the font by plain size. Otherwise only the horizontal scale
		// changes: size 12 with stretch 0.75 gives [9.0 0 0 12.0 0 0].
		if(stretch==1)
			os.println(padding+"  /"+family+" "+size+" selectfont");
		else if(stretch!=1)
			os.println(padding+"  /"+family+" ["+(size*stretch)+" 0 0 "+size+" 0 0] selectfont");		// stretch support
		os.println(padding+"%</font>");
	}
}
