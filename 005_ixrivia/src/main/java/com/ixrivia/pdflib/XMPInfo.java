/*
 * Builds and writes the XMP metadata stream. Setters hold the document properties; writeBody
 * assembles an RDF/XML packet from them, encodes it as UTF-8 and writes the dictionary entries
 * with its byte length. writeTail then emits those stored bytes, so it must follow writeBody. For
 * PDF/A output, the info dictionary's custom fields are added as an extension schema plus values,
 * with the keys namespace and prefix supplying the schema's URI and prefix.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/*
This class is used internally to represent the XMP metadata stream object.
*/

public class XMPInfo extends PDFObject {
    private String keywords;
    private String subject;
    private String title;
    private String creator;
    private String author;
    private String producer;
    private String publisher;
    private Calendar modDate;
    private Calendar creationDate;
    /**
     * UTF-8 packet produced by writeBody and written out by writeTail.
     */
    private byte[] xmpText;

    /**
     * Milliseconds in one hour; divided by 60 it converts zone offsets from milliseconds to
     * minutes.
     */
    private static int ONE_HOUR = 1000 * 60 * 60;
    XMPInfo(IndirectObject id) {
	super(id);
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setModDate(Calendar modDate) {
        this.modDate = modDate;
    }

    public void setCreationDate(Calendar creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns the pdfaExtension schemas block, declaring one internal Text property per custom
     * field other than namespace and prefix. The namespace URI is escaped, while key names and the
     * prefix are inserted as they are. Property order follows the hashtable's key enumeration.
     */
    String generatePDFAExtension(PDFOutputStream pos, String valueN, String prefix) {
        Hashtable hs= pos.trailer.info.customFields;

        String start = "<pdfaExtension:schemas>\n"
            + "\t<rdf:Bag>\n"
            + "\t\t<rdf:li rdf:parseType=\"Resource\">\n"
            + "\t\t\t<pdfaSchema:namespaceURI>" + escapeXml(valueN) + "</pdfaSchema:namespaceURI>\n"
            + "\t\t\t<pdfaSchema:prefix>" + prefix + "</pdfaSchema:prefix>\n"
            + "\t\t\t<pdfaSchema:property>\n"
            + "\t\t\t\t<rdf:Seq>\n";

        String middle = "";
        
        for (Enumeration e = hs.keys() ; e.hasMoreElements() ;) {
            String key = (String)e.nextElement();

            // These two keys configure the schema itself, so they are not declared as properties.
            if (key.equals("namespace") || key.equals("prefix")) continue;

            String valueV = (String)pos.trailer.info.customFields.get(key);

                    middle += "\t\t\t\t\t<rdf:li rdf:parseType=\"Resource\">\n"
                        + "\t\t\t\t\t\t<pdfaProperty:category>internal</pdfaProperty:category>\n"
                        + "\t\t\t\t\t\t<pdfaProperty:description>Description</pdfaProperty:description>\n"
                        + "\t\t\t\t\t\t<pdfaProperty:name>" +key+ "</pdfaProperty:name>\n"
                        + "\t\t\t\t\t\t<pdfaProperty:valueType>Text</pdfaProperty:valueType>\n"
                        + "\t\t\t\t\t</rdf:li>\n";
        }

        String end = "</rdf:Seq>\n"
            + "\t\t\t</pdfaSchema:property>\n"
            + "\t\t</rdf:li>\n"
            + "\t</rdf:Bag>\n"
            + "</pdfaExtension:schemas>\n";

       return (start + middle + end);
    }

    /**
     * Returns one element per custom field, named prefix:key and holding the escaped value; for
     * example, prefix my, key dept and value R&D give an element my:dept containing R&amp;D. Keys
     * and the prefix are not escaped.
     */
    String generateXMLData(PDFOutputStream pos, String prefix) {
        // Retrieving keys->values pairs and writing xml text view.

        Hashtable hs= pos.trailer.info.customFields;

        String middle = "";
        
        for (Enumeration e = hs.keys() ; e.hasMoreElements() ;) {

            String key = (String)e.nextElement();

            if (key.equals("namespace") || key.equals("prefix")) continue;

            String valueV = (String)pos.trailer.info.customFields.get(key);
            String template = "<" +prefix+ ":" + key + ">" + escapeXml(valueV) + "</" +prefix+ ":" +key+ ">\n";
            middle += template; 
	}
    return middle;
    }


    /**
     * Scans the keys for one equal to value and returns its stored value, or an empty string when
     * no key matches.
     */
    String findField(PDFOutputStream pos, String value) {
    Hashtable hs= pos.trailer.info.customFields;

    // Looking up the value stored under the given key.
    for (Enumeration e = hs.keys() ; e.hasMoreElements() ;) {
        String key = (String)e.nextElement();
        if (key.equals(value)) {
        return (String)pos.trailer.info.customFields.get(key);
    }
    }
    return "";
    }

    /**
     * Appends sections in a fixed order: a Dublin Core description, an optional pdf-namespace
     * description, an xmp description with the creator tool and dates, and for PDF/A a description
     * with custom fields, part and conformance.
     */
    void writeBody(PDFOutputStream pos) throws PDFIOException {
	StringBuffer buffer = new StringBuffer();
	buffer.append("<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?>\n");
	buffer.append("<x:xmpmeta xmlns:x='adobe:ns:meta/'>\n");
	buffer.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");
	buffer.append("<rdf:Description rdf:about=\"\" " +
		      "xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
	buffer.append("<dc:format>application/pdf</dc:format>\n");
	// Each Dublin Core property is written only when set; title and description use a language
	// alternative tagged x-default.
	if (title != null) {
	    buffer.append("<dc:title>\n");
	    buffer.append(" <rdf:Alt>\n");
	    buffer.append("  <rdf:li xml:lang=\"x-default\">" +
			  escapeXml(title) + "</rdf:li>\n");
	    buffer.append(" </rdf:Alt>\n");
	    buffer.append("</dc:title>\n");
	}
	if (subject != null) {
	    buffer.append("<dc:description>\n");
	    buffer.append(" <rdf:Alt>\n");
	    buffer.append("  <rdf:li xml:lang=\"x-default\">" +
			  escapeXml(subject) + "</rdf:li>\n");
	    buffer.append(" </rdf:Alt>\n");
	    buffer.append("</dc:description>\n");
	}
	if (author != null) {
	    buffer.append("<dc:creator>\n");
	    buffer.append(" <rdf:Seq>\n");
	    buffer.append("  <rdf:li>" + escapeXml(author) +
			  "</rdf:li>\n");
	    buffer.append(" </rdf:Seq>\n");
	    buffer.append("</dc:creator>\n");
	}
	if (publisher != null) {
	    buffer.append("<dc:publisher>\n");
	    buffer.append(" <rdf:Bag>\n");
	    // The delimiter ";;" makes StringTokenizer split on each semicolon, so "A;;B" and "A;B"
	    // both give entries A and B. Empty pieces are dropped, and each piece is trimmed.
	    StringTokenizer st = new StringTokenizer(publisher, ";;");
	    while (st.hasMoreTokens()) {
		String s = st.nextToken().trim();
		buffer.append("  <rdf:li>" + escapeXml(s) + "</rdf:li>\n");
	    }
	    buffer.append(" </rdf:Bag>\n");
	    buffer.append("</dc:publisher>\n");
	}
	buffer.append("</rdf:Description>\n");
	// This description is emitted only when keywords or producer is set, so it is never written
	// empty.
	if (keywords != null || producer != null) {
	    buffer.append("<rdf:Description rdf:about=\"\" " +
			  "xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n");
	    if (keywords != null)
		buffer.append("<pdf:Keywords>" + escapeXml(keywords) +
			      "</pdf:Keywords>\n");
	    if (producer != null)
		buffer.append("<pdf:Producer>" + escapeXml(producer) +
			      "</pdf:Producer>\n");
	    buffer.append("</rdf:Description>\n");
	}

	buffer.append("<rdf:Description rdf:about=\"\" " +
		      "xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n");
	if (creator != null)
	    buffer.append("<xmp:CreatorTool>" + escapeXml(creator) + "</xmp:CreatorTool>\n");

	// Both dates are written unconditionally, so creationDate and modDate must be set before
	// writeBody, because calendarToString reads fields from them.
	buffer.append("<xmp:CreateDate>" + calendarToString(creationDate) +
		      "</xmp:CreateDate>\n");
	buffer.append("<xmp:ModifyDate>" + calendarToString(modDate) +
		      "</xmp:ModifyDate>\n");
	buffer.append("</rdf:Description>\n");
	if (pos.doc.hasPDFA()) { // PDF/A compliant document
	    if (!pos.trailer.info.customFields.isEmpty()) {
//gather information for <rdf:description>
	        String valueN = findField(pos,"namespace");
	        String prefix = findField(pos,"prefix");

	        buffer.append("<rdf:Description rdf:about=\"\" xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\" xmlns:"+prefix+"=\""+escapeXml(valueN)+"\">\n");

	// retrieving keys/values pairs and writing xml view.
                String element_description = generatePDFAExtension(pos, valueN, prefix);
                String element_data = generateXMLData(pos,prefix);

                buffer.append(element_description);
                buffer.append(element_data);
	    }
	    else { // No custom fields
                buffer.append("<rdf:Description rdf:about=\"\" " +
		      "xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n");
	    }

	    // The status must have at least eight characters, or charAt throws. Index 6 gives the part
	    // and index 7 the conformance letter, which is upper-cased, so characters 1 and b there
	    // yield part 1 and conformance B.
	    Character charAt6 = pos.doc.pdfaConformanceStatus.charAt(6);
	    Character charAt7 = pos.doc.pdfaConformanceStatus.charAt(7);
	    charAt7 = Character.toUpperCase(charAt7);

	    buffer.append("<pdfaid:part>"+charAt6+"</pdfaid:part>\n");
	    buffer.append("<pdfaid:conformance>"+charAt7+"</pdfaid:conformance>\n");
	    buffer.append("</rdf:Description>\n");
	    // end of PDF/A compliant document
	}
	buffer.append("</rdf:RDF>\n");

	buffer.append("</x:xmpmeta>\n");
	buffer.append("<?xpacket end='r'?>\n");
	try {
	    // /Length below is the UTF-8 byte count, which differs from the character count when the
	    // metadata has non-ASCII text.
	    xmpText = buffer.toString().getBytes("UTF-8");
	} catch(UnsupportedEncodingException x) {
	}
	// Only dictionary entries are written here; writeTail closes the dictionary and starts the
	// stream.
	pos.print("/Type /Metadata /Subtype /XML /Length " +
		  xmpText.length);
    }

    void writeTail(PDFOutputStream pos) throws PDFIOException {
	pos.println(">>");
	pos.println("stream");
	// Writes the stored packet bytes, passing them through encryptArray when the output uses
	// encryption.
	pos.print(pos.getUseEncryption() ? pos.encryptArray(xmpText) : xmpText);
	pos.println("\nendstream");
	pos.println("endobj");
    }

    void writeSubObjects(PDFOutputStream pos) throws PDFIOException {
    }

    /**
     * Copies the calendar's local fields, subtracts its zone and daylight offsets in minutes, and
     * formats the result as YYYY-MM-DDThh:mm:ssZ. For example, 14:30 local at UTC+2 without
     * daylight saving: 7,200,000 ms divided by 60,000 is 120 minutes, giving 12:30Z.
     */
    private String calendarToString(Calendar c) {
        // adjust local date to UTC
        Calendar utc = new GregorianCalendar(c.get(Calendar.YEAR),
                                             c.get(Calendar.MONTH),
                                             c.get(Calendar.DATE),
                                             c.get(Calendar.HOUR_OF_DAY),
                                             c.get(Calendar.MINUTE),
                                             c.get(Calendar.SECOND));
        utc.add(Calendar.MINUTE, -((c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / (ONE_HOUR / 60)));

        // produce date in the XMP specific format
        StringBuffer buffer = new StringBuffer();
        buffer.append(format(utc.get(Calendar.YEAR)));
        buffer.append("-");
        // Calendar months start at zero, hence the +1.
        buffer.append(format(utc.get(Calendar.MONTH)+1));
        buffer.append("-");
        buffer.append(format(utc.get(Calendar.DATE)));
        buffer.append("T");
        buffer.append(format(utc.get(Calendar.HOUR_OF_DAY)));
        buffer.append(":");
        buffer.append(format(utc.get(Calendar.MINUTE)));
        buffer.append(":");
        buffer.append(format(utc.get(Calendar.SECOND)));
        buffer.append("Z");

        return buffer.toString();
    }

    /**
     * Pads single digits with a leading zero, so 7 becomes 07, while 12 and 123 stay as they are.
     */
    private static String format(int time) {
        return (time < 10 ? "0" + time : Integer.toString(time));
    }

    /**
     * Replaces each non-overlapping occurrence of s1 in s with s2, resuming the search after each
     * match. A null s yields an empty string. For example, "a&b&c" with "&" replaced by "+" gives
     * "a+b+c".
     */
    private String substitute(String s, String s1, String s2) {
	if (s == null) return "";
        int i = s1.length();
        StringBuffer stringbuffer = new StringBuffer();
        int j = -1;
        int k = 0;
        while ((j = s.indexOf(s1, k)) != -1) {
            stringbuffer.append(s.substring(k, j));
            stringbuffer.append(s2);
            k = j + i;
        }
        stringbuffer.append(s.substring(k));
        return stringbuffer.toString();
    }

    /**
     * Ampersands are replaced first so the entities added by the later steps are not escaped a
     * second time.
     */
    private String escapeXml(String s) {
	if (s == null) return "";

	s = substitute (s, "&", "&amp;");
	s = substitute (s, "\"", "&quot;");
	s = substitute (s, "<", "&lt;");
	s = substitute (s, ">", "&gt;");

	return s;
    }

}
