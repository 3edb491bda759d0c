package com.ixrivia.fonts.afp;

import java.io.UnsupportedEncodingException;

/**
 * Class that performs the parsing of Character complex data
 */
public class GraphicCharacterData {
	
	private byte[] codePoint;
	private String globalID;
	private byte flags;
	private char character;

	public byte[] getCodePoint() {
		return codePoint;
	}

	public String getGlobalID() {
		return globalID;
	}

	public byte getFlags() {
		return flags;
	}

	public char getCharacter() {
		return character;
	}
  
	/**
	 * Parse the resource data
	 * @param resourceData - the byte array with data
	 * @param encoding - the encoding
	 */
	public void parse(byte[] resourceData, String encoding) throws UnsupportedEncodingException 
	{
		this.codePoint = resourceData.length == 11 ? new byte[2] : new byte[1]; 
		
		byte[] globalID = new byte[8];
		
		for (int i = 0; i<resourceData.length; i++) { 
			
			if (i <= 7) globalID[i] = resourceData[i];  
			else if (i == 8) flags = resourceData[i]; 
			else if (i <= 10) codePoint[i-9] = resourceData[i];
		}
		 
		this.globalID = new String(globalID, encoding).trim();
		globalID = null;
				
		String charString = new String(this.codePoint, encoding);
		this.character = charString.charAt(0); 	
	} 
}
