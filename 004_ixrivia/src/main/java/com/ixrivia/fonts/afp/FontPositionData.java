package com.ixrivia.fonts.afp;

/**
 * Class that performs the parsing of Font position data
 */
public class FontPositionData {
	
	private byte[] lowercaseHeight;
	private byte[] capMHeight;
	private byte[] maximumAscender;
	private byte[] maximumDescender;
	private byte[] underscoreWidth;
	private byte[] underscorePosition;

	/**
	 * @return Returns the lowercaseHeight.
	 */
	public byte[] getLowercaseHeight() {
		return lowercaseHeight;
	}

	/**
	 * @return Returns the capMHeight.
	 */
	public byte[] getCapMHeight() {
		return capMHeight;
	}

	/**
	 * @return Returns the maximumAscender.
	 */
	public byte[] getMaximumAscender() {
		return maximumAscender;
	}

	/**
	 * @return Returns the maximumDescender.
	 */
	public byte[] getMaximumDescender() {
		return maximumDescender;
	}

	/**
	 * @return Returns the underscoreWidth.
	 */
	public byte[] getUnderscoreWidth() {
		return underscoreWidth;
	}

	/**
	 * @return Returns the underscorePosition.
	 */
	public byte[] getUnderscorePosition() {
		return underscorePosition;
	}

	/**
	 * Parse the resource data
	 * @param resourceData - the byte array with data
	 */
	public void parse(byte[] resourceData) 
	{
		this.lowercaseHeight = new byte[2];
		this.capMHeight = new byte[2];
		this.maximumAscender = new byte[2]; 
		this.maximumDescender = new byte[2];
		this.underscoreWidth = new byte[2];
		this.underscorePosition = new byte[2]; 
		 			
		for (int i = 0; i<resourceData.length; i++) {

			if (i <= 1 || (i >= 10 && i <= 16) || i == 19) continue;

			if (i <= 3) lowercaseHeight[i-2] = resourceData[i];
			else if (i <= 5) capMHeight[i-4] = resourceData[i]; 
			else if (i <= 7) maximumAscender[i-6] = resourceData[i];
			else if (i <= 9) maximumDescender[i-8] = resourceData[i];
			else if (i <= 18) underscoreWidth[i-17] = resourceData[i];
			else if (i <= 21) underscorePosition[i-20] = resourceData[i]; 
		}
	}
}
