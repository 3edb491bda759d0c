/*
 * Handles QuickTime video media by copying its source stream byte for byte to an output, with
 * optional per-chunk record framing from a coordinator.
 */
package com.ixrivia.graphics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Quicktime extends Media {	

	public Quicktime() {
		mimetype = "video/quicktime";
	}
	
	public void parse() throws IOException, ImageFormatException {
		canCopyData = true;
		setDimensions();
	}
	
	public void copyData(OutputStream w, ObjectRecordCoordinator coordinator) throws IOException, ImageFormatException {
		InputStream is = openImageStream();
		try {
			byte[] buf = new byte[coordinator != null ? coordinator.getRecordLength() : 8192];
			int n = -1;
			
			// Each chunk is bracketed by beginRecord and endRecord using its actual count n, which
			// can be smaller than the buffer, as on the final read.
			while ((n = is.read(buf)) != -1) {
				if (coordinator != null) {
					coordinator.beginRecord(w, n);
				}
				w.write(buf, 0, n);
				if (coordinator != null) {
					coordinator.endRecord(w, n);
				}
			}
		}
		finally {
			is.close();
		}
	}
}
