/*
 * Parses an Encapsulated PostScript image to find where its PostScript, WMF and TIFF sections lie,
 * its bounding box, its size in points and whether it carries a bitmap preview, and can turn that
 * preview into a bitmap image. parse must run first, because getBitmapPreview relies on the
 * offsets, width and height it sets. getBitmapPreview either scales a TIFF preview to the EPS box
 * or builds the nested EPSIPreview, which remembers where the hex preview lines begin.
 * EPSIPreview.expandData later decodes those lines into raw rows. Each method opens its own
 * seekable stream from the source and closes it in a finally block.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class EPSImage extends VectorImage {
	
	/**
	 * Set when the stream begins with the four-byte binary signature tested in parse; only then do
	 * the section offsets come from a binary header.
	 */
	private boolean hasBinaryHeader = false;
	/**
	 * Byte offsets and lengths of the PostScript, WMF and TIFF sections; without a binary header
	 * only psOffset and psLength are set, to 0 and the full stream length.
	 */
	public long psOffset = 0;
	public long psLength = 0;
	public long wmfOffset = 0;
	public long wmfLength = 0;
	public long tiffOffset = 0;
	public long tiffLength = 0;
	/**
	 * Box values in the order the DSC comment lists them, so width is [2] - [0] and height is [3]
	 * - [1]; null until such a comment is parsed.
	 */
	public double[] boundingBox = null;
	public double[] hiResBoundingBox = null;
	
	public EPSImage() {
		mimetype = "application/postscript";
	}
	
	public void parse() throws IOException, ImageFormatException {
		SeekableInput in = openSeekableImageStream();
		try {
			// The && chain stops reading at the first byte that fails, so a plain PostScript file
			// leaves the stream a few bytes in; the seek to psOffset below resets it.
			hasBinaryHeader = (in.readUnsignedByte() == 0xC5)
				 && (in.readUnsignedByte() == 0xD0)
				 && (in.readUnsignedByte() == 0xD3)
				 && (in.readUnsignedByte() == 0xC6);
			if (hasBinaryHeader) {
				// Six little-endian 32-bit values follow the signature in this fixed order.
				psOffset = readUnsignedInt(in);
				psLength = readUnsignedInt(in);
				wmfOffset = readUnsignedInt(in);
				wmfLength = readUnsignedInt(in);
				tiffOffset = readUnsignedInt(in);
				tiffLength = readUnsignedInt(in);
				// A nonzero TIFF offset counts as a preview, which also skips the later scan for
				// an EPSI preview.
				if (tiffOffset > 0) {
					hasBitmapPreview = true;
				}
			} else {
				psOffset = 0;
				psLength = in.length();
			}
			in.seek(psOffset);
			String line = in.readLine();
			if (line == null || !line.startsWith("%!PS-Adobe")) {
				throw new ImageFormatException("invalid EPSF file " + toDisplayString()
					+ ": PostScript header comment not found");
			}
			boolean boxAtEnd = false;
			// Header comments are read until '%%EndComments', a line whose first token is a lone
			// '%', or the first line not starting with '%'; blank lines are skipped. No seek
			// follows, so the trailer scan below continues from here.
			while ((line = in.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				if (!st.hasMoreTokens()) {
					continue;
				} else if (!line.startsWith("%")) {
					break;
				} else {
					String token = st.nextToken();
					if (token.equals("%%EndComments") || token.equals("%")) {
						break;
					} else if (token.equals("%%BoundingBox:")) {
						// A box comment with too few values makes nextToken throw
						// NoSuchElementException, and a non-numeric value throws
						// NumberFormatException; neither is caught in parse.
						String first = st.nextToken();
						// '(atend)' defers the box to the trailer, so the field stays null in this
						// pass.
						if (first.equals("(atend)")) {
							boxAtEnd = true;
							continue;
						}
						boundingBox = new double[4];
						boundingBox[0] = Double.valueOf(first).doubleValue();
						boundingBox[1] = Double.valueOf(st.nextToken()).doubleValue();
						boundingBox[2] = Double.valueOf(st.nextToken()).doubleValue();
						boundingBox[3] = Double.valueOf(st.nextToken()).doubleValue();
					} else if (token.equals("%%HiResBoundingBox:")) {
						String first = st.nextToken();
						if (first.equals("(atend)")) {
							boxAtEnd = true;
							continue;
						}
						hiResBoundingBox = new double[4];
						hiResBoundingBox[0] = Double.valueOf(first).doubleValue();
						hiResBoundingBox[1] = Double.valueOf(st.nextToken()).doubleValue();
						hiResBoundingBox[2] = Double.valueOf(st.nextToken()).doubleValue();
						hiResBoundingBox[3] = Double.valueOf(st.nextToken()).doubleValue();
					}
				}
			}
			// A box deferred with "(atend)" is read from the lines after "%%Trailer".
			if (boxAtEnd) {
				boolean inTrailer = false;
				while ((line = in.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(line);
					if (!st.hasMoreTokens()) {
						continue;
					}
					String token = st.nextToken();
					// Box comments before '%%Trailer' are ignored here; after it, a later box
					// comment replaces an earlier one.
					if (token.equals("%%Trailer")) {
						inTrailer = true;
					} else if (inTrailer && token.equals("%%BoundingBox:")) {
						boundingBox = readBox(st);
					} else if (inTrailer && token.equals("%%HiResBoundingBox:")) {
						hiResBoundingBox = readBox(st);
					}
				}
			}
			// The high-resolution box takes precedence; '%%BoundingBox: 0 0 612 792' alone gives
			// width 612 and height 792.
			if (hiResBoundingBox != null) {
				width = hiResBoundingBox[2] - hiResBoundingBox[0];
				height = hiResBoundingBox[3] - hiResBoundingBox[1];
			} else if (boundingBox != null) {
				width = boundingBox[2] - boundingBox[0];
				height = boundingBox[3] - boundingBox[1];
			} else {
				throw new ImageFormatException("invalid EPSF file " + toDisplayString()
					+ ": '%%BoundingBox:' DSC comment not found");
			}
			// Without a TIFF preview, the PostScript section is rescanned from its start for a
			// '%%BeginPreview:' line.
			if (! hasBitmapPreview) {
				in.seek(psOffset);
				while (true) {
					if ((line = in.readLine()) == null) {
						break;
					} else if (line.startsWith("%%BeginPreview:")) {
						hasBitmapPreview = true;
						break;
					}
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Assembles four bytes least significant first: the loop starts at bytes[3] and shifts left
	 * before each add, so bytes 1E 00 00 00 give 30. A long keeps values of 2^31 and above
	 * positive.
	 */
	private long readUnsignedInt(SeekableInput in) throws IOException {
		byte[] bytes = new byte[4];
		in.readFully(bytes);
		long result = 0;
		for (int i = 3; i >= 0; i--) {
			result <<= 8;
			result += 0xFF&bytes[i];
		}
		return result;
	}

	/**
	 * Takes exactly the next four tokens as numbers; fewer tokens throw NoSuchElementException.
	 */
	private double[] readBox(StringTokenizer st) {
		double[] box = new double[4];
		for (int i = 0; i < 4; i++) {
			box[i] = Double.valueOf(st.nextToken()).doubleValue();
		}
		return box;
	}
	
	/**
	 * Returns a TIFFImage when the binary header has a TIFF offset, otherwise an EPSIPreview built
	 * from the first '%%BeginPreview:' line; it returns null when neither exists or no TIFF
	 * handler is registered.
	 */
	public BitmapImage getBitmapPreview() throws ImageFormatException, IOException {
		SeekableInput in = openSeekableImageStream();
		try {
			if (tiffOffset > 0) {
				TIFFImage result = new TIFFImage(factory.makeImage(source), tiffOffset);
				result.parse();
				// Rescale the TIFF preview resolution so that it matches
				// the EPS image bounding box.
				result.horzResolution *= result.width / width;
				// Example: a TIFF 144 pt wide under an EPS box 72 pt wide has its horizontal
				// resolution doubled, so the same pixels then span 72 pt.
				result.vertResolution *= result.height / height;
				result.width = width;
				result.height = height;
				return result;
			} else {
				in.seek(psOffset);
				String line = null;
				while (true) {
					if ((line = in.readLine()) == null) {
						break;
					} else if (line.startsWith("%%BeginPreview:")) {
						StringTokenizer  st = new StringTokenizer (line);
						// Skips the keyword; the four numbers after it are pixel width, pixel
						// height, bits per component and the number of hex lines, in that order.
						st.nextToken();
						EPSIPreview result = new EPSIPreview();
						result.pxWidth = new Integer(st.nextToken());
						result.pxHeight = new Integer(st.nextToken());
						result.bitsPerComponent = new Integer(st.nextToken());
						result.numLines = new Integer(st.nextToken());
						// The raster begins on the line right after '%%BeginPreview:'.
						result.rasterOffset = in.getFilePointer();
						result.source = source;
						result.width = width;
						result.height = height;
						// Resolution is pixels per 72 units of box width; 100 pixels across a 50
						// pt box give 144.
						result.horzResolution = result.pxWidth * 72 / result.width;
						result.vertResolution = result.pxHeight * 72 / result.height;
						return result;
					}
				}
				return null;
			}
		} catch (UnregisteredMIMETypeException e) {
			return null; //image handler for TIFF not installed
		} finally {
			in.close();
		}
	}

	/**
	 * Bitmap view of an EPSI preview. parse does nothing because getBitmapPreview fills every
	 * field, and pixels are delivered only through expandData.
	 */
	public static class EPSIPreview extends BitmapImage {
		
		public long rasterOffset = 0;
		public int numLines = 0;
		
		public EPSIPreview() {
			canCopyData = false;
			canExpandData = true;
			colorSpace = 5;
		}
		
		public void parse() {}
		
		public void copyData(OutputStream os, ObjectRecordCoordinator orc)
		throws IOException, ImageFormatException {
			throw new ImageFormatException("EPSI data cannot be copied");
		}

		public void expandData(OutputStream os, ObjectRecordCoordinator orc)
		throws IOException, ImageFormatException {
		    SeekableInput in = openSeekableImageStream();
		    try {
				in.seek(rasterOffset);
				if (pxWidth <= 0 || pxHeight <= 0 || bitsPerComponent <= 0) {
					throw new ImageFormatException("EPS image "
						+ toDisplayString()
						+ ": invalid dimensions"
						+ " in EPSI preview section");
				}
				// Rows are padded to whole bytes, so 10 pixels at 1 bit give (10 + 7) / 8 = 2
				// bytes; the 1L factor keeps the product in long so it cannot overflow int.
				long rowBytes = (1L * pxWidth * bitsPerComponent + 7) / 8;
				long dataLength = rowBytes * pxHeight;
				// The array size must fit an int, and each byte takes two hex characters, so at
				// least twice dataLength must remain after rasterOffset.
				if (dataLength > Integer.MAX_VALUE
					|| 2 * dataLength > in.length() - rasterOffset) {
					throw new ImageFormatException("EPS image "
						+ toDisplayString()
						+ ": raster size exceeds available data"
						+ " in EPSI preview section");
				}
				int rowLength = (int) rowBytes;
				byte[] data = new byte[(int) dataLength];
				int cursor = 0;
				lineLoop:
					for (int i = 0; i < numLines; i++) {
					String line = in.readLine();
					if (line.length() == 0) {
						throw new ImageFormatException("EPS image "
							+ toDisplayString()
							+ ": empty line"
							+ " in EPSI preview section");
					} else if (line.charAt(0) != '%') {
						throw new ImageFormatException("EPS image "
							+ toDisplayString()
							+ ": line in EPSI preview section does not start"
							+ " with '%'");
					}
					// Digits are taken in pairs after the '%'; a trailing unpaired character is
					// ignored.
					for (int j = 1; j < line.length() - 1; j += 2) {
						int b1 = "0123456789ABCDEFabcdef".indexOf(line.charAt(j));
						int b2 = "0123456789ABCDEFabcdef".indexOf(line.charAt(j + 1));
						// indexOf gives 16 to 21 for lowercase a to f, and subtracting 6 maps them
						// onto 10 to 15 like the uppercase digits.
						if (b1 > 15) {
							b1 -= 6;
						}
						if (b2 > 15) {
							b2 -= 6;
						}
						// A character outside the hex set drops the rest of that line but keeps
						// the bytes already decoded from it.
						if ((b1 == -1) || (b2 == -1)) {
							continue lineLoop;
						}
						data[cursor++] = (byte) ((b1 << 4) + b2);
						// Decoding stops once the raster is full, even if preview lines remain.
						if (cursor == data.length) {
							break lineLoop;
						}
					}
				}
				// Rows are written from the last decoded row to the first, so output order is the
				// reverse of file order.
				for (int y = pxHeight;  y-- > 0;) {
					os.write(data, y*rowLength, rowLength);
				}
		    } finally {
		        in.close();
		    }
		}
	}
}
