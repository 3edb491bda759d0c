/*
 * One-byte font dictionary whose subtype is TrueType; everything else it writes comes from
 * OneByteFont.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

// TrueType font dictionary. 
public class OneByteTTFont extends OneByteFont
{
   OneByteTTFont(IndirectObject id, FontDescriptor desc, int encoding) {
	super(id, desc, encoding);
   }
   
   String getSubType() {
	return "TrueType";
   }
}
