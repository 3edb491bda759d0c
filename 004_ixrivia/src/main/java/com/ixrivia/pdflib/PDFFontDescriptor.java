package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;

import java.util.StringTokenizer;

// PDFFontDescriptor class describes a font dictionary and controls font subsetting. 
public class PDFFontDescriptor extends PDFObject
{
	PDFFontFile fontFile;
	FontDescriptor descriptor;
	boolean enableSubset;
	int flags;
	String fontName;

	// a constructor of a PDF font descriptor class.
        // Parameters: id - IndirectObject instance, fd - FontDescriptor instance
        // fn - font name
        // ff - Font flags. The flags value consists of only one current bit as defined. 
        //   A font descriptor must specify exactly one of the Symbolic or Non-Symbolic flags.
        //   A font possesses one of the Symbolic flags, if glyphs of the font are used without Encoding
        //  es - true if subsetting enabled 
	PDFFontDescriptor (IndirectObject id, FontDescriptor fd, String fn, int ff, boolean es)
	{
		super (id);
		descriptor = fd;
		// Whitespace is removed so the name can be written as a PDF name.
		StringTokenizer st = new StringTokenizer (fn);
		fontName = "";
		while (st.hasMoreTokens ())
			fontName += st.nextToken ();
		flags = ff;
		enableSubset = es;
	}

	String getType () { return "FontDescriptor"; }

	void writeBody (PDFOutputStream out)
	{
		Metric mtx = descriptor.record.getMetric ();

		out.println ("/FontName /" + fontName);
		out.println ("/Ascent " + PDFOutputStream.pdf_float (mtx.ascender));
		out.println ("/Descent " + PDFOutputStream.pdf_float (mtx.descender));
		out.println ("/CapHeight " + PDFOutputStream.pdf_float (mtx.capHeight));	
		out.println ("/Flags " + flags);
		out.println ("/FontBBox ["
			     + PDFOutputStream.pdf_float (mtx.fontBBox[0]) + " "
			     + PDFOutputStream.pdf_float (mtx.fontBBox[1]) + " "
			     + PDFOutputStream.pdf_float (mtx.fontBBox[2]) + " "
			     + PDFOutputStream.pdf_float (mtx.fontBBox[3]) + "]");
		out.println ("/ItalicAngle " + PDFOutputStream.pdf_float (mtx.italicAngle));
		out.println ("/StemV " + PDFOutputStream.pdf_float (mtx.stdVW));

		// Float.MIN_VALUE marks an absent metric, and then the key is omitted.
		if (mtx.stdHW != Float.MIN_VALUE)
			out.println ("/StemH " + PDFOutputStream.pdf_float (mtx.stdHW));
		if (mtx.xHeight != Float.MIN_VALUE)
			out.println ("/XHeight " + PDFOutputStream.pdf_float (mtx.xHeight));
		if (descriptor.record.embed)
		{
			// font data types: 2 - TrueType, 3 and 4 - CFF based, 1 - Type 1
			if (descriptor.record.datatype == 2)
				fontFile =
					new TTFontFile (new IndirectObject (out.lastObjectNumber++),
					                descriptor, enableSubset);
			else if (descriptor.record.datatype == 3 || descriptor.record.datatype == 4)
				fontFile =
					new CFFFontFile (new IndirectObject (out.lastObjectNumber++),
					                descriptor, enableSubset);
			else if (descriptor.record.datatype == 1)
				fontFile =
					new T1FontFile (new IndirectObject (out.lastObjectNumber++),
					                descriptor, enableSubset);


			// The font file's object number is taken while writing the body, and the file is
			// written in writeSubObjects.
			out.println ("/" + fontFile.pdfFontType () + " " + fontFile.getID ().toStringR ());

		}
	}

	void writeSubObjects (PDFOutputStream out)
	{
		// Must match the embed test in writeBody, which is the only place fontFile is created.
		if (descriptor.record.embed)
			fontFile.write (out);
	}
}
