package com.ixrivia.fonts.afp;

/**
 * Class that performs the parsing of Font pattern data
 */
public class FontPatternData {
	private byte[] characterBoxWidth;
	private byte[] characterBoxHeight;
	private byte[] patternDataOffset;
    
	/**
	 * @return Returns the characterBoxWidth.
	 */
	public byte[] getCharacterBoxWidth() {
		return characterBoxWidth;
	}

	/**
	 * @return Returns the characterBoxHeight.
	 */
	public byte[] getCharacterBoxHeight() {
		return characterBoxHeight;
	}

	/**
	 * @return Returns the patternDataOffset.
	 */
	public byte[] getPatternDataOffset() {
		return patternDataOffset;
	}

	/**
	 * Parse the resource data
	 * @param resourceData - the byte array with data
	 */
	public void parse(byte[] resourceData) 
	{
		this.characterBoxWidth = new byte[2];
		this.characterBoxHeight = new byte[2]; 
		this.patternDataOffset = new byte[4];	
		
		for (int i = 0; i<resourceData.length; i++) {
			
			if (i <= 1) characterBoxWidth[i] = resourceData[i];
			else if (i <= 3) characterBoxHeight[i-2] = resourceData[i]; 
			else if (i <= 7) patternDataOffset[i-4] = resourceData[i];
		}
	}
}
