package com.ixrivia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A class for encoding arbitrary data in Base64 format, written as text
 * to a Writer without line breaks. close() writes the last group with its
 * padding but leaves the Writer open.
 */
public class Base64OutputStream extends OutputStream
{
	private final Writer writer;
	private int bits = 0;
	private int bitCount = 0;

	public Base64OutputStream(Writer w){
		writer = w;
	}

	public void write(int b) throws IOException {
		bits = (bits << 8) | (b & 0xFF);
		bitCount += 8;
		if (bitCount == 24) {
			writeGroup(4);
			bits = bitCount = 0;
		}
	}

	/**
	 * Write the top count sextets of the 24-bit group in bits.
	 */
	private void writeGroup(int count) throws IOException {
		for (int i = 0; i != count; i++)
			writer.write(Base64InputStream.base64charset.charAt((bits >> (18 - 6 * i)) & 0x3F));
	}

	public void close() throws IOException {
		// One byte left gives two characters and "==", two bytes three and "=".
		if (bitCount != 0) {
			bits <<= 24 - bitCount;
			int count = bitCount / 8 + 1;
			writeGroup(count);
			for (int i = count; i != 4; i++)
				writer.write('=');
			bits = bitCount = 0;
		}
		writer.flush();
	}
}
