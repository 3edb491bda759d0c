package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;

// A OneByteFont class is top level class that defines basic properties of one byte fonts.
// It includes embedding of font files, producing font descriptors, ToUnicode CMaps 
// and output code and width of used glyphs

public abstract class OneByteFont extends PDFFont
{
	// a CMap object
	CMap cmap;

	// a PDF Font Descriptor
	PDFFontDescriptor pdfFontDescriptor;

	// a PDF Encoding object
	PDFEncoding pdfEncoding;

	abstract String getSubType ();

	// construct a new instance of OneByteFont, where id is an IndirectObject
	OneByteFont (IndirectObject id, FontDescriptor descriptor, int encoding)
	{
		super (id, descriptor);
		this.encoding = encoding;

		// The subset prefix is used only when subsetting is enabled and the font is both subset
		// and embedded.
		if (enableSubset && descriptor.record.subset && descriptor.record.embed)
			subsetName ();
	}

        /**
         * Returns null for the builtin type 1 and unknown types; type 0 needs pdfEncoding created
         * first.
         */
        String getEncoding (Encoding enc) {
                String encodingName = null;
                switch (enc.encoding_type)
                        {
                        case 0:
                                // custom encoding
                                encodingName = pdfEncoding.getID ().toStringR ();
                                break;

                        case 2:
                                encodingName = "/WinAnsiEncoding";
                                break;

                        case 3:
                                encodingName = "/MacRomanEncoding";
                                break;

                        case 4:
                                encodingName = "/MacExpertEncoding";
                                break;

                        default:
                                break;

                        }
                return encodingName;
        }
        
        void writeEncoding (PDFOutputStream out, Encoding enc)
	{
		// type 1 is the font's builtin encoding, nothing to write
		if (enc.encoding_type != 1)
		{
			// The custom encoding object is created here, before getEncoding reads its reference.
			if (enc.encoding_type == 0)
			{
				// custom encoding
				pdfEncoding = new PDFEncoding (new IndirectObject (out.lastObjectNumber++), enc);
			}
			out.println ("/Encoding " + getEncoding (enc));
		}

	}

	// Write all nessessary Additional Information about Font
        void writeAddInfo (PDFOutputStream out) {
            Metric mtx = descriptor.record.getMetric(); // get glyph metrics
            Encoding enc_original = (Encoding)descriptor.encodingTable.get(encoding);
            Encoding enc = null;
            
            // When subsetting or using a non-default encoding, the encoding is rebuilt to hold
            // only glyphs the document uses.
            if (descriptor.record.subset || encoding != 0) {
                     enc = new Encoding();
                     enc.encoding_type = enc_original.encoding_type;
                     boolean usedGlyphs = false;  // we should ensure later that there are some characters used, 
                                                  // otherwise font is not valid 
                     for (int code = 0; code < 256; code++) {
                     char uni = enc_original.byte2uni[code];
                     
                     // Byte codes that map to '\0' are unassigned and are skipped.
                     if (uni != '\0'  &&  descriptor.used.checkGlyph(uni)) {
                       enc.uni2byte.put(new Character(uni), new Integer(code));
                       enc.table[code] = mtx.ucm(uni); // get ucm by unicode
                       enc.byte2uni[code] = uni;
                       usedGlyphs = true;
                      }
                    }
                    // At least one code is needed for FirstChar and LastChar; a space is added,
                    // using the missing glyph metrics if there is no space.
                    if (!usedGlyphs) {  // add space character to encoding
                       CharMetrics cm = mtx.ucm(' ');
                       if (cm == null) cm = mtx.missingGlyph;
                       enc.assignCode(' ', cm);
                    }
                  } else {
                    // keep builtin encoding as is
                    enc = enc_original;
                  }

            int firstcode = enc.getFirstCode();
            int lastcode = enc.getLastCode();

            if ((firstcode == -1) || (lastcode == -1)) {
              throw new PDFException("Internal error: empty encoding");
            }

            out.println("/FirstChar " + firstcode);
            out.println("/LastChar " + lastcode);
            out.print("/Widths [");

            for (int i = firstcode; i <= lastcode; i++) {
                // A line break replaces the separator before codes 15, 31, 47 and so on; code 0
                // gets no leading separator.
                if ((i % 16) == 15) {
                     out.println();
                } else if (i > 0) {
                     out.print(" ");
                }
                // Codes without a glyph get width 0.
                if (enc.table[i] == null) {
                     out.print("0");
                } else {
                     out.print(PDFOutputStream.pdf_float(enc.table[i].wx));
                }
            }

            out.println("]");

            // making new Encoding
            writeEncoding (out, enc);
            //making new PDFFontDescriptor
            pdfFontDescriptor = new PDFFontDescriptor (new IndirectObject (out.lastObjectNumber++),
                    descriptor, subsetName + mtx.fontName, make_fontflags (), enableSubset);
            // making new CMap
            cmap = new CMap (new IndirectObject (out.lastObjectNumber++), descriptor, enc, enableSubset);

            out.println ("/FontDescriptor " + pdfFontDescriptor.getID ().toStringR ());
            out.println ("/ToUnicode " + cmap.getID ().toStringR ());
        }

	// writes all SubObjects
	void writeSubObjects (PDFOutputStream out)
	{
		// pdfFontDescriptor stays null until writeAddInfo runs; objects are written in the order
		// their numbers were taken.
		if (pdfFontDescriptor != null)
		{
			if (pdfEncoding != null)
				pdfEncoding.write (out);
			pdfFontDescriptor.write (out);
			cmap.write (out);
		}
	}
}
