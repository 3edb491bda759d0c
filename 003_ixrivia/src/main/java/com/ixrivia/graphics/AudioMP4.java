/*
 * Handles audio/mp4 media by passing its source bytes through unchanged, optionally wrapping each
 * chunk in record framing supplied by a coordinator.
 */
package com.ixrivia.graphics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioMP4 extends Media {

	public AudioMP4() {
		mimetype = "audio/mp4";
	}
	
	public void parse() throws IOException, ImageFormatException {
		canCopyData = true;
		setDimensions();
	}
	
	public void copyData(OutputStream w, ObjectRecordCoordinator coordinator) throws IOException, ImageFormatException {
		InputStream is = openImageStream();
		try {
			// Sizing the buffer to the record length keeps every chunk within one record; without
			// a coordinator, plain 8192-byte chunks are copied.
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
			is.close();
		}
	}

}
