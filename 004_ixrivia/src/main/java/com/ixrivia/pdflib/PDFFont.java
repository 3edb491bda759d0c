package com.ixrivia.pdflib;

import com.ixrivia.fonts.AFMMetric;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;

import java.util.StringTokenizer;

// PDFFont is top level class that defines basic properties of all fonts.
// It includes Font name, subset name, some flags and methods to produce the concrete font 
public abstract class PDFFont extends PDFObject
{

	// if 1- fixed width else no
	static final int FIXEDWIDTH = 1; 
	// if 1- Serif else no
	static final int SERIF = 2;
	// if 1- Symbol else no
	static final int SYMBOL = 4;
	// if 1- Script else no
	static final int SCRIPT = 8;
	// if 1- AdobeStandard else no
	static final int ADOBESTANDARD = 32;
	// if 1- italic else no
	static final int ITALIC = 64;
	// if 1- small caps else no
	static final int SMALLCAPS = 131072;
	// if 1- force bold else no
	static final int FORCEBOLD = 262144;

	static final int LAST_MODE = 7;

	// enable font subsetting
	boolean enableSubset;

	// font descriptor with the font record and metrics
	FontDescriptor descriptor;

        // current encoding table
	int encoding;

	// true name of the font
	String fontName;

	// get the PDF object type
	String getType () { return "Font"; }

	// get the out Font type
	abstract String getSubType ();

        // constructor of PDFFont, where id is an IndirectObject, descriptor is a FontDescriptor instance
	public PDFFont (IndirectObject id, FontDescriptor descriptor) 
	{
		super (id);
		this.descriptor = descriptor;
		// Whitespace is removed so the name can be written as a PDF name.
		StringTokenizer st =
			new StringTokenizer (descriptor.record.getMetric ().fontName);
		fontName = "";
		while (st.hasMoreTokens ())
			fontName += st.nextToken ();
		// An empty subsetName means no prefix on the base font name.
		subsetName = "";
		enableSubset = true;
	}

	// String with subset name
	String subsetName;

	void setEnableSubset (boolean e)
	{
		enableSubset = e;
	}

	boolean getEnableSubset ()
	{
		return enableSubset;
	}

	void writeBody (PDFOutputStream out)
	{
		out.println ("/Subtype/" + this.getSubType ());
		writeAddInfo (out);
		// The subset prefix, when set, is placed directly before the font name.
		out.println ("/BaseFont/" + subsetName + this.fontName);
	}

	abstract void writeAddInfo (PDFOutputStream out);

	void subsetName ( ) {
		subsetName = "";
		// The tag uses the low nibbles of num from lowest up, each added to 'A': 6,5,4,3,2,1 gives
		// "GFEDCB+".
		int num = 0x123456;
		for (int i = 0; i < 6; i++)
		{
			int vsi = (num >> (i * 4)) & 0xf;
			subsetName = subsetName + (char)('A' + vsi);
		}
		subsetName = subsetName + '+';
	}

	int make_fontflags ( ) {
		Metric mtx = descriptor.record.getMetric ();
		int flags = 0;
		if (mtx.isFixedPitch)
			flags |= FIXEDWIDTH;
		// A font is marked symbolic unless it is an AFM font using AdobeStandardEncoding.
		if (mtx instanceof AFMMetric)
		{
			if (((AFMMetric) mtx).encodingScheme.equals ("AdobeStandardEncoding"))
				flags |= ADOBESTANDARD;
			else
				// We do not support Serif font check.
				flags |= SYMBOL;
		}
		else
			// we do not know how to decide - is font symbolic or not
			flags |= SYMBOL;

		// A negative italic angle marks the font as italic.
		if (mtx.italicAngle < 0.0f)
			flags |= ITALIC;

		// A weight of "Bold", in any case, sets the force-bold flag.
		if ((mtx.weight != null) && (mtx.weight.equalsIgnoreCase ("Bold")))
			flags |= FORCEBOLD;

		return flags;
	}

	abstract void writeSubObjects (PDFOutputStream out);
}
