package com.ixrivia.fonts.afp;

import java.io.UnsupportedEncodingException;

/**
 * Class that performs the parsing of Font index data
 */
public class FontIndexData {
	private String characterGlobalID;
	private byte[] characterIncrement;
	private byte[] characterAscender;
	private byte[] characterDescender;
	private byte[] fnmIndex;
	private byte[] aSpace;
	private byte[] bSpace;
	private byte[] cSpace;
	private byte[] baselineOffset;
	
	/**
	 * @return Returns the characterGlobalID.
	 */
	public String getCharacterGlobalID() {
		return characterGlobalID;
	}
	
	/**
	 * @return Returns the characterIncrement.
	 */
	public byte[] getCharacterIncrement() {
		return characterIncrement;
	}

	/**
	 * @return Returns the characterAscender.
	 */
	public byte[] getCharacterAscender() {
		return characterAscender;
	}

	/**
	 * @return Returns the characterDescender.
	 */
	public byte[] getCharacterDescender() {
		return characterDescender;
	}

	/**
	 * @return Returns the fnmIndex.
	 */
	public byte[] getFnmIndex() {
		return fnmIndex;
	}

	/**
	 * @return Returns the aSpace.
	 */
	public byte[] getASpace() {
		return aSpace;
	}

	/**
	 * @return Returns the bSpace.
	 */
	public byte[] getBSpace() {
		return bSpace;
	}

	/**
	 * @return Returns the cSpace.
	 */
	public byte[] getCSpace() {
		return cSpace;
	}

	/**
	 * @return Returns the baselineOffset.
	 */
	public byte[] getBaselineOffset() {
		return baselineOffset;
	}

	
	/**
	 * Parse the FontIndex resource data
	 * @param resourceData - the byte array with data
	 * @param encoding - the encoding
	 */
	public void parse(byte[] resourceData, String encoding) throws UnsupportedEncodingException  
	{
		byte[] characterGlobalID = new byte[8];
		
		this.characterIncrement = new byte[2];
		this.characterAscender = new byte[2]; 
		this.characterDescender = new byte[2];
		this.fnmIndex = new byte[2];
		this.aSpace = new byte[2];
		this.bSpace = new byte[2]; 
		this.cSpace = new byte[2]; 
		this.baselineOffset = new byte[2]; 
		 			
		for (int i = 0; i<resourceData.length; i++) { 

			if ((i >= 14 && i <= 15) || (i >= 24 && i <= 25)) continue;

			if (i <= 7) characterGlobalID[i] = resourceData[i];
			else if (i <= 9) characterIncrement[i-8] = resourceData[i];
			else if (i <= 11) characterAscender[i-10] = resourceData[i];
			else if (i <= 13) characterDescender[i-12] = resourceData[i];
			else if (i <= 17) fnmIndex[i-16] = resourceData[i];
			else if (i <= 19) aSpace[i-18] = resourceData[i];
			else if (i <= 21) bSpace[i-20] = resourceData[i];
			else if (i <= 23) cSpace[i-22] = resourceData[i];
			else if (i <= 27) baselineOffset[i-26] = resourceData[i]; 
		}
		
		this.characterGlobalID = new String(characterGlobalID, encoding).trim();
		characterGlobalID = null;
	}
}
