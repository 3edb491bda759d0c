package com.ixrivia.pslib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.util.Hashtable;

import java.io.IOException;
import java.util.Enumeration;

/** Generate a PS code for fonts used in a PS document (embedded Type 1,
 *  TrueType and CFF fonts, re-encoded fonts).
 *
 */

public class Fonts {

	/** A list of re-encoded fonts (FontDescriptor's) for special 8-bit encoding codes. */
	private Hashtable reencodedFonts = new Hashtable();

	/** Get a PS name of the font (embedded, if necessary, or re-encoded). */
	String getPSFontName(FontDescriptor fd, int encoding) {
		// The name is "fontName.encoding", e.g. "Helvetica.0"; the encoding is later recovered
		// from the text after the last '.', so dots inside the font name are harmless.
		String fullname = fd.record.getMetric().fontName + "." + encoding;
		reencodedFonts.put(fullname, fd);
		return fullname;
	}

	void write(PSOutputStream out, Hashtable fontState) throws IOException {
		Enumeration e = fontState.keys();
		// Write out embedded fonts
		while (e.hasMoreElements()) {
			FontDescriptor fdesc = (FontDescriptor) fontState.get(e.nextElement());
			if (fdesc.record.embed) {

				// CFF fonts get no wrapper here because CFFFont writes its own resource header;
				// this test and the one after the switch must stay in step.
				if (!fdesc.record.getMetric().isCFF)
					out.print("\n%%BeginResource: font " + fdesc.record.getMetric().fontName + "\n");
				switch (fdesc.record.datatype) {
					case 1: new T1Font(fdesc).write(out); break;
					case 2: new TTFont(fdesc).write(out); break;
					case 3:
					// CFF embedding needs LanguageLevel 3; below that the font is reported and
					// left out.
					case 4: if (out.doc.LANGUAGE_LEVEL < 3) {
							out.doc.errorHandler.error("CFF font embedding is a feature of Postscript Level 3; font " + fdesc.record.getMetric().fontName + " not embed");
						} else {
							new CFFFont(fdesc).write(out);
						}
						break;
					default: out.doc.errorHandler.error("Unsupported font type in PSDocument.setfont() for font " + fdesc.record.getMetric().fontName);
				}
				if (!fdesc.record.getMetric().isCFF) out.print("\n%%EndResource\n");
			}
		}

		// Writes postscript code to reencode standard fonts
		e = reencodedFonts.keys();
		while (e.hasMoreElements()) {
			String fullname         = (String) e.nextElement();
			int encoding            = new Integer(fullname.substring(fullname.lastIndexOf(".")+1)).intValue();
			FontDescriptor fdesc    = (FontDescriptor) reencodedFonts.get(fullname);

			// write down array of std font encoding
			Encoding enc_original   = (Encoding) fdesc.encodingTable.get(encoding);

			out.print("/"+fullname+".enc [ ");
			Encoding enc = null;

			// Subset fonts and non-zero encodings get a fresh encoding holding only the used
			// glyphs below 256; otherwise the original encoding is written unchanged.
			if (fdesc.record.subset || encoding != 0) {
				enc = new Encoding();

				boolean usedGlyphs = false;
				// builds the sub encoding for all used characters below 256

				Metric mtx = fdesc.record.getMetric();

				for (int i = 0; i<256; i++) {
					char ch = enc_original.byte2uni[i];
					if (ch != 0 && fdesc.used.checkGlyph(ch)) {
						enc.uni2byte.put(ch, new Integer(i));
						enc.table[i] = mtx.ucm(ch);
						enc.byte2uni[i] = ch;
						usedGlyphs = true;
					}
				}
				// no glyph used: assign at least a space
				if (!usedGlyphs) {
					CharMetrics cm = mtx.ucm(' ');
					if (cm == null) cm = mtx.missingGlyph;
					enc.assignCode(' ', cm);
				}
			} else enc = enc_original;

			int lastcode = enc.getLastCode();

			// The array covers codes 0 to lastcode, with unassigned codes written as /.notdef and
			// a line break before every eighth entry.
			for (int i = 0; i<=lastcode; i++) {
				if (i%8 == 7)
					out.println();
				else
					out.print(" ");
				if (enc.table[i] == null)
					out.print("/.notdef");
				else
					out.print("/" + enc.table[i].n);
			}
			out.println("] def");
			out.println("/" + fullname + " /" + fdesc.record.getMetric().fontName + " " + fullname + ".enc REENCODEFONT");
		}
	}

}
