/*
 * Copies an EPS image's PostScript section, psLength bytes from psOffset, between BeginDocument
 * and EndDocument in 8 KB chunks. The short name is the display string after its last '/', and the
 * bounding box prefers the high-resolution one.
 */
package com.ixrivia.pslib;

import com.ixrivia.graphics.EPSImage;
import com.ixrivia.util.SeekableInput;

import java.io.IOException;

public class EPS {

	EPSImage eps = null;

	String shortname;
	double[] bbox;

	public EPS(EPSImage epsImage) {
		eps = epsImage;
		shortname =eps.toDisplayString();
		int ind = shortname.lastIndexOf('/');
		if (ind!=-1) shortname = shortname.substring(ind+1);
		bbox = eps.hiResBoundingBox;
		if (bbox==null) bbox = eps.boundingBox;
	}

	public void writeEPS(PSOutputStream out) throws IOException {
		out.println("%%BeginDocument: "+shortname);
		SeekableInput r = eps.openSeekableImageStream();
		try {
	        r.seek(eps.psOffset);
       		byte[] buf = new byte[8*1024];
        	int chunkSize;
        	long datalength = eps.psLength;

			for (; datalength>0; datalength-=chunkSize) {
	        	chunkSize = (datalength < buf.length ? (int)datalength : buf.length);
				int inputLength = r.read(buf, 0, chunkSize);
				if (inputLength<0) break; // end of stream
				out.write(buf, 0, inputLength);
				// A short read ends the copy, so fewer than psLength bytes may be written.
				if (inputLength<chunkSize) break;
			}
		} finally {
			r.close();
		}
		out.println("\n%%EndDocument");
	}

}
