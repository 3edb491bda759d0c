/*
 * Decodes Base64 text from a Reader into bytes, one byte per read call. Characters add six bits
 * each to the top of an int buffer until at least eight bits are held, and then the highest eight
 * are returned. Decoding stops at the end of input or at the first '=' pad.
 */
package com.ixrivia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * A class for decoding arbitrary data from Base64 format as
 * an InputStream.
 */
public class Base64InputStream extends InputStream
{
	/** Character set for <i>base64</i> encoding. */
	public static final String base64charset =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";


	private int bits = 0;
	private int bitCount = 0;
	private boolean endOfFile = false;
	private Reader reader = null;
	
	
	public Base64InputStream(Reader r){
		reader = r;
	}


	public Base64InputStream(String s){
		this(new StringReader(s));
	}

	
	public boolean markSupported(){
		return false;
	}
	
	public long skip(long n) throws IOException {
		long res = 0;
		for(; n > 0; n--){
			if(read() == -1)
				return res;
			res++;
		}
		return res;
	}


	public int read() throws IOException {
		
		if (endOfFile)
			return -1;

		while (bitCount < 8) {

			int b = reader.read();
			// Once this is reached, every later read returns -1, even if more text follows.
			if (b == -1 || b == '=') {
				endOfFile = true;
				return -1;
			}
			if (b <= ' ')
				continue;	// Skip whitespace
			int d = base64charset.indexOf( (char) b );
			if (d == -1) {
				throw new IOException (
					"Invalid character '"+
					((char) b)+ "' (hex " + Integer.toHexString(b)+
					") in Base64 data");
			}
			bitCount += 6;
			// For example, the first character with bitCount 6 is shifted left by 26 into the top
			// six bits.
			bits |= d << (32-bitCount);
		}
		// The mask drops the sign bits that the arithmetic shift copies in.
		int res = (bits >> 24) & 0xFF;
		bits <<= 8;
		// Leftover bits stay at the top of the buffer for the next call.
		bitCount -= 8;
		return res;
	}
}
