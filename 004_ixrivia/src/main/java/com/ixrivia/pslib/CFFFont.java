/*
 * Writes a CFF font as a PostScript FontSet resource. It emits the DSC header, then copies the raw
 * CFF table from the font file, starting at the metric's cff_offset, inside a StartData block in
 * 16 KB chunks. The metric must be a TTMetric for the casts to succeed.
 */
package com.ixrivia.pslib;

import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.fonts.TTMetric;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.SeekableInputOffsetFilter;

import java.io.IOException;

/**
 * Generate PS code from CFF fonts (just writes a full program).
 */
public class CFFFont {
	FontDescriptor fdesc;

	public CFFFont(FontDescriptor fd) {
		fdesc = fd;
	}

	public void write(PSOutputStream out) throws IOException {
		Metric mtx = fdesc.record.getMetric();

		// Setting Global Resources
		out.println("%!PS-Adobe-3.0 Resource-FontSet");
		out.println("%%DocumentNeededResources: ProcSet (FontSetInit)");
		out.println("%%Title: (FontSet/" + mtx.fontName + ")");
		out.println("%%Version: 1.000");
		out.println("%%EndComments");
		out.println("%%IncludeResource: ProcSet (FontSetInit)");
		out.println("%%BeginResource: FontSet (" + mtx.fontName + ")");
		out.println("/FontSetInit /ProcSet findresource begin");

		SeekableInput raf = fdesc.record.openSeekableFontStream();
		SeekableInputOffsetFilter cff_stream = new SeekableInputOffsetFilter(raf, ((TTMetric)mtx).cff_offset);

		try {

			// copy CFF table
			long len = ((TTMetric)mtx).cff_length;
			String startDataHeader = "/" + mtx.fontName + " " + len + " StartData";
			// The byte count covers the StartData line, its newline and the data: for font "F" and
			// len 1000, the 17-character header gives 1018.
			out.println("%%BeginData: " + (len + startDataHeader.length() + 1) + " Binary Bytes");
			out.println(startDataHeader);

			byte buf[] = new byte[16*1024];
			while (len > 0) {
				int chunksize = (int) (len < buf.length ? len : buf.length);
				len -= chunksize;
				cff_stream.read(buf, 0, chunksize);
				out.write(buf, 0, chunksize);
			}
			// If the data is followed by an explicit newline character,
			// that newline is not considered part of the data.
			out.println();

		} catch (Exception e) {
			// Read errors go to the error handler, and the EndData and EndResource lines are still
			// written afterwards.
			out.doc.errorHandler.exception("Broken font file '" + fdesc.record.fontfile + "'.", e);

		} finally {
			cff_stream.close();
			raf.close();
		}

		out.println("%%EndData");
		out.println("%%EndResource");
	}
}
