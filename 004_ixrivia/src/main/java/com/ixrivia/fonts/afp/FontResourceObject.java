package com.ixrivia.fonts.afp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * Super class for font resource objects
 */
public abstract class FontResourceObject { 
  /*
   * Default EBCDIC encoding
   */
	public static String EBCDIC = "Cp500"; 
	
	/*
	 * Multiplier applied to raw font units to obtain the scaled size
	 */
	private static int SCALE_COEFFICIENT = 20; 
	
   /*
    * Instance variables
    */
  	private String encoding;

  	public FontResourceObject() { 
  		this.encoding = EBCDIC; 
  	} 
  	
  	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
  	 * Loads and parses the resource object
  	 * @param is the InputStream where the data is provided
  	 */
  	public abstract void load(InputStream is) throws IOException;

	/**
	 * Read data from Structured Field within the AFP object
	 * @param flis the font resource InputStream
	 * @param typeAbbrevEMCode the structured field identifier to search for
	 */
	public static byte[] readStructuredField(InputStream flis, byte[] typeAbbrevEMCode) throws IOException
	{
		int i = -1;
		byte[] data;
		boolean foundField;
		byte[] typeAbbrev = new byte[typeAbbrevEMCode.length+2];
		byte[] dataLen = new byte[3]; 
		
		data = new byte[0];
		
		while ((i = flis.read()) > -1) {
			
			for (int n = 1; n < typeAbbrev.length; n++) typeAbbrev[n-1] = typeAbbrev[n];
			
			typeAbbrev[typeAbbrev.length-1] = (byte) i; 
			
			foundField = true;
			
			for (int n = 2; n < typeAbbrev.length; n++) {
				if (typeAbbrev[n] != typeAbbrevEMCode[n-2]) {
					foundField = false;
					break;
				}
			}
			if (foundField) {
				/* Flags */ flis.read();                         
				/* Seq # */ byte[] seq = new byte[2]; flis.read(seq, 0, 2);
				int sfLen = bytesToInt(new byte[]{typeAbbrev[0], typeAbbrev[1]}) - typeAbbrevEMCode.length - 5;
				if (sfLen < 0) {
					throw new IOException("Invalid structured field length: " + sfLen);
				}
				data = new byte[sfLen];
				int off = 0;
				while (off < sfLen) {
					int r = flis.read(data, off, sfLen - off);
					if (r < 0) break;
					off += r;
				}
				break;
			}
		} 
		return data;
	}  

	/**
	 * Converts an array of bytes into an integer
	 * @param inBytes
	 * @return int
	 */
	public static int bytesToInt(byte[] inBytes)
	{
		return new BigInteger(inBytes).intValue(); 
	}	
	
	/**
	 * Converts an array of bytes into a scaled (actual) size value
	 * @param inBytes
	 * @return int
	 */
	public static int bytesToScaledSize(byte[] inBytes)
	{
		return bytesToInt(inBytes) * SCALE_COEFFICIENT; 
	}	
	
	/**
	 * Converts an array of bytes into an unsigned integer
	 * @param inBytes
	 * @return int
	 */
	public static int bytesToUnsignInt(byte[] inBytes)
	{
		int result = 0;
		for (int i = 0; i < inBytes.length; i++) {
			result += ((0xFF & (int)inBytes[i]) << ((inBytes.length - 1 - i) * 8));
		}
		return result; 
	}	

	/**
	 * Converts a byte into array of bits
	 * @param inByte
	 * @return boolean[]
	 */
	public static boolean[] byteToBits(byte inByte)
	{
		boolean[] result = new boolean[8]; 
		
		for (int i = 0; i < result.length; i++) {
			result[7-i] = ((inByte & (1 << i)) != 0);
		}	
		return result;
	}

	/**
	 * Converts the hex string representation to array of byte
	 * @param source
	 * @return the byte array  
	 */
	public static byte[] readFromHexString(String source) {
		
		StringTokenizer st = new StringTokenizer(source);
		byte[] sourceBytes = new byte[st.countTokens()];
		
		int i = 0;
		while (st.hasMoreTokens()) {
			sourceBytes[i] = (byte) Integer.parseInt(st.nextToken(), 16);
			i++;
		}
		return sourceBytes;
	}
}
