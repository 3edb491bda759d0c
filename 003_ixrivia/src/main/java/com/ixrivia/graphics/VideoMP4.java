/*
 * Handles video/mp4 media by streaming its source bytes unchanged to an output, optionally framing
 * each chunk through a coordinator.
 */
package com.ixrivia.graphics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoMP4 extends Media {
	
	public VideoMP4() {
		mimetype = "video/mp4";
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
			// Closing in finally releases the source stream even when a read, write or coordinator
			// call throws.
			is.close();
		}
	}
}
