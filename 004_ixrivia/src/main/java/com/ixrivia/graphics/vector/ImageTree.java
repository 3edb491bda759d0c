package com.ixrivia.graphics.vector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * This class represents a vector image graphic tree.
 *
 */
public class ImageTree
{
	/**
	 * Image width.
	 */
	public double width;
	
	/**
	 * Image height.
	 */
	public double height;
	
	/**
	 * Start Point X
	 */	
	public double startX;
	
	/**
	 * Start Point Y
	 */
	public double startY;
	
	/**
	 * Root of image tree.
	 */
	public GraphicObject root=null;

	/**
	 * Constructs graphics image tree.
	 * @param	startX 	 	start X
	 * @param	startY 	 	start Y
	 * @param	width		image width.
	 * @param	height		image height.
	 */
	public ImageTree(double startX, double startY, double width, double height)
	{
		this.startX = startX;
		this.startY = startY;
		this.width=width;
		this.height=height;
	}
	
	/**
	 * Constructs graphics image tree.
	 * @param	width		image width.
	 * @param	height		image height.
	 */
	public ImageTree(double width, double height)
	{
		startX = 0;
		startY = 0;
		this.width=width;
		this.height=height;
	}

	/**
	 * Dumps PostScript code.
	 * @param			os				output stream.
	 * @param			padding			padding string.
	 */
	public void dump(PrintStream os, String padding) throws IOException
	{
		// The padding argument is not used; indentation is fixed. root must be set before calling,
		// or this throws NullPointerException.
		os.println("%<imagetree width=\""+width+"\" height=\""+height+"\">");
		// The page size is taken from width and height. startX and startY play no part in the
		// output.
		os.println("  <</PageSize ["+width+" "+height+"]>> setpagedevice");
		root.dump(os,"  ");
		os.println("  showpage");
		os.println("%</imagetree>");
	}

	/**
	 * Demo entry point. Writes to the file named by the first argument, or to standard output when
	 * no argument is given.
	 */
	public static void main(String[] args) throws Exception
	{
		FileOutputStream fw=null;
		if(args.length>0)
			fw=new FileOutputStream(args[0]);

		// Create graphics image tree

		ImageTree image=new ImageTree(576,792);
		Path p=new Path();
		p.stroke=new StrokeSpec(new OpaqueColor.RGB(0,0.33,0.33),2.0);
		p.moveto(50,350);
		p.lineto(100,325);
		p.arcto(25,25,-0.5235987755982988,false,true,150,300);
		p.lineto(200,275);
		p.arcto(25,50,-0.5235987755982988,false,true,250,250);
		p.lineto(300,225);
		p.arcto(25,75,-0.5235987755982988,false,true,350,200);
		p.lineto(400,175);
		p.arcto(25,100,-0.5235987755982988,false,true,450,150);
		p.lineto(500,125);

		// Any GraphicObject can be the root; here it is a bare path with no enclosing group.
		image.root=p;

		// Dump PostScript image

  		image.dump((fw==null)?System.out:new PrintStream(fw),"");
	}
}
