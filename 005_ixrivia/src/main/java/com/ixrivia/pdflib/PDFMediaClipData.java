/*
 * Writes a media clip data dictionary. It references the media data object by id and carries the
 * content type, temporary-file policy and alternate text as escaped literal strings. The
 * referenced media object is not written by this class, since writeSubObjects is empty.
 */
package com.ixrivia.pdflib;

/**
 * PDF Media Clip Data object.
 */

class PDFMediaClipData extends PDFObject
{
	IndirectObject mediadata_id;
	String type;
	String alt;
	String policy;

	PDFMediaClipData(IndirectObject id, IndirectObject mediadata_id, String type, String alt, String policy)
    {
    	super(id);
    	this.mediadata_id = mediadata_id;
    	this.type = type;
    	this.alt = alt;
    	this.policy = policy;
    }

    void writeBody(PDFOutputStream pw)
    {
        pw.println("/D " + this.mediadata_id.toStringR() + "/CT(" + escapeString(type) + ")/P<</TF("
        		+ escapeString(policy) + ")>>/Alt(" + escapeString(alt) + ")/S/MCD");
    }

    private static String escapeString(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Backslashes and both parentheses are escaped, e.g. "a)b" becomes "a\)b".
            if (c == '\\' || c == '(' || c == ')')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    void writeSubObjects(PDFOutputStream pw)
    {
    }
}
