/*
 * Packages a paginated rendering as a ZIP archive holding a PPML job: a ppml.ppml XML file that
 * lays out every page, one rendered single-page document per page, and image resources each stored
 * once under a digest-based entry name. The caller runs startDocument once, then for each page
 * calls startPage, feeds the page's SAX events into storage, places images and applies transforms,
 * and finishes with endPage. endDocument closes the XML and writes it as the last zip entry. All
 * PPML markup goes through one Serializer into an in-memory buffer. Page and image entries are
 * written to the archive as they are produced. The current transform matrix is reset on each page
 * and copied into each placed image.
 */
package com.ixrivia.ppmllib;

import com.ixrivia.crypto.Hex;
import com.ixrivia.crypto.MD5;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.Serializer;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.FOTarget;
import com.ixrivia.xep.FormatterImpl;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class PPMLDocument
{
    /**
     * Holds the target-format output handler only while endPage renders a page; it is null at
     * other times.
     */
    private ContentHandler generator = null;
    /**
     * Records the current page's SAX events; endPage replays them into the generator and then
     * clears them for the next page.
     */
    public final SAXStorage    storage = new SAXStorage();
    /**
     * The constructor makes storage its content handler and stores the PostScript or PDF level
     * processing instructions here.
     */
    public final SAXStorage    pistorage = new SAXStorage();;

    private String creator;
    private String TARGET_FORMAT;
    /**
     * Counts the pages started so far, so numbering starts at 1 and also names each page's zip
     * entry.
     */
    private int pgN = 0;
    private Session session;

    public void setDebug(boolean DEBUG) {
        // When on, zip logs an info message for each entry it writes.
        DEBUG_ZIP_CONTENT = DEBUG;
    }

    /**
     * Change this only between pages: startPage and endPage each build the page entry name from
     * it, and the two names must match.
     */
    public void setFormat(String f){
        TARGET_FORMAT = f;
    }

    /**
     * This affects isCacheableResource and the CONFORMANCE element written by startDocument; the
     * processing instructions were already chosen in the constructor.
     */
    public void setGA(int level) {
        GA_LEVEL = level;
    }

    public void startPage(Attributes atts) {    // init page-related data
        // Each page starts from the identity transform, so transforms applied on one page do not
        // carry into the next.
        matrix = identity_matrix;
        // Width and height go through parseLength, so an attribute of "595000" becomes a dimension
        // of 595.0.
        currentpage = new PPMLPage(++pgN, TARGET_FORMAT, atts.getValue("width"), atts.getValue("height") );
    }

    /**
     * A type can be shared only if the GA table lists it at a level of at least GA_LEVEL. For
     * example, with GA_LEVEL 2, image/jpeg (level 2) is cacheable but image/gif (level 0) is not;
     * with GA_LEVEL 0 both are.
     */
    public boolean isCacheableResource(final Image im) {
        // The MIME type is normalised first, so "image/jpg" is looked up as "image/jpeg".
        Object lev = ga_acces.get(getMIME(im.mimetype) );
        if (lev == null) return false;          // Untrusted type accept as nonsharable by default !
        if ( ((Short)lev).shortValue() < GA_LEVEL ) {
            return false; 
        } 
        return true;
    }
    /**
     * Copies a stream into a new zip entry in 1024-byte chunks. Failures are logged to the session
     * rather than thrown, and the input stream is closed in every case.
     */
    private void zip(InputStream imin, String zipentry) {
        try{ zipout.putNextEntry(new ZipEntry(zipentry) );
        byte[ ] buf = new byte[1024];
        int len;
        while ((len = imin.read(buf)) != -1) {
            zipout.write(buf, 0, len);
        }
        zipout.closeEntry(); 
        // Flushing after each entry pushes the entry's bytes on to the underlying output stream
        // before the next entry starts.
        zipout.flush();
        if (DEBUG_ZIP_CONTENT) {
            session.info(zipentry + " added");
        }
        }catch(IOException ioe) {
            session.error("Could not add image to zip: " + ioe.getMessage());
        } finally {
            try { imin.close(); } catch (IOException ioe) {
                session.error("Could not close stream for " + zipentry + ": " + ioe.getMessage());
            }
        }
    }
    /**
     * Coordinates, width and height are parsed with parseLength, while the scale strings are read
     * as plain floats.
     */
    public void placeImage(final Image im, String xfrom, String yfrom, String scalex, String scaley, String width, String height) {
        // Ignore the request to insert images if a cached one, or just reuse the cached one
        String fn = hsh(im.source);
        if ( !images.containsKey(im)) {     // This image is not added yet. Go and add it
            // The map entry is made before the stream is opened, so a later call with the same
            // Image skips zipping whatever the open returned.
            images.put(im, RES_PREFIX + fn);
            try { 
                InputStream is = im.openImageStream();
                zip(is, RES_PREFIX + fn);
            }catch(IOException ioe) {
                session.error("Could not open image stream for " + im);
            }
        }
        // The matrix is copied, so this image keeps the transform that was in effect when it was
        // placed.
        double[ ] mx = new double[6];
        System.arraycopy(matrix, 0, mx, 0, 6);
        // This needs startPage to have run first, because the image is attached to currentpage.
        currentpage.pageimages.append(new PPMLImage(RES_PREFIX + fn, getMIME(im.mimetype) , xfrom, yfrom, scalex, scaley, width, height, mx) );
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * setCreator must be called before this, because the Creator attribute is written here.
     */
    public void startDocument() throws SAXException {
        serializer.startDocument();

        String name = "PPML";
        String qname = "PUBLIC";
        // The DOCTYPE is passed to the serializer as a raw element name with null attributes, and
        // no matching end element is ever sent.
        serializer.startElement("", "!DOCTYPE " + name + " " + qname + " \"-//PODi//DTD PPML 2.20//EN\" " + "\"http://www.podi.org/ppml/ppml220.dtd\"", "" , null);
        
        attrs.clear();
        attrs.addAttribute("", "xmlns" , "xmlns", "CDATA", "urn://www.podi.org/ppml/ppml2");
        attrs.addAttribute("", "xmlns:xsi" , "xmlns:xsi", "CDATA", "http://www.w3.org/2001/XMLSchema-instance");
        attrs.addAttribute("", "xsi:schemaLocation" , "xsi:schemaLocation", "CDATA", "urn://www.podi.org/ppml/ppml2 http://www.podi.org/ppml/ppml220.xsd");
        attrs.addAttribute("", "Version" , "", "CDATA", "2.2");
        attrs.addAttribute("", "Creator" , "", "CDATA", creator);
        attrs.addAttribute("", "ResourcesIncluded" , "", "CDATA", "Yes");
        serializer.startElement("", "PPML", "", attrs);

        // The CONFORMANCE element declares the GA subset only when a level above zero was
        // requested.
        if (GA_LEVEL > 0) {
        attrs.clear();
        attrs.addAttribute("", "Subset" , "", "CDATA", "GA");
        attrs.addAttribute("", "Level" , "", "CDATA", "" + GA_LEVEL);
        serializer.startElement("", "CONFORMANCE", "", attrs);
        serializer.endElement("", "CONFORMANCE", "");
        }

        serializer.startElement("", "DOCUMENT_SET", "", null);

        attrs.clear();
        attrs.addAttribute("", "DocumentCopies" , "", "CDATA", "1");
        // DOCUMENT is left open so that each endPage can append a PAGE inside it; endDocument
        // closes it.
        serializer.startElement("", "DOCUMENT", "", attrs);
    }

    public void endDocument() throws SAXException {
        // Closes the elements opened by startDocument, in reverse order.
        serializer.endElement("", "DOCUMENT", "");
        serializer.endElement("", "DOCUMENT_SET", "");
        serializer.endElement("", "PPML", "");
        serializer.endDocument();
        try{
            // Closing a ByteArrayOutputStream has no effect, so the buffer is still readable on
            // the next line.
            ppmlbaos.close();
            // ppml.ppml is written after all page and image entries, so it is always the last
            // entry in the archive.
            zip(new ByteArrayInputStream(ppmlbaos.toByteArray() ), PPML_FNAME);
            // Closing the ZipOutputStream writes the archive's central directory and also closes
            // the caller's output stream.
            zipout.close();
        }catch(IOException ioe) {
            session.error("Could not close the file " + PPML_FNAME + ": " + ioe.getMessage());
        }

    }

    /**
     * Holds one page's layout: its size, the MIME format of its rendered page, the name of that
     * rendering's zip entry, and the images placed on it.
     */
    class PPMLPage {
        float X, Y;
        int pgN;
        String fmt, src;
        List pageimages = new List();

        PPMLPage(int pgN, String type, String X, String Y) {
            this.X = parseLength(X); this.Y = parseLength(Y); this.pgN = pgN;
            // A format not listed in TARGET_FORMATS gives a null fmt.
            this.fmt = (String)PPMLDocument.TARGET_FORMATS.get(type);
            // For page 3 in PDF, the entry name becomes "p-3.pdf", the same name endPage computes
            // for the zip entry.
            this.src = "P-" + pgN + "." + type;
            this.src = this.src.toLowerCase();
        }

        /**
         * Writes the PAGE element: a trim box, then a MARK that references the rendered page file,
         * then one MARK for each placed image in placement order.
         */
        void print() throws SAXException {
            // Start Page
            serializer.startElement("", "PAGE", "", null);
            attrs.clear();
            attrs.addAttribute("", "TrimBox" , "", "CDATA", "0 0 " + X + " " + Y);
            serializer.startElement("", "PAGE_DESIGN", "", attrs);
            serializer.endElement("", "PAGE_DESIGN", "");

            // Add one page
            attrs.clear();
            attrs.addAttribute("", "Position" , "", "CDATA", "0 0");
            serializer.startElement("", "MARK", "", attrs);
            // attrs is not cleared here, so OBJECT gets the same Position "0 0" as MARK.
            serializer.startElement("", "OBJECT", "", attrs);
            attrs.clear();
            attrs.addAttribute("", "Format" , "", "CDATA", fmt);
            attrs.addAttribute("", "Dimensions" , "", "CDATA", "" + X + " " + Y);
            serializer.startElement("", "SOURCE", "", attrs);
            attrs.clear();
            attrs.addAttribute("", "Src" , "", "CDATA", src);
            serializer.startElement("", "EXTERNAL_DATA", "", attrs);
            serializer.endElement("", "EXTERNAL_DATA", "");
            serializer.endElement("", "SOURCE", "");
            serializer.endElement("", "OBJECT", "");
            serializer.endElement("", "MARK", "");
            Enumeration ien = pageimages.elements();
            while (ien.hasMoreElements() ) {((PPMLImage)ien.nextElement() ).print(); }
            serializer.endElement("", "PAGE", "");
        }
    }
    /**
     * Records one placed image: its resource entry, normalised MIME type, position, scale, size
     * and a copy of the transform matrix.
     */
    class PPMLImage {
        String f_name;
        String type;
        float x_from, y_from;
        float scale_x, scale_y;
        float width, height;
        double[ ] mx;
        PPMLImage(String f_name, String type,  String xfrom, String yfrom, String sx, String sy, String wd, String ht, double[ ] mx) {
            this.f_name = f_name; this.type = type;
            this.x_from = parseLength(xfrom); this.y_from = parseLength(yfrom);
            this.scale_x= Float.valueOf(sx); this.scale_y = Float.valueOf(sy);
            this.width =  parseLength(wd); this.height = parseLength(ht);
            this.mx = mx;
        }
        /**
         * Writes the page transform as a VIEW in the MARK, and the image itself as an OBJECT at
         * its own position.
         */
        void print() throws SAXException {
            attrs.clear();
            attrs.addAttribute("", "Position" , "", "CDATA", "0 0");
            serializer.startElement("", "MARK", "", attrs);
            attrs.clear();
            serializer.startElement("", "VIEW", "", attrs);

            attrs.clear();
            attrs.addAttribute("", "Matrix" , "", "CDATA", printmx(mx) );
            serializer.startElement("", "TRANSFORM", "", attrs);
            serializer.endElement("", "TRANSFORM", "");

            serializer.endElement("", "VIEW", ""); // End View

            attrs.clear();
            attrs.addAttribute("", "Position" , "", "CDATA", "" + x_from + " " + y_from);
            serializer.startElement("", "OBJECT", "", attrs);

            attrs.clear();
            attrs.addAttribute("", "Format" , "", "CDATA", type);
            attrs.addAttribute("", "Dimensions" , "", "CDATA", width + " " + height);
            serializer.startElement("", "SOURCE", "", attrs);
            attrs.clear();
            attrs.addAttribute("", "Src" , "", "CDATA", f_name);
            serializer.startElement("", "EXTERNAL_DATA", "", attrs);
            serializer.endElement("", "EXTERNAL_DATA", "");
            serializer.endElement("", "SOURCE", "");

            // A nested scaling VIEW appears only when a scale differs from 1. For example, scales
            // 2 and 0.5 give the matrix "2.0 0 0 0.5 0 0".
            if (scale_x != 1 || scale_y != 1) {
                attrs.clear();
                serializer.startElement("", "VIEW", "", attrs);
                attrs.clear();
                attrs.addAttribute("", "Matrix" , "", "CDATA", scale_x + " 0 0 " + scale_y + " 0 0");
                serializer.startElement("", "TRANSFORM", "", attrs);
                serializer.endElement("", "TRANSFORM", "");
                serializer.endElement("", "VIEW", ""); // End View
            }

            serializer.endElement("", "OBJECT", "");
            serializer.endElement("", "MARK", "");
        }
    }
    /**
     * Emits the page's PPML markup, then renders the recorded SAX events into a single-page
     * document in TARGET_FORMAT and stores it in the zip.
     */
    public void endPage() throws SAXException {
        currentpage.print();
        currentpage = null;
        // Create a single paged document to store in the archive for further playing
        ByteArrayOutputStream htmlos = new ByteArrayOutputStream();
        String pgname = "P-" + pgN + "." + TARGET_FORMAT;
        pgname = pgname.toLowerCase();
        // Each step is guarded on its own, so a failure is logged and the later steps still run;
        // the page entry is written even when rendering did not produce output.
        try {generator = xep.createGenerator(new FOTarget(htmlos, TARGET_FORMAT) );
        } catch (Exception e1) {
            session.error("Could not create " + TARGET_FORMAT + " generator: " + e1.getMessage() );
        }
        try {storage.setContentHandler(generator);
        } catch (Exception e1) {
            session.error("Could not setContentHandler: " + e1.getMessage() );
        }
        try {storage.play();
        } catch (Exception e1) {
            session.error("Could not play: " + e1.getMessage() );
        }
        // Clearing the storage lets the next page record into it from empty.
        try {storage.clear(); // Reuse it for the next page
        } catch (Exception e1) {
            session.error("Could not clear: " + e1.getMessage() );
        }
        try{
            htmlos.close();
            zip(new ByteArrayInputStream(htmlos.toByteArray() ), pgname);
        }catch(IOException ioe) {
            session.error("Could not close the resulting single-page document: " + ioe.getMessage() );
        }
        generator = null;
    }


    private ZipOutputStream zipout = null;
    private FormatterImpl xep = null;
    private PPMLPage currentpage = null;
    private Hashtable images = new Hashtable();

    /**
     * The formatter, the serializer buffer and the zip stream are created here. Any failure is
     * reported to the session instead of being thrown, which leaves that field null.
     */
    public PPMLDocument(OutputStream out, String format, int GA_LEVEL, Session session) {
        this.GA_LEVEL = GA_LEVEL;
        this.session = session;
        this.TARGET_FORMAT = format;
        try{this.xep = new FormatterImplProvider(session.config);
        } catch (Exception e) {
            session.error("Formatter initialization failed: " + e.getMessage() );
        }

        // Events given to pistorage are directed to storage.
        pistorage.setContentHandler(storage);
        try{
            // The level constraints apply only in GA mode: PostScript language level 3 for PS, PDF
            // version 1.3 for PDF, and both for XEP.
            if (GA_LEVEL > 0) {
                if ("PS".equals(format) || "XEP".equals(format)) {
                    pistorage.processingInstruction("xep-postscript-language-level", "3");
                }
                if ("PDF".equals(format) || "XEP".equals(format)) {
                    pistorage.processingInstruction("xep-pdf-pdf-version", "1.3");
                }
            }
        } catch (SAXException se) {
            session.error("Failed to add PS or PDF level constraints as PIs into a plain new pistorage: " + se.getMessage() );
        }
        try{
            ppmlbaos = new ByteArrayOutputStream();
            serializer = new Serializer(ppmlbaos);
        }catch(IOException ioe) {
            session.error("Could not open output" + PPMLDocument.PPML_FNAME + ioe.getMessage());
        }
        try{
            zipout = new ZipOutputStream(out);
        }catch(Exception ioe) {
            session.error("Could not create zip: " + ioe.getMessage());
        }
    }

    /**
     * Concurrent calls are serialised on the shared MD5 instance. The bytes come from the platform
     * default charset.
     */
    private String hsh(Object ob) {
        synchronized (cipher) {
            return Hex.toString(cipher.digest(ob.toString().getBytes()));
        }
    }
    /**
     * Maps an alias to its canonical MIME type, for example "image/tif" to "image/tiff"; types
     * without an alias are returned unchanged.
     */
    private String getMIME(String mime) {
        Object lev = ga_mime_synonymes.get(mime);
        return (lev == null) ? mime
                : (String)lev;
    }

    private static final String RES_PREFIX = "resources/";
    private static final String PPML_FNAME = "ppml.ppml";
    /**
     * Gives the GA level for each canonical MIME type; isCacheableResource treats any type not
     * listed here as not shareable.
     */
    private static final Hashtable ga_acces= new Hashtable();
    private static final Hashtable ga_mime_synonymes = new Hashtable();
    private ByteArrayOutputStream ppmlbaos = null;
    private Serializer serializer = null;
    private AttributesImpl attrs = new AttributesImpl();
    private static final Short GALevel_0 = new Short((short)0);
    private static final Short GALevel_1 = new Short((short)1);
    private static final Short GALevel_2 = new Short((short)2);
    private int GA_LEVEL;
    private boolean DEBUG_ZIP_CONTENT = false;
    /**
     * Maps a target format name to the MIME type written into each page's SOURCE Format attribute.
     */
    private static final Hashtable TARGET_FORMATS = new Hashtable();

    static final double[ ] identity_matrix = new double[ ] {1, 0, 0, 1, 0, 0};
    /**
     * Uses the six-number layout {m11, m12, m21, m22, dx, dy}; startPage resets it to the shared
     * identity array.
     */
    private double[ ] matrix = identity_matrix;
    private MD5 cipher = new MD5();
    static {
        ga_acces.put("application/vnd.hp-PCL", GALevel_0);
        ga_acces.put("application/vnd.hp-PCLXL", GALevel_0);
        ga_acces.put("application/vnd.ibm.modcap", GALevel_0);

        //GA2
        ga_acces.put("application/postscript", GALevel_2);
        ga_acces.put("application/pdf", GALevel_2);

        ga_acces.put("image/tiff", GALevel_2);
        ga_acces.put("image/jpeg", GALevel_2);
        //GA0
        ga_acces.put("image/gif", GALevel_0);
        ga_acces.put("image/svg-xml", GALevel_0);

        // Type cluster synonymes
        ga_mime_synonymes.put("image/jpg", "image/jpeg");
        ga_mime_synonymes.put("image/jpeg", "image/jpeg");
        ga_mime_synonymes.put("image/svg+xml", "image/svg-xml");
        ga_mime_synonymes.put("image/svg", "image/svg-xml");
        ga_mime_synonymes.put("image/tif", "image/tiff");

        // Set of target formats
        TARGET_FORMATS.put("XEP", "application/xepout");
        TARGET_FORMATS.put("PS", "application/postscript");
        TARGET_FORMATS.put("PDF", "application/pdf");
    }  // ga_acces
    public static final float parseFloat(String s) {
        return Float.valueOf(s).floatValue();
    }
    /**
     * Divides by 1000, so "12500" becomes 12.5.
     */
    public static final float parseLength(String s) {
        return parseFloat(s) / 1000;
    }
    public static final float parseAngle(String s) {
        return parseFloat(s);
    }

    /**
     * Appends a pure translation to the current matrix.
     */
    public void translate(float x, float y) {
        transform(1.0f, 0.0f, 0.0f, 1.0f, x, y);
    }

    public void rotate(float a)
    {
        // The exact values for 0, 90, 180 and 270 degrees avoid the rounding error cos and sin
        // would add; 0 leaves the matrix untouched.
        if (a == 0.0f) return;
        float cosine;
        float sine;
        if (a == 90.0f) { cosine = 0f; sine = 1.0f; }
        else if (a == 180.0f) { cosine = -1f; sine = 0.0f; }
        else if (a == 270.0f) { cosine = 0f; sine = -1.0f; }
        else {
            // Any other angle is in degrees; for example, 45 gives a cosine and sine of about
            // 0.7071 each.
            double radians = a * Math.PI / 180.0;
            cosine = (float)Math.cos(radians);
            sine = (float)Math.sin(radians);
        }
        transform(cosine, sine, -sine, cosine, 0.0f, 0.0f);
    }
    public void transform(float m11, float m12, float m21, float m22, float dx, float dy) {
        // The current matrix is the first operand and the new one the second; the product replaces
        // the current matrix, which placeImage then copies into each image.
        matrix = new GraphicGroup().multipleMatrix(matrix, new double[] {m11, m12, m21, m22, dx, dy});
    }

    /**
     * Joins the six values with a space after each, so the identity gives "1.0 0.0 0.0 1.0 0.0 0.0
     * " with a trailing space.
     */
    private String printmx(double[ ] mx) {
        String res = "";
        for (int i = 0; i < 6; i++) {
            res += mx[i] + " ";
        }
        return res;
    }

    /**
     * A private subclass that passes the session configuration to the FormatterImpl constructor;
     * the constructor uses it to create xep.
     */
    private final class FormatterImplProvider extends FormatterImpl {
        FormatterImplProvider(Conf conf) throws ConfigurationException {
            super(conf); }
    }
} // PPMLDocument
