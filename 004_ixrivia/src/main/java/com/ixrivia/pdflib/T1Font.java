/*
 * Type 1 single-byte font: it only supplies the subtype name to OneByteFont.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

public
class T1Font extends OneByteFont {
    T1Font(IndirectObject id, FontDescriptor fd, int fontEncoding) {
	super(id, fd, fontEncoding);
    }
    String getSubType() {
	return "Type1";
    }
}
