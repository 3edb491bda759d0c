/*
 * Writes a custom font encoding as a Differences array of codes and glyph names from firstcode to
 * lastcode, skipping codes with no glyph.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.Encoding;

// PDFEncoding defines custom encoding object for Fonts
public class PDFEncoding extends PDFObject
{
	Encoding enc;

	String getType () { return "Encoding"; }

	PDFEncoding (IndirectObject id, Encoding enc)
	{
		super (id);
		this.enc = enc;
	}

	void writeBody (PDFOutputStream out)
	{
		int tokencount = 1;

		int firstcode = enc.getFirstCode ();
		int lastcode = enc.getLastCode ();

		out.print ("/Differences [" + firstcode);

		for (int i = firstcode; i <= lastcode; i++)
		{
			if (enc.table[i] == null)
			{
				// A gap resets tokencount, so codes 65 and 66 named, 67 empty and 68 named print
				// as 65 with two names, then 68 on a new line.
				tokencount = 0;
				continue;
			}
			else
			{
        if (tokencount == 0)
					out.print ("\n" + i);

				tokencount++;
				out.print ((tokencount % 8 == 0) ? "\n" : " ");
				out.print ("/" + enc.table[i].n);
			}
		}
		out.println("]");
	}

	void writeSubObjects (PDFOutputStream out) { }
}
