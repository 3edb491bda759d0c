package com.ixrivia.graphics.vector;

import com.ixrivia.graphics.Image;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Placeholder for external image.
 *
 */
public class ExternalImage extends GraphicObject
{
	/**
	 * Image.
	 */
	public final Image image;

	/**
	 * Constructs a vector image.
	 * @param			image		image.
	 */
	public ExternalImage(Image image)
	{
		this.image=image;
	}

	/**
	 * Dumps PostScript code.
	 * @param			os				output stream.
	 * @param			padding			padding string.
	 */
	public void dump(PrintStream os, String padding) throws IOException
	{
		// Every value in the marker and the filled box comes from the wrapped image, so image must
		// be non-null when dump runs.
		os.println(padding+"%<image source=\""+image.source+"\" "+"mimetype=\""+image.mimetype+"\" "+"width=\""+image.width+"\" "+"height=\""+image.height+"\">");		
		os.println(padding+"  gsave");
		os.println(padding+"    0.75 setgray 0 0 "+image.width+" "+image.height+" rectfill");
		os.println(padding+"  grestore");
		os.println(padding+"%</image>");
	}
}
