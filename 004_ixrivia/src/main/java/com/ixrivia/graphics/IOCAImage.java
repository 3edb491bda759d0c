/*
 * Scans an IOCA stream for the first three-byte marker D3 A6 FB and reads the unit, resolutions
 * and pixel size that follow it. The image is only ever copied whole, never expanded. copyData
 * streams the file unchanged, optionally wrapping each chunk in a record through the given
 * coordinator.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOCAImage extends BitmapImage {
	
	public IOCAImage() {
		mimetype = "application/vnd.ibm.modcap";
	}
	
	public void parse() throws IOException, ImageFormatException {
		canCopyData = true;
		canExpandData = false;
		SeekableInput in = openSeekableImageStream();
		try {
			// A byte that breaks a partial match stays in ch and is tested again, so D3 D3 A6 FB
			// is still found; with no marker, reading hits the end and the EOFException below is
			// thrown.
			int ch = in.readUnsignedByte();
			for (;;) {
				if (ch != 0xD3) {
					ch = in.readUnsignedByte();
					continue;
				}
				ch = in.readUnsignedByte();
				if (ch == 0xA6) {
					ch = in.readUnsignedByte();
					if (ch == 0xFB) {
						in.skipBytes(3);
						int unit = in.readUnsignedByte();
						int xresol = in.readUnsignedShort();
						int yresol = in.readUnsignedShort();
						pxWidth = in.readUnsignedShort();
						pxHeight = in.readUnsignedShort();
						// The unit byte picks the scale: with unit 0, 3000 becomes 300.0, and with
						// unit 1, 1000 becomes 254.0; any other unit is rejected.
						switch (unit) {
							case 0:
								horzResolution = xresol * 0.1;
								vertResolution = yresol * 0.1;
								break;
							case 1:
								horzResolution = xresol * 0.254;
								vertResolution = yresol * 0.254;
								break;
							default:
								throw new ImageFormatException("Unknown UNITBASE in IOCA image " + toDisplayString(),
									mimetype);
						}
						break;
					}
				}
			}
		} catch (EOFException eofe) {
			throw new ImageFormatException("Premature end of file or corrupt data"
				+ " in IOCA image "
				+ toDisplayString(),
				mimetype);
		} finally {
			in.close();
		}
		setDimensions();
	}
	
	public void copyData(OutputStream os, ObjectRecordCoordinator orc) throws IOException {
		InputStream fin = openImageStream();
		try {
			// With a coordinator each read chunk becomes one record of at most its record length;
			// a short read makes a shorter record.
			byte[] buf = new byte[orc != null ? orc.getRecordLength() : 8192];
			int read;
			while ((read = fin.read(buf)) != -1) {
				if (orc != null) {
					orc.beginRecord(os, read);
				}
				os.write(buf, 0, read);
				if (orc != null) {
					orc.endRecord(os, read);
				}
			}
		} finally {
			fin.close();
		}
	}
	
	public void expandData(OutputStream os, ObjectRecordCoordinator orc)
	    throws ImageFormatException {
	    throw new ImageFormatException("IOCA image '" + toDisplayString()
			+ "' cannot be expanded: not yet implemented");
	}
}
