/*
 * Produces a PDF XMP metadata stream from document-info fields set through the setters. writeBody
 * assembles the XML packet, encodes it as UTF-8 into xmpText and prints the dictionary entries
 * ending with Length. writeTail closes the dictionary and writes those same bytes as the stream
 * data, so writeBody must run first. Text fields are emitted only when non-null, but both dates
 * are always formatted and so must be set before writing.
 */
package com.ixrivia.pdflib;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * XMP Document Info metadata object.
 * 
 * @see com.ixrivia.pdflib.PDFObject  
 */
public class XMPInfo extends PDFObject {

    private String keywords;
    private String subject;
    private String title;
    private String creator;
    private String author;
    private String producer;
    private Calendar modDate;
    private Calendar creationDate;

    /** 
     * Text of metadata, stored because we need length before writing
     */
    private byte[] xmpText;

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

    public void setModDate(Calendar modDate) {
        this.modDate = modDate;
    }

    public void setCreationDate(Calendar creationDate) {
        this.creationDate = creationDate;
    }

    void writeBody(PDFOutputStream pdf)
            throws PDFIOException {
        StringBuffer buf = new StringBuffer();

        buf.append("<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?>\n");
        buf.append("<x:xmpmeta xmlns:x='adobe:ns:meta/'>\n");
        buf.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");
    
        // The Dublin Core block is written only when at least one of title, subject or author is
        // set; the author is wrapped in an rdf:Seq with a single item.
        if (title != null || subject != null || author != null) {
            buf.append("<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
            if (title != null) {
                buf.append("<dc:title>" + escapeXml(title) + "</dc:title>\n");
            }
            if (subject != null) {
                buf.append("<dc:description>" + escapeXml(subject) + "</dc:description>\n");
            }
            if (author != null) {
                buf.append("<dc:creator>\n");
                buf.append("<rdf:Seq>\n");
                buf.append("<rdf:li>\n");
                buf.append("<rdf:Description>\n");
                buf.append("<rdf:value>" + escapeXml(author) + "</rdf:value>\n");
                buf.append("</rdf:Description>\n");
                buf.append("</rdf:li>\n");
                buf.append("</rdf:Seq>\n");
                buf.append("</dc:creator>\n");
            }
            buf.append("</rdf:Description>\n");
        }

        if (keywords != null || producer != null) {
            buf.append("<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n");
            if (keywords != null) {
                buf.append("<pdf:Keywords>" + escapeXml(keywords) + "</pdf:Keywords>\n");
            }
            if (producer != null) {
                buf.append("<pdf:Producer>" + escapeXml(producer) + "</pdf:Producer>\n");
            }
            buf.append("</rdf:Description>\n");
        }

        // This block is always written, because both dates are always emitted; a null date makes
        // calendarToString throw NullPointerException.
        buf.append("<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n");
        if (creator != null) {
            buf.append("<xmp:CreatorTool>" + escapeXml(creator) + "</xmp:CreatorTool>\n");
        }
        buf.append("<xmp:CreateDate>" + calendarToString(creationDate) + "</xmp:CreateDate>\n");
        buf.append("<xmp:ModifyDate>" + calendarToString(modDate) + "</xmp:ModifyDate>\n");
        buf.append("</rdf:Description>\n");

        // When the document reports PDF/A, a part 1, conformance B identification is added.
        if ( pdf.doc.hasPDFA() ) {
            buf.append("<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n");
            buf.append("<pdfaid:part>1</pdfaid:part>\n");
            buf.append("<pdfaid:conformance>B</pdfaid:conformance>\n");
            buf.append("</rdf:Description>\n");
        }

        buf.append("</rdf:RDF>\n");
        buf.append("</x:xmpmeta>\n");
        buf.append("<?xpacket end='r'?>\n");

        // Length has to count bytes rather than characters; for example, "é" adds 2 to the length.
        try {
            xmpText = buf.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        // Uses print rather than println, because writeTail supplies the closing ">>".
        pdf.print("/Type /Metadata /Subtype /XML /Length " + xmpText.length);
    }

    void writeTail(PDFOutputStream pdf) throws PDFIOException {
        pdf.println(">>");
        pdf.println("stream");
        pdf.print(xmpText);
        pdf.println("endstream");
        pdf.println("endobj");
    }

    void writeSubObjects(PDFOutputStream pdf)
            throws PDFIOException {
    }

    /**
     * Produces YYYY-MM-DDThh:mm:ssZ with every field two-digit padded. MONTH is zero-based, hence the
     * +1.
     */
    private String calendarToString(Calendar c) {
        StringBuffer s = new StringBuffer();
        // The value is moved to UTC so that the trailing "Z" is accurate; for example, 10:30 at
        // UTC+2 is written as 08:30Z.
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(c.getTimeInMillis());
        c = utc;

        s.append(format(c.get(Calendar.YEAR)));
        s.append("-");
        s.append(format(c.get(Calendar.MONTH) + 1));
        s.append("-");
        s.append(format(c.get(Calendar.DAY_OF_MONTH)));
        s.append("T");
        s.append(format(c.get(Calendar.HOUR_OF_DAY)));
        s.append(":");
        s.append(format(c.get(Calendar.MINUTE)));
        s.append(":");
        s.append(format(c.get(Calendar.SECOND)));
        s.append("Z");
        return s.toString();
    }

    /**
     * Pads values below 10 with a leading zero: 7 gives "07" and 12 stays "12".
     */
    private static String format(int value) {
        return (value < 10) ? "0" + value : Integer.toString(value);
    }

    /**
     * Returns "" for null input; for example, "a&b&" with "&" replaced by "&amp;" gives
     * "a&amp;b&amp;".
     */
    private String substitute(String orig, String whom, String with) {
        if (orig != null) {
            int i, n = whom.length();
            int j = 0;
            StringBuffer buf = new StringBuffer();

            // search resumes after the end of the previous match
            while ((i = orig.indexOf(whom, j)) != -1) {
                buf.append(orig.substring(j, i));
                buf.append(with);
                j = i + n;
            }
            buf.append(orig.substring(j));
            return buf.toString();
        }
        return "";
    }

    private String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        // "&" must be replaced first; otherwise the ampersands inside "&quot;", "&lt;" and "&gt;"
        // would be escaped a second time.
        s = substitute(s, "&", "&amp;");
        s = substitute(s, "\"", "&quot;");
        s = substitute(s, "<", "&lt;");
        s = substitute(s, ">", "&gt;");
        return s;
    }
}
