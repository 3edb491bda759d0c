package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

import org.xml.sax.Attributes;

/**
 * Placeholder for vector barcode.
 *
 */
public class Barcode extends GraphicObject
{
	// Barcode code
	private String code;

	// Barcode type identifyer
	private String type;

	//x-position 
	private double x;

	//y-position 
	private double y;

	/**
	 * Public and mutable. The constructor stores whatever Attributes reference it is given.
	 */
	public Attributes attributes;

	/**
	 * Constructs a barcode placeholder.
	 * @param			code			barcode code.
	 * @param			type			barcode type.
	 * @param			x				x-position.
	 * @param			y				y-position.
	 * @param			attributes		barcode attributes.
	 */
	public Barcode(String code, String type, double x, double y, Attributes attributes) {
		// Only code, type and attributes are recorded here. The x and y arguments go into no
		// field, and dump() reads none of these values.
		setCode(code);
		setType(type);
		this.attributes = attributes;
	}

	/**
	 * Dumps PostScript code.
	 * @param			os				output stream.
	 * @param			padding			padding string.
	 */
	public void dump(PrintStream os, String padding) throws IOException
	{
		os.println(padding+"%<image source=\""+"\" "+"mimetype=\""+"\" "+"width=\""+"\" "+"height=\""+"\">");		
		os.println(padding+"  gsave");
		os.println(padding+"    0.75 setgray 0 0 "+" "+" rectfill");
		os.println(padding+"  grestore");
		os.println(padding+"%</image>");
	}

	/**
	 * Get barcode code.
	 * @return the barcode code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Set barcode code.
	 * @param code the code.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Get barcode type.
	 * @return the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set barcode type.
	 * @param type the type.
	 */
	public void setType(String type) {
		this.type = type;
	}
}
