/*
 * Writes a PDF file specification dictionary in one of two forms, chosen by the embed flag. An
 * embedded file gets its URL-encoded name and a reference to stream_id, which the caller must
 * assign before writeBody runs. Otherwise the escaped URL is written as a URL file system entry.
 * No sub-objects are written.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.URLSpec;
import com.ixrivia.util.URLUtil;

/**
 * PDF filespec object, either embedded or referenced by URL.
 */

class PDFFileSpec extends PDFObject
{

    final URLSpec url;
    final boolean embed;
    String name;
    IndirectObject stream_id;

    PDFFileSpec(IndirectObject id, URLSpec url, String name, boolean embedFile)
    {
        super(id);
        this.url = url;
        this.name = name;
        this.embed = embedFile;
    }

    String getType()
    {
    	return "Filespec";
    }

    void writeBody(PDFOutputStream pw)
    {
    	if(embed)
    	{
    		pw.println("/AFRelationship/Unspecified");
    		pw.println("/UF (" + URLUtil.urlEncode(name) + ")");
    		// Only a reference to the embedded stream is printed here; writeSubObjects writes
    		// nothing.
    		pw.print("/F (" + URLUtil.urlEncode(name) + ")/EF<</F " + stream_id.toStringR() + ">>");
    	}
    	else
    	{
	    	pw.print("/FS/URL/F(" + escapeString(url.toString()) + ")");
    	}
    }

    private static String escapeString(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Backslashes and parentheses get a leading backslash so the URL stays a balanced
            // literal string, e.g. "a(b)" becomes "a\(b\)".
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
