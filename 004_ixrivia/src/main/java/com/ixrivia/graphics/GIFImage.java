/*
 * Reads a GIF file's header and blocks up to the first image descriptor to learn its pixel size,
 * color table, transparent index, interlacing and where its LZW data starts. expandData then
 * decodes that data through LZWDecoderStream, and it depends on the dataOffset, minimumCodeSize
 * and interlaced values stored by parse, so parse must run first. Non-interlaced output goes
 * straight from the decoder to the caller's stream. Interlaced output is buffered and reordered
 * into top-to-bottom rows. Raw copying is refused.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.LZWDecoderStream;
import com.ixrivia.util.SeekableInput;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public class GIFImage extends BitmapImage {
	
	/**
	 * Stream position of the first sub-block length byte of the first image; -1 until parse finds
	 * it.
	 */
	private long dataOffset = -1;
	private int minimumCodeSize = -1;
	private boolean interlaced = false;
	
	public GIFImage() {
		mimetype = "image/gif";
	}
	
	public void parse() throws IOException, ImageFormatException {
		colorSpace = 6;
		compressionMethod = 7;
		canCopyData = false;
		canExpandData = true;
		usesBigEndian = false;
		bitsPerComponent = 8;
		SeekableInput in = openSeekableImageStream();
		try {
			in.seek(0);
			byte[] sig = new byte[6];
			in.readFully(sig);
			// Only the first three bytes are the signature; the next three must be version 87a or
			// 89a.
			if (!(sig[0] == 'G' && sig[1] == 'I' && sig[2] == 'F')) {
				throw new ImageFormatException("Invalid GIF signature in file '" + toDisplayString() + "'");
			}
			if (!(sig[3] == '8' && (sig[4] == '7' || sig[4] == '9') && sig[5] == 'a')) {
				throw new ImageFormatException("Unknown GIF version in file '" + toDisplayString() + "'");
			}
			colorTable = null;
			in.skipBytes(4); // Skip logical screen width and height
			int packedFields = in.readUnsignedByte();
			in.skipBytes(1); // Skip background color index
			// A nonzero aspect byte gives the ratio (byte + 15) / 64, split by its square root
			// between the two resolutions; byte 49 gives ratio 1 and changes nothing.
			int aspectByte = in.readUnsignedByte();
			if (aspectByte != 0) {
				double ratioFactor = Math.sqrt((aspectByte + 15.0) / 64.0);
				horzResolution /= ratioFactor;
				vertResolution *= ratioFactor;
			}
			if ((packedFields & 0x80) != 0) { // Is Global Color Table present?
				// The low three bits n give 2 << n entries of three bytes each, so n = 7 gives 256
				// entries and 768 bytes.
				int numGCTEntries = 2 << (packedFields & 0x07);
				colorTable = new byte[3 * numGCTEntries];
				in.readFully(colorTable);
			}
			// Blocks are read until the first image descriptor; a trailer ';' before it means the
			// file holds no image.
			while (true) {
				int blockType = in.readUnsignedByte();
				if (blockType == ';') {
					throw new ImageFormatException("No raster data found in GIF image '" + toDisplayString() + "'");
				}
				if (blockType == ',') { //Image Descriptor
					in.skipBytes(4); //skip image position
					pxWidth = readUnsignedShortLE(in);
					pxHeight = readUnsignedShortLE(in);
					setDimensions();
					packedFields = in.readUnsignedByte();
					if ((packedFields & 0x40) != 0) {
						interlaced = true;
					}
					// A local table replaces the global one for this image.
					if ((packedFields & 0x80) != 0) { // Is Local Color Table present?
						int numLCTEntries = 2 << (packedFields & 0x07);
						colorTable = new byte[3 * numLCTEntries];
						in.readFully(colorTable);
					}
					if (colorTable == null) {
						throw new ImageFormatException("Invalid GIF image '" + toDisplayString()
							+ "': color table not found");
					}
					minimumCodeSize = in.readUnsignedByte();
					if (!(minimumCodeSize >= 2 && minimumCodeSize <= 12)) {
						throw new ImageFormatException("GIF image '" + toDisplayString()
							+ "' has incorrect value for initial LZW code: " + minimumCodeSize);
					}
					// The first descriptor ends the scan, so only the first image is decoded.
					dataOffset = in.getFilePointer();
					break;
				}
				if (blockType == '!') { //Extension introducer
					int label = in.readUnsignedByte();
					// Reads the size byte, packed fields, two skipped bytes, one index byte and
					// the terminator; the index is kept only when the packed fields' low bit is
					// set.
					if (label == 0xF9) { //Graphic control extension
						in.read(); //skip block size == 4
						packedFields = in.readUnsignedByte();
						in.skipBytes(2);
						if ((packedFields & 0x01) != 0) { //transparent color index used?
							transparentColor = new byte[1];
							in.readFully(transparentColor);
						} else {
							in.skipBytes(1);
						}
						in.skipBytes(1);
						continue;
					} else if (label == 0x01) {
						// The fixed counts here and for the application extension skip the
						// extension's first sub-block with its length byte before skipBlocks
						// discards the rest.
						in.skipBytes(13); //plain text extension
						skipBlocks(in);
						continue;
					} else if (label == 0xFE) {
						skipBlocks(in); //comment extension
						continue;
					} else if (label == 0xFF) {
						in.skipBytes(12); //application extension
						skipBlocks(in);
						continue;
					} else {
						skipBlocks(in);
						continue;
					}
				} else {
					throw new ImageFormatException("Unexpected block type: " + blockType);
				}
			}
		} finally {
			in.close();
		}
	}
	
	public void copyData(OutputStream os, ObjectRecordCoordinator orc)
	        throws IOException, ImageFormatException {
		throw new ImageFormatException("Cannot copy LZW compressed data in GIF image."
			+ " LZW stream should be uncompressed.");
	}
	
	public void expandData(OutputStream os, ObjectRecordCoordinator orc)
	        throws IOException, ImageFormatException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LZWDecoderStream lzwout = null;
		SeekableInput fin =  openSeekableImageStream();
		try {
			fin.seek(dataOffset);
			if (interlaced) {
				lzwout = new LZWDecoderStream(out, minimumCodeSize, true, false, -1);
			} else {
		        lzwout = new LZWDecoderStream(os, minimumCodeSize, true, false, -1);
			}
			// A sub-block length is one unsigned byte, at most 255, so one buffer always holds a
			// whole sub-block.
			byte[] buffer = new byte[260];
			int blockcounter = 0;
			for (;;) {
				int length = fin.readUnsignedByte();
				if (length == 0) {
					break;
				} else {
					fin.readFully(buffer, 0, length);
					try {
					    lzwout.write(buffer, 0, length);
					} catch (IOException ioe) {
						// The decoder's message is prefixed with the image name; the original
						// exception is not kept as a cause.
						throw new IOException("GIF image '" + toDisplayString() + "': " + ioe.getMessage());
					}
				}
			}
			lzwout.flush();
			// Interlaced GIF: collect data and write rows in display order
			if (interlaced) {
				byte[] rawdata = out.toByteArray();
				int[]  dataindex = new int[pxHeight]; //row index in rawdata for each output row
				// The reordering assumes exactly one byte per pixel, pxWidth times pxHeight bytes
				// in all.
				if (rawdata.length != (pxHeight * pxWidth)) {
					throw new ImageFormatException("Number of pixels is: "+rawdata.length+" while image dimensions are: "+pxHeight+"x"+pxWidth);
				}
				// Start interleaved copying from compound array
				int row, pass, totalrows;
				int[] passrows = new int[4];
				// Pass 0 holds every 8th row from 0, pass 1 every 8th from 4, pass 2 every 4th
				// from 2, pass 3 every 2nd from 1. For 10 rows the counts are 2, 1, 2, 5, so rows
				// 0, 8, 4, 2, 6 map to stored rows 0 to 4 and odd rows 1 to 9 to stored rows 5 to
				// 9.
				passrows[0] = (int) Math.ceil(   pxHeight / 8.0);
				passrows[1] = (int) Math.ceil( (pxHeight- 4) / 8.0);
				passrows[2] = (int) Math.ceil( (pxHeight- 2) / 4.0);
				passrows[3] = (int) Math.ceil( (pxHeight- 1) / 2.0);
				totalrows=0;
				for (pass = 0; pass < 4; pass++) {
					for (row = 0; row < passrows[pass]; row++) {
						switch (pass) {
						case 0:
							dataindex[ 0+8*row]=totalrows+row;
							break;
						case 1:
							dataindex[ 4+8*row]=totalrows+row;
							break;
						case 2:
							dataindex[ 2+4*row]=totalrows+row;
							break;
						case 3:
							dataindex[ 1+2*row]=totalrows+row;
							break;
						}
					}
					// After each pass row equals that pass's count, so totalrows is where the next
					// pass begins in rawdata.
					totalrows+=row;
				}

				for (int i=0;i<pxHeight;i++) {
						os.write(rawdata, dataindex[i]*pxWidth, pxWidth);
				}
				os.flush();
				// end interleaved copying

			}
		} finally {
			fin.close();
		}
	}
	
	/**
	 * The first byte is the low byte; read returns -1 at end of stream, which makes the OR
	 * negative.
	 */
	private final int readUnsignedShortLE(SeekableInput in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		return (ch2 << 8) + (ch1 << 0);
	}

	/**
	 * Skips a chain of sub-blocks, each a length byte then that many bytes, through the zero
	 * terminator, and returns the data bytes skipped.
	 */
	private int skipBlocks(SeekableInput in) throws IOException {
		int totalLength = 0;
		for (;;) {
			int length = in.readUnsignedByte();
			if (length == 0) {
				break;
			} else {
				totalLength += length;
				in.skipBytes(length);
			}
		}
		return totalLength;
	}
}
