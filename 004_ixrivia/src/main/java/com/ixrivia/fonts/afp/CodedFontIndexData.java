package com.ixrivia.fonts.afp;

import java.io.UnsupportedEncodingException;

/**
 * A class incapsulating data of an AFP coded font resource graphic
 * character  element in the Coded Font Index mapping group.
 */
public class CodedFontIndexData {
    private String fontCharSetName;			// FCS Name
    private String codePageName;			// CP Name
    private byte[] specVerticalFontSize;	// Spec Vertical Font Size
    private byte[] specHorizontalScaleFactor;	// Spec Horizontal Scale Factor
    private byte sectionNumber;				// Section Number

    public String getFontCharSetName() {
        return fontCharSetName;
    }

    public String getCodePageName() {
        return codePageName;
    }

    public byte[] getSpecVerticalFontSize() {
        return specVerticalFontSize;
    }

    public byte[] getSpecHorizontalScaleFactor() {
        return specHorizontalScaleFactor;
    }

    public byte getSectionNumber() {
        return sectionNumber;
    }

    /**
     * Layout: 0-7 font character set name, 8-15 code page name, 16-17 vertical size, 18-19
     * horizontal scale, 20-23 skipped, 24 section number. Later bytes are ignored.
     */
    public void parse(byte[] resourceData, String encoding) 
      throws UnsupportedEncodingException {
        // The arrays are allocated anew on each call, so arrays returned by earlier getters are
        // not overwritten. sectionNumber keeps its prior value when the input has fewer than 25
        // bytes.
        byte[] fontCharSetNameBytes = new byte[8];
        byte[] codePageNameBytes = new byte[8];
        specVerticalFontSize = new byte[2];
        specHorizontalScaleFactor = new byte[2];

        for (int i = 0; i < resourceData.length; i++) {
            if (i < 20 || i > 23) {		// Reserved
                if (i <= 7) {		   // Font Character Set Name
                    fontCharSetNameBytes[i] = resourceData[i];
                } else if (i <= 15) {	  // Code Page Name
                    codePageNameBytes[i - 8] = resourceData[i];
                } else if (i <= 17) {	  // Spec Vertical Font Size
                    specVerticalFontSize[i - 16] = resourceData[i];
                } else if (i <= 19) {	  // Spec Horizontal Scale Factor
                    specHorizontalScaleFactor[i - 18] = resourceData[i];
                } else if (i == 24) {		// Section Number
                    sectionNumber = resourceData[i];
                }
            }
        }

        fontCharSetName = 
            new String(fontCharSetNameBytes, encoding).trim();
        codePageName = new String(codePageNameBytes, encoding).trim();

        fontCharSetNameBytes = null;
        codePageNameBytes = null;
    }
}
