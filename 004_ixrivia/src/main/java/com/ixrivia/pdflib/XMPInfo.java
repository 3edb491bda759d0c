package com.ixrivia.pdflib;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * An XMP metadata stream within the PDF document. It is always formed
 * according to the given parameters. No user modifications of the structure are allowed.
 */
public class XMPInfo extends PDFObject {
    private String keywords;
    private String subject;
    private String title;
    private String creator;
    private String author;
    private String producer;
    private java.util.Calendar modDate;
    private java.util.Calendar creationDate;
    private byte[] xmpText;

    /**
     * Package accessor for the constructor
     */
    XMPInfo(IndirectObject id) {
	super(id);
    }


    //API -- Access functions
 	public void setKeywords(String value) {
 		keywords = value;
	}
 	public void setSubject(String value) {
 		subject = value;
	}
 	public void setTitle(String value) {
 		title = value;
	}
 	public void setCreator(String value) {
 		creator = value;
	}
 	public void setAuthor(String value) {
 		author = value;
	}
 	public void setProducer(String value) {
 		producer = value;
	}
 	public void setModDate(java.util.Calendar value) {
 		modDate = value;
	}
 	public void setCreationDate(java.util.Calendar value) {
 		creationDate = value;
	}


    /**
     * Builds the XMP packet and writes the stream dictionary entries
     * to the output stream.
     * @param out not null.
     * @throws PDFIOException on any I/O error during writing.
     */
    void writeBody(PDFOutputStream out) throws PDFIOException {
	    // The whole packet is built first because /Length must precede the stream data. writeTail
	    // then emits xmpText unchanged.
	    StringBuffer xmpTextBuffer = new StringBuffer();

	    xmpTextBuffer.append("<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?>\n");
    	xmpTextBuffer.append("<x:xmpmeta xmlns:x='adobe:ns:meta/'>\n");
		xmpTextBuffer.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");

		// Each namespace block is written only when one of its fields is set, so empty dc or pdf
		// descriptions never appear.
		if (title != null || subject != null || author != null) {
			xmpTextBuffer.append("<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");

			if (title != null) {
				xmpTextBuffer.append("<dc:title>" + escapeXml(title) + "</dc:title>\n");
			}
			if (subject != null) {
				xmpTextBuffer.append("<dc:description>" + escapeXml(subject) + "</dc:description>\n");
			}
			// dc:creator is written as an ordered rdf:Seq holding a single entry.
			if (author != null) {
				xmpTextBuffer.append("<dc:creator>\n");
				xmpTextBuffer.append("<rdf:Seq>\n");
				xmpTextBuffer.append("<rdf:li>\n");
				xmpTextBuffer.append("<rdf:Description>\n");
				xmpTextBuffer.append("<rdf:value>" + escapeXml(author) + "</rdf:value>\n");
				xmpTextBuffer.append("</rdf:Description>\n");
				xmpTextBuffer.append("</rdf:li>\n");
				xmpTextBuffer.append("</rdf:Seq>\n");
				xmpTextBuffer.append("</dc:creator>\n");
			}
			xmpTextBuffer.append("</rdf:Description>\n");
		}

		if (keywords != null || producer != null) {
			xmpTextBuffer.append("<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n");

			if (keywords != null) {
				xmpTextBuffer.append("<pdf:Keywords>" + escapeXml(keywords) + "</pdf:Keywords>\n");
			}
			if (producer != null) {
				xmpTextBuffer.append("<pdf:Producer>" + escapeXml(producer) + "</pdf:Producer>\n");
			}
			xmpTextBuffer.append("</rdf:Description>\n");
		}

		// This block is always written, so creationDate and modDate must both be set before
		// writeBody runs. calendarToString dereferences them.
		xmpTextBuffer.append("<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n");

		if (creator != null) {
		    xmpTextBuffer.append("<xmp:CreatorTool>" + escapeXml(creator) + "</xmp:CreatorTool>\n");
		}
		xmpTextBuffer.append("<xmp:CreateDate>" + calendarToString(creationDate) + "</xmp:CreateDate>\n");
		xmpTextBuffer.append("<xmp:ModifyDate>" + calendarToString(modDate) + "</xmp:ModifyDate>\n");
		xmpTextBuffer.append("</rdf:Description>\n");

		// PDF/A documents also declare PDF/A-1b, that is part 1 at conformance level B.
		if (out.doc.hasPDFA()) {
			xmpTextBuffer.append("<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n");
			xmpTextBuffer.append("<pdfaid:part>1</pdfaid:part>\n");
			xmpTextBuffer.append("<pdfaid:conformance>B</pdfaid:conformance>\n");
			xmpTextBuffer.append("</rdf:Description>\n");
		}

		xmpTextBuffer.append("</rdf:RDF>\n");
		xmpTextBuffer.append("</x:xmpmeta>\n");
		xmpTextBuffer.append("<?xpacket end='r'?>\n");

		try {
		     // UTF-8 is always available in Java, so the catch does not run. Length is the encoded
		     // byte count, so non-ASCII text is counted correctly.
		     xmpText = xmpTextBuffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {}

	    out.print("/Type /Metadata /Subtype /XML /Length " + xmpText.length);
    }

    /**
     * writeBody must run first, because xmpText is set only there.
     */
    void writeTail(PDFOutputStream out) throws PDFIOException {
		out.println(">>");
		// write the stream data
		out.println("stream");
		out.print(xmpText);
		out.println("endstream");
		out.println("endobj");
    }

    void writeSubObjects(PDFOutputStream out)  throws PDFIOException {}

    /*
     * Convert internal representation of time value to a string value:
     * YYYY-MM-DDTHH:MM:SS followed by Z or the zone offset +HH:MM
     */
    private String calendarToString(java.util.Calendar cal) {
        StringBuffer date = new StringBuffer();
        date.append(format(cal.get(java.util.Calendar.YEAR)));
        date.append("-");
        date.append(format(cal.get(java.util.Calendar.MONTH)  + 1));
        date.append("-");
        date.append(format(cal.get(java.util.Calendar.DAY_OF_MONTH)));
        date.append("T");
        date.append(format(cal.get(java.util.Calendar.HOUR_OF_DAY)));
        date.append(":");
        date.append(format(cal.get(java.util.Calendar.MINUTE)));
        date.append(":");
        date.append(format(cal.get(java.util.Calendar.SECOND)));
        int offset = (cal.get(java.util.Calendar.ZONE_OFFSET) + cal.get(java.util.Calendar.DST_OFFSET)) / 60000;
        if (offset == 0) {
            date.append("Z");
        } else {
            date.append(offset < 0 ? "-" : "+");
            offset = Math.abs(offset);
            date.append(format(offset / 60));
            date.append(":");
            date.append(format(offset % 60));
        }

        return date.toString();
    }

    /**
     * Pads 0 to 9 to two digits, so 7 becomes "07" and 12 stays "12". Negative values are not
     * padded.
     */
    private static String format(int d) {
	    return d < 10 ? "0" + d : Integer.toString(d);
	}

	/** Returns a string copy of the source string with all occurrences
	 * of the "pattern" string replaced with "replace" string.
	 */
    private String substitute(String source, String pattern, String replace) {
		if (source != null) {
	    	int len = pattern.length();
	    	StringBuffer sb = new StringBuffer();
	    	int found = -1; int start = 0;
	    	while ((found = source.indexOf(pattern, start)) != -1) {
				sb.append(source.substring(start, found));
				sb.append(replace);
				start = found + len;
	    	}
	    	sb.append(source.substring(start));
	    	return sb.toString();
		}
		return "";
	}

	/** Rewrite a String so that all XML sensitive chars in it
	 *  are converted into XML compatible forms.
	 */
   private String escapeXml(String text) {
 	if (text == null) return "";
 	// & must be replaced first. Otherwise the & of later entities would be escaped again, turning
 	// "<" into "&amp;lt;".
 	String amp = substitute(text, "&", "&amp;");
	String quot = substitute(amp, "\"", "&quot;");
	String lt = substitute(quot, "<", "&lt;");
	return substitute(lt, ">", "&gt;");
    }
}
