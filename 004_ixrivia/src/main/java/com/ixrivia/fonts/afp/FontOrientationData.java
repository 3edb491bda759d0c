package com.ixrivia.fonts.afp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Class that performs the parsing of Font orientation data
 */

public class FontOrientationData {
	
	private byte[] characterRotation;
	private byte[] maxBaselineOffset;
	private byte[] maxCharacterIncrement;
	private byte[] spaceCharacterIncrement;
	private byte[] maxBaselineExtent; 
	private byte controlFlags;
	private byte[] emSpaceIncrement;
	private byte[] figureSpace;
	private byte[] nominalCharacterIncrement;
	private byte[] defaultBaselineIncrement;
	private byte[] minimumASpace;

	private FontPositionData fontPositionData;
	private ArrayList fontIndex;

	/**
	 * @return Returns the characterRotation.
	 */
	public byte[] getCharacterRotation() {
		return characterRotation;
	}

	/**
	 * @return Returns the maxBaselineOffset.
	 */
	public byte[] getMaxBaselineOffset() {
		return maxBaselineOffset;
	}

	/**
	 * @return Returns the maxCharacterIncrement.
	 */
	public byte[] getMaxCharacterIncrement() {
		return maxCharacterIncrement;
	}

	/**
	 * @return Returns the spaceCharacterIncrement.
	 */
	public byte[] getSpaceCharacterIncrement() {
		return spaceCharacterIncrement;
	}

	/**
	 * @return Returns the maxBaselineExtent.
	 */
	public byte[] getMaxBaselineExtent() {
		return maxBaselineExtent;
	}

	/**
	 * @return Returns the controlFlags.
	 */
	public byte getControlFlags() {
		return controlFlags;
	}

	/**
	 * @return Returns the emSpaceIncrement.
	 */
	public byte[] getEmSpaceIncrement() {
		return emSpaceIncrement;
	}

	/**
	 * @return Returns the figureSpace.
	 */
	public byte[] getFigureSpace() {
		return figureSpace;
	}

	/**
	 * @return Returns the nominalCharacterIncrement.
	 */
	public byte[] getNominalCharacterIncrement() {
		return nominalCharacterIncrement;
	}

	/**
	 * @return Returns the defaultBaselineIncrement.
	 */
	public byte[] getDefaultBaselineIncrement() {
		return defaultBaselineIncrement;
	}

	/**
	 * @return Returns the minimumASpace.
	 */
	public byte[] getMinimumASpace() {
		return minimumASpace;
	}

	public FontPositionData getFontPositionData() {
		return fontPositionData;
	}
	
	/**
	 * @return Returns the fontIndex.
	 */
	public ArrayList getFontIndex() {
		return fontIndex;
	}

	/**
	 * Parse the FontOrientation resource data
	 * @param resourceData - the byte array with data
	 */
	public Short parse(byte[] resourceData) 
	{
		this.characterRotation = new byte[2];
		this.maxBaselineOffset = new byte[2];
		this.maxCharacterIncrement = new byte[2];
		this.spaceCharacterIncrement = new byte[2];
		this.maxBaselineExtent = new byte[2]; 
		this.emSpaceIncrement = new byte[2];
		this.figureSpace = new byte[2];
		this.nominalCharacterIncrement = new byte[2];
		this.defaultBaselineIncrement = new byte[2];
		this.minimumASpace = new byte[2];
		 			
		for (int i = 0; i<resourceData.length; i++) {
			
			if (i <= 1 || i == 13 || (i >= 16 && i <= 17)) continue;

			if (i <= 3) characterRotation[i-2] = resourceData[i];
			else if (i <= 5) maxBaselineOffset[i-4] = resourceData[i]; 
			else if (i <= 7) maxCharacterIncrement[i-6] = resourceData[i];
			else if (i <= 9) spaceCharacterIncrement[i-8] = resourceData[i];
			else if (i <= 11) maxBaselineExtent[i-10] = resourceData[i]; 
			else if (i == 12) controlFlags = resourceData[i]; 
			else if (i <= 15) emSpaceIncrement[i-14] = resourceData[i];
			else if (i <= 19) figureSpace[i-18] = resourceData[i];
			else if (i <= 21) nominalCharacterIncrement[i-20] = resourceData[i];
			else if (i <= 23) defaultBaselineIncrement[i-22] = resourceData[i];
			else if (i <= 25) minimumASpace[i-24] = resourceData[i];
		} 
		int rotation = 2*FontResourceObject.bytesToUnsignInt(new byte[]{this.characterRotation[0]});
		return new Short((short) rotation);
	}  
	
	/**
	 * Parse the FontPosition of FontOrientationData
	 * @param resourceData - the byte array with data
	 */	
	public void parseFontPosition(byte[] resourceData) {
		this.fontPositionData = new FontPositionData();
		fontPositionData.parse(resourceData);
	}
	
	/**
	 * Parse the FontOrientationData for FNIData records
	 * @param resourceData - the byte array with data
	 * @param fniGroupLength - the length of one FNI record
	 * @param encoding - the encoding
	 */
	public void parseFontIndex(byte[] resourceData, byte fniGroupLength, String encoding) throws UnsupportedEncodingException {
		
		byte[] fniData = new byte[fniGroupLength];
		int p = 0;
		
		for (int i = 0; i<resourceData.length; i++) {
			
			if (i - (p*fniGroupLength) == (fniGroupLength-1)) {  
				 
				fniData[i - (p*fniGroupLength)] = resourceData[i];
				FontIndexData fontIndexData = new FontIndexData(); 
				fontIndexData.parse(fniData, encoding);
				if (fontIndex == null) fontIndex = new ArrayList();
	
				this.fontIndex.add(fontIndexData);
				
				fniData = new byte[fniGroupLength];
				p++;
			} else {
				fniData[i - (p*fniGroupLength)] = resourceData[i];
			}
		} 
		fniData = null; 
	}
}
