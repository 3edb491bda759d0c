/*
 * Reads a PDF file as an Image and gives access to its pages. Parsing checks the header, builds
 * the cross-reference table over the open input, finds the page tree through the root and walks it
 * depth-first, recording each leaf page's object number by page index and each node's parent, then
 * sets width and height from the first page's box and rotation. Per-page lookups read objects
 * through the same seekable input, climbing the parent map when a page lacks /Resources, a box or
 * /Rotate. Content output reads a page's streams and either joins them with newlines or splices
 * LZW strips bit by bit. The input must be opened before any read, and every read moves its
 * position. A string-keyed table maps existing object numbers to new ones handed out by addNewID.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontConfigurationException;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.Array;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

public class PDFInstance extends Image implements Cloneable {

    /**
     * Tokenizer over the open source; null before open and after close. Every object read seeks
     * its raf first, so a nested read, such as for an indirect /Length or an ancestor node, leaves
     * the position elsewhere, and callers seek again before each parse.
     */
    Lexer input = null;

    /**
     *
     * A XRefTable for every parser
     *
     */
    public XRefTable xRefTable = null;

    /**
     *
     * root object
     *
     */
    int root_obj = 0;

    /**
     *
     * pages object
     *
     */
    int pages_obj = 0;

    /**
     *
     * count of pages in document
     *
     */
    public int countPages = 0;

    public boolean renumber = true;

    /**
     *
     * the degrees of rotation
     *
     */
    public int angle = 0;

    /**
     *
     * true when a content stream read so far uses LZW compression
     *
     */
    private boolean isLZW = false;

    /**
     *
     * Hashtable that maps page number to its "/Page" object number
     *
     */
    Hashtable pagestoobj = new Hashtable();

    /**
     * Maps the Integer object number of a page-tree node to the Integer number of its parent,
     * filled by readPages. The root /Pages node has no entry because it is read with parent -1, so
     * climbs for cycle checks and for inherited /Resources, boxes and /Rotate stop there.
     */
    Hashtable pagesparent = new Hashtable();

    /**
     *
     * Hashtable that maps existing object numbers to their new numbers
     *
     */
    public Hashtable converObjects = new Hashtable();

    public List pendingObjects = new List();

    /**
     * Shared by clone rather than copied, like lastPageImages below.
     */
    Hashtable lastPageFonts = new Hashtable();
    Hashtable lastPageImages = new Hashtable();

    /**
     *
     * numbers of stream objects whose /Length is being resolved
     *
     */
    private final Set lengthPending = new HashSet();


    /**
     * Only the MIME type is set; the source is read later through parse or open.
     */
    public PDFInstance() {
        this.mimetype = "application/pdf";
    }

    /**
     *
     * original PDF-loading method
     */
    public void parse() throws IOException, ImageFormatException {
    	// The finally closes the input even when parsing fails, so afterwards input is null and
    	// any further page lookup needs open() first.
    	try {
    		parse(openSeekableImageStream());
    	} finally {
    		close();
    	}
    }

    /**
     *
     * parse the PDF source stream
     */
    public void parse(SeekableInput src) throws IOException, ImageFormatException {
        // Trace output is written only when PDFOutputStream.dump is set; the readers in this class
        // bracket their work in such tags.
        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<parsepdf>");
        // open must come first, since init and getMediaBox read through input.
        open(src);
        init();

        // set width and height
        Rectangle r = this.getMediaBox();

        // getMediaBox() above sets angle from the first page as a side effect, so this swap
        // follows that page's rotation; for example a box whose getWidth is 612 and getHeight 792
        // with /Rotate 90 gives width 792 and height 612.
        if ((this.angle == 0) || (this.angle == 180)) {
            this.width = r.getWidth();
            this.height = r.getHeight();
        } else {
            this.width = r.getHeight();
            this.height = r.getWidth();
        }

        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("</parsepdf>");
    }

    /**
     * initialisation of xref table and page tree.
     */
    private void init() throws IOException, ImageFormatException {
        // The header is checked before the cross-reference table is built, so a source that does
        // not start like a PDF is rejected before XRefTable reads it.
        checkHeader();
        this.xRefTable = new XRefTable(input.raf);
        this.readRoot(this.xRefTable.getRoot());
        // Parent -1 marks the root, which therefore gets no entry in pagesparent.
        this.readPages(this.pages_obj, -1);
    }

    /**
     * Checks that the PDF file has a valid header
     * The header must be: %PDF-1
     *
     * @exception IOException problem reading the PDF
     * @exception ImageFormatException bad PDF
     */
    private void checkHeader() throws IOException, ImageFormatException {
        // Only six bytes are compared, so any %PDF-1 prefix passes whatever minor version follows.
        input.seek(0);
        byte[] buf = new byte[6];
        input.raf.readFully(buf);
        if (buf[0]=='%' &&
            buf[1]=='P' &&
            buf[2]=='D' &&
            buf[3]=='F' &&
            buf[4]=='-' &&
            buf[5]=='1') {
            // OK
        } else {
            throw new ImageFormatException("Wrong PDF file header");
        }
    }

    /**
     * read the "/Root" dictionary
     */
    public void readRoot(int i) throws IOException, ImageFormatException {

        // getDictionary throws when the root object is not a dictionary; pages_obj is set only
        // while it is still 0, so a later readRoot call cannot replace the page tree already
        // chosen.
        PDFDictionary pd = getDictionary(getObject(i));

        // get /Pages objects
        if (pd.dict.containsKey("/Pages") && (this.pages_obj == 0))
            this.pages_obj = ParseUtils.getIntFromIndirectObject((PDFElement)pd.dict.get("/Pages"));

    }

    /**
     * read the "/Pages" dictionary. per pages. may be recursive call
     */
    public void readPages(int local_pages_obj, int parent) throws IOException, ImageFormatException {

        // Walks from the given parent up through pagesparent; meeting this node means it is its
        // own ancestor. Example: 3 has kids [5] and 5 has kids [3]: readPages(3,-1) stores
        // nothing, readPages(5,3) checks 3 and stores 5 to 3, then readPages(3,5) checks 5, then
        // 3, and throws.
        if (parent != -1) {
            Object ancestor = new Integer(parent);
            while (ancestor != null) {
                if (((Integer)ancestor).intValue() == local_pages_obj)
                    throw new ImageFormatException("Circular reference in page tree at object " + local_pages_obj);
                ancestor = pagesparent.get(ancestor);
            }
            // Stored before the node is read, so leaf pages get a parent too. A node listed under
            // two parents without forming a cycle keeps the parent of its last visit and is
            // counted once per visit.
            pagesparent.put(new Integer(local_pages_obj), new Integer(parent));
        }

        PDFDictionary pd = getDictionary(getObject(local_pages_obj));

        // check if the object is /Page
        if (pd.dict.containsKey("/Type") && (((PDFName)pd.dict.get("/Type")).value.equals("/Page"))) {
            // Page indexes follow the depth-first order of /Kids, starting at 0; countPages
            // doubles as the next free index.
            this.pagestoobj.put(new Integer(this.countPages), new Integer(local_pages_obj));
            this.countPages++;
            return;
        }

        // A node that is neither a /Page nor has /Kids adds no pages and is passed over.
        if (pd.dict.containsKey("/Kids")) {
            PDFArray pa = (PDFArray)pd.dict.get("/Kids");

            // Each kid is resolved to its object number and visited with this node as parent;
            // recursion depth follows the depth of the tree.
            for (int i=0; i<pa.array.length(); i++)
                readPages(ParseUtils.getIntFromIndirectObject((PDFElement)(pa.array.get(i))), local_pages_obj);
            return;
        }
    }

    /**
     * public interface for getting resources of
     * first page of PDF file
     * @see getResources(int page_number)
     */
    public PDFDictionary getResources() throws IOException, ImageFormatException {
        return (this.getResources(0));
    }

    /**
     * public interface for getting resources of
     * page_number page of PDF file
     * @see getResourcesByObject(int page_obj)
     */
    public PDFDictionary getResources(int page_number)
        throws IOException, ImageFormatException {
            if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<getResources page=\"" + page_number + "\"/>");
            // The page index is mapped to its object number through pagestoobj; page_number goes
            // along only for error text.
            return (this.getResourcesByObject(
				    ParseUtils.getIntFromHash(this.pagestoobj, page_number),
				    page_number));
    }

    /**
     * getting resources for page that placed
     * in page_obj
     */
    public PDFDictionary getResourcesByObject(int page_obj, int page_number) throws IOException, ImageFormatException {
        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<getResources page_obj=\"" + page_obj + "\"/>");

        PDFDictionary h, d;

        // seek to object
        input.raf.seek(xRefTable.getOffset(page_obj));

        // parse object
        PDFElement pe = ElementParser.parse(input);

        // assume its dictionary
        if ((pe instanceof PDFDictionary)) {
	    h = (PDFDictionary)pe;
        } else {
	    // The message names the object of page_number, which differs from page_obj once the search
	    // has climbed to a parent.
	    throw new ImageFormatException("Broken page " + page_number + "(object " +
		ParseUtils.getIntFromHash(this.pagestoobj, page_number) + ")");
	}

        d = null;

        // check if the dictionary has resources
        if (h.dict.containsKey("/Resources")) {
            d = (PDFDictionary)readTillUnIndirectObject((PDFElement)h.dict.get("/Resources"));
        } else {
            // No /Resources on this node, so the parent is tried. Recursion ends at the first node
            // that has /Resources, or at the root, where an empty dictionary is returned.
            if (this.pagesparent.get(new Integer(page_obj)) != null) {
                return (this.getResourcesByObject(ParseUtils.getIntFromHash(this.pagesparent, page_obj), page_number));
            } else {
                d = new PDFDictionary();
            }
        }
        return d;
    }

    /**
     * public interface for MediaBox of
     * first page of PDF file
     * @see getMediaBox(int page)
     */
    public Rectangle getMediaBox() throws IOException, ImageFormatException {
        return this.getMediaBox(0);
    }

    /**
     * public interface for MediaBox of
     * page_number page of PDF file
     * @see getMediaBoxByObject(int page_obj)
     */
    public Rectangle getMediaBox(int page_number) throws IOException, ImageFormatException {
        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<getMediaBox page=\"" + page_number + "\"/>");
        return (this.getMediaBoxByObject(ParseUtils.getIntFromHash(this.pagestoobj, page_number), page_number));
    }

    /**
     * getting MediaBox for page that placed
     * in page_obj
     *
     */
    public Rectangle getMediaBoxByObject(int page_obj, int page_number) throws IOException, ImageFormatException {
        
        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<getMediaBoxByObject page_obj=\"" + page_obj + "\"/>");

        PDFDictionary h;
        PDFArray a;

        // seek to object
        this.input.raf.seek(this.xRefTable.getOffset(page_obj));

        // parse object
        PDFElement pe = ElementParser.parse(this.input);

        if (pe instanceof PDFDictionary)
            h = (PDFDictionary)pe;
        else
	    throw new ImageFormatException("Broken page " + page_number + "(object " + 
                ParseUtils.getIntFromHash(this.pagestoobj, page_number) + ")");

	// angle is an instance field. Every call sets it for the whole instance from the page's own
	// /Rotate or the nearest inherited one, and to 0 when there is none.
	PDFElement rotate = findRotate(h, page_obj);
	this.angle = 0;
	if (rotate != null) {

	    // A /Rotate that is not numeric, such as a name, is rejected.
	    if (!(rotate instanceof PDFNumeric))
	    	throw new ImageFormatException("Broken pdf file " +
    		           this.toDisplayString() + 
    		           ". Wrong rotate paremeter for page " + page_number + " (object " +
                       ParseUtils.getIntFromHash(this.pagestoobj, page_number) + ").");

	    // The numeric text goes through new Integer, so a value written with a decimal point, like
	    // 90.0, fails with NumberFormatException rather than ImageFormatException.
	    this.angle = new Integer(((PDFNumeric)rotate).value).intValue();

	    // Brings the value into 0..359: -90 % 360 is -90 and becomes 270; 450 becomes 90; 720
	    // becomes 0.
	    this.angle = this.angle % 360;
	    this.angle = (this.angle < 0)?(360+this.angle):this.angle;

	    // Only right angles remain valid after normalising; 45 or 100 is rejected.
	    if ((this.angle != 0) && (this.angle != 90) && (this.angle != 180) && (this.angle != 270))
		throw new ImageFormatException("Broken pdf file " +
		           this.toDisplayString() + 
                       ". Wrong rotate paremeter for page " + page_number + " (object " +
		ParseUtils.getIntFromHash(this.pagestoobj, page_number) + ").");
	}

        // check if the dictionary has CropBox or MediaBox or ArtBox
        if (h.dict.containsKey("/CropBox")) {
            // The first box this node has wins, in the order /CropBox, /MediaBox, /ArtBox, even
            // when an ancestor holds a box earlier in that order.
            a = (PDFArray)readTillUnIndirectObject((PDFElement)h.dict.get("/CropBox"));
        } else if (h.dict.containsKey("/MediaBox")) {
            a = (PDFArray)readTillUnIndirectObject((PDFElement)h.dict.get("/MediaBox"));
        } else if (h.dict.containsKey("/ArtBox")) {
            a = (PDFArray)readTillUnIndirectObject((PDFElement)h.dict.get("/ArtBox"));
        } else {
            if (this.pagesparent.get(new Integer(page_obj)) != null) {
                // The recursive call recomputes angle from the parent's nearest /Rotate; saving
                // and restoring keeps the value found for the page, which differs when the page
                // has its own /Rotate.
                int ownAngle = this.angle;
                Rectangle inherited = this.getMediaBoxByObject(ParseUtils.getIntFromHash(this.pagesparent, page_obj), page_number);
                this.angle = ownAngle;
                return inherited;
            } else {
                // Reached at the root when no node on the path has any of the three boxes.
                throw new ImageFormatException("Broken pdf file " +
							       this.toDisplayString() + 
						       ". None of /ArtBox, /CropBox, or /MediaBox for page " +
						       page_number + " (object " +
						       ParseUtils.getIntFromHash(this.pagestoobj, page_number) + ") is found.");
            }
        }
        // The box array needs at least four entries; each may be indirect and is turned into a
        // Float from its text, so a non-numeric entry throws NumberFormatException.
        return new Rectangle(
			     new Float(readTillUnIndirectObject((PDFElement)a.array.get(0)).toString()),
			     new Float(readTillUnIndirectObject((PDFElement)a.array.get(1)).toString()),
			     new Float(readTillUnIndirectObject((PDFElement)a.array.get(2)).toString()),
			     new Float(readTillUnIndirectObject((PDFElement)a.array.get(3)).toString()));
    }
    
    /**
     * Returns the /Rotate entry of h, or of the nearest ancestor of page_obj that has one, or
     * null when there is none.
     */
    private PDFElement findRotate(PDFDictionary h, int page_obj) throws IOException, ImageFormatException {
        // Starts from h itself and reads ancestors only while the current dictionary lacks
        // /Rotate, so a page with its own entry costs no reads. Each ancestor read moves the input
        // position; the caller has already parsed the page, and its later reads seek again.
        Object parent = this.pagesparent.get(new Integer(page_obj));
        while (!h.dict.containsKey("/Rotate") && (parent != null)) {
            h = getDictionary(getObject(((Integer)parent).intValue()));
            parent = this.pagesparent.get(parent);
        }
        return (PDFElement)h.dict.get("/Rotate");
    }

    public void getContent(OutputStream out)
	throws IOException, ImageFormatException {
	    getContent(0, out);
    }

    /**
     * parsing the header of the first page
     */
    public void parsePageHeader() throws IOException, ImageFormatException {
        parsePageHeader(0);
    }

    /**
     * getting the page object for page_number page
     *
     * If its contents are LZW-compressed, "/Filter" is set in the page dictionary
     */
    public PDFUniversalObject getPage(int page_number)
        throws IOException, ImageFormatException {
            if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<getPage number=\"" + page_number + "\">");

            // get the page
            PDFUniversalObject h = getObject(ParseUtils.getIntFromHash(this.pagestoobj, page_number));
            // getDictionary rejects a page object that is not a dictionary.
            PDFDictionary pd = getDictionary(h);
            PDFDictionary pd2;
            PDFElement    pe1, pe2;
            String p      = null;
            
            // /Contents may be an array of stream references, or a reference to a stream or to
            // such an array; any other direct value leaves p null.
            if (pd.dict.containsKey("/Contents")) {
                pe1 = (PDFElement)pd.dict.get("/Contents");
                if (pe1 instanceof PDFArray) {
                    // checkFilters yields "/LZWDecode" when every stream uses LZW, null when none
                    // does, and throws on a mix.
                    p = checkFilters(pe1);
                } else if (pe1 instanceof PDFIndirectObject) {
                    pe2 = readTillUnIndirectObject(pe1);
                    if (pe2 instanceof PDFDictionary) {
                        pd2 = getDictionary(pe2);
                        // For a single stream the text of its /Filter value is used as it stands.
                        if (pd2.dict.containsKey("/Filter")) {
                            p = pd2.dict.get("/Filter").toString();
                        }
                    } else if (pe2 instanceof PDFArray) {
                        p = checkFilters(pe2);
                    }
                }
            }

            if ((p != null) && !p.equals("/FlateDecode")) {

                if (p.equals("/LZWDecode")) {
                    // Only LZW marks the page: "/LZWDecode" is stored as a plain String under
                    // /Filter in pd, which is the page object's own dictionary, so the returned h
                    // carries it.
                    pd.dict.put("/Filter", p);
                }
                else {
                    if (p.equals("/ASCIIHexDecode") || p.equals("/ASCII85Decode") || p.equals("/RunLengthDecode")) {
                    }
                }
            }

            if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("</getPage>");
            return h;
    }

    /**
     * Every array element is resolved to a dictionary; its /Filter, a name or an array of names,
     * counts as LZW when any name is /LZWDecode, and all elements must agree with the first.
     * Example: [A with /LZWDecode, B with [/ASCII85Decode /LZWDecode]] returns "/LZWDecode"; [A
     * with /LZWDecode, C with /FlateDecode] throws; an empty array returns null.
     */
    public String checkFilters(PDFElement pe1) throws IOException, ImageFormatException {
        PDFDictionary pd2;
        boolean itemHasLZW;
        boolean hasLZW = false;
        PDFElement    pe2, filters;
        for (int i=0; i<((PDFArray)pe1).array.length(); i++) {
            pe2 = readTillUnIndirectObject((PDFElement)((PDFArray)pe1).array.get(i));
            pd2 = getDictionary(pe2);
            itemHasLZW = false;
            if (pd2.dict.containsKey("/Filter")) {
                filters = readTillUnIndirectObject((PDFElement)pd2.dict.get("/Filter"));
                if (filters instanceof PDFName) {
                    PDFName filterName = (PDFName)filters;
                    itemHasLZW = filterName.value.equals("/LZWDecode");
                } else if (filters instanceof PDFArray) {
                    PDFArray filterArray = (PDFArray)filters;
                    // The scan stops at the first /LZWDecode, so a non-name after it is not
                    // checked, while one before it throws.
                    for (int j=0; j<filterArray.array.length() && !itemHasLZW; j++) {
                        Object e = filterArray.array.get(j);
                        if (!(e instanceof PDFName))
                            throw new ImageFormatException("Filter array contains objects that are not names");
                        itemHasLZW = ((PDFName)e).value.equals("/LZWDecode");
                    }
                }
            }
            if (i == 0) {
                // set lzw state for the first strip
                hasLZW = itemHasLZW;
            } else {
                // check lzw state for the next strip; it must be the same as for the first
                if (hasLZW != itemHasLZW) {
                    throw new ImageFormatException("LZW and non-LZW compression mixed in the content array of a page");
                }
            }
        } // for
        return (hasLZW)?"/LZWDecode":null;
    }

    /**
     * Reads indirect object i from its xref offset. The three nextToken calls skip the object
     * number, generation and obj keyword that open an indirect object in PDF syntax, so
     * ElementParser starts at the body.
     */
    public PDFUniversalObject getObject(int i) throws IOException, ImageFormatException {

        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<readObject number=\"" + i + "\">");
        long xoff = this.xRefTable.getOffset(i);

        this.input.raf.seek(xoff);
        input.needReadNext = true;

        PDFUniversalObject puo = new PDFUniversalObject(i);

        input.nextToken();
        input.nextToken();
        input.nextToken();

        PDFElement pe = ElementParser.parse(this.input);
        puo.objdata = pe;

        // Only the stream's /Length is resolved here; its bytes are read later by
        // getStream(PDFUniversalObject) from streamOffset. Resolving an indirect /Length reads
        // another object and moves the input.
        if (pe instanceof PDFStream) {
            PDFStream ps = (PDFStream)pe;

            if (!ps.dict.containsKey("/Length"))
                throw new ImageFormatException("Object " + i + " with stream has not length");

            // lengthPending holds streams whose /Length is being resolved, so meeting one again
            // means a loop. Example: stream 7 with /Length 7 0 R leads back to getObject(7), whose
            // add fails and throws. The finally removes the entry even on failure, so object 7 can
            // be read again later.
            Integer key = new Integer(i);
            if (!lengthPending.add(key))
                throw new ImageFormatException("Circular /Length reference in object " + i);
            try {
                ps.streamLength = readLength((PDFElement)ps.dict.get("/Length"));
            } finally {
                lengthPending.remove(key);
            }
        }

        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("</readObject>");

        return puo;
    }

    public void parsePageHeader(int page_number)
        throws IOException, ImageFormatException {

            // Reads the page object only for its effects: a broken object or bad /Length throws
            // here, and the parsed result is discarded.
            getObject(ParseUtils.getIntFromHash(this.pagestoobj, page_number));
    }

    /**
     * writing the decompressed content of page_number page to out
     */
    public void getContent(int page_number, OutputStream out)
        throws IOException, ImageFormatException {

            PDFUniversalObject h = getObject(ParseUtils.getIntFromHash(this.pagestoobj, page_number));
            PDFDictionary pd = getDictionary(h);
            this.isLZW = false;
            // Stays empty when the page has no /Contents, so nothing is written.
            Array arr = new Array(0);

            if (pd.dict.containsKey("/Contents")) {
                PDFElement pe = (PDFElement)pd.dict.get("/Contents");

                if (pe instanceof PDFArray) {
                    arr = composeArray(pe, out);
                } else if (pe instanceof PDFIndirectObject) {
                    // A single reference may name a stream, read and decompressed as one entry, or
                    // an array of stream references, handled by composeArray.
                    PDFUniversalObject puo = getObject(((PDFIndirectObject)pe).intValue());
                    if (puo.objdata instanceof PDFDictionary) {
                        PDFStream ps = getStream(puo);

                        ps.decompress();

                        arr.put(0, ps);
                        // set lzw
                        if (ps.minFilter().equals("/LZWDecode")) {
                            this.isLZW = true;
                        }
                        // end set lzw
                    } else if (puo.objdata instanceof PDFArray) {
                        arr = composeArray(puo.objdata, out);
                    }
                } else {
                    // Any direct value other than an array is rejected.
                    throw new ImageFormatException("Broken pdf file " +
						   this.toDisplayString() + ". Wrong page contents value");
                }
            }
            // isLZW is cleared at the start of each call, so it reflects this page's streams.
            // Non-LZW streams are written with a newline between them.
            if (!this.isLZW) {
                PDFStream ps;
                for (int i=0; i<arr.length(); i++) {
                    ps = (PDFStream)arr.get(i);
                    if (i > 0) out.write('\n');
                    out.write(ps.array);
                }
            } else {
                // Every entry in arr goes through copyLZWStrips once any stream has set isLZW.
                copyLZWStrips(out, arr);
            }
        }

    /**
     * Reads each referenced stream in order, fetches and decompresses its bytes, and raises isLZW
     * when any of them uses LZW.
     */
    Array composeArray(PDFElement pe, OutputStream out)
	throws IOException, ImageFormatException {
	    Array arr = new Array(0);
	    PDFUniversalObject puo;
	    int j = 0;
	    for (int i = 0; i < ((PDFArray)pe).array.length(); i++) {
		PDFElement pei = (PDFElement)(((PDFArray)pe).array.get(i));
		// Each element must be an indirect reference; a direct value in the array is rejected.
		if (!(pei instanceof PDFIndirectObject))
		    throw new ImageFormatException("Broken pdf file " +
						   this.toDisplayString() + ". Wrong page contents array");
		puo = getObject(((PDFIndirectObject)(((PDFArray)pe).array.get(i))).intValue());
		PDFStream ps = getStream(puo);
		ps.decompress();
		// set lzw
		if (ps.minFilter().equals("/LZWDecode")) {
		    this.isLZW = true;
		}
		   // end set lzw
		arr.put(j, ps);
		// j always equals i here, since a bad element throws instead of being skipped.
		j++;
	    }
	    return arr;
	}


	/**
	 * concatenates LZW strips into one LZW stream, dropping the EOI code of
	 * each strip and shifting the next strip to the first free bit
	 */
	private void copyLZWStrips(OutputStream os, Array in)
            throws IOException, ImageFormatException {
        

            int length, startCode, numBits;
            byte[] buffer = new byte[8192];
            byte b1, b2, leftover=0;
            long finalCode;
            int leftBits = 0, freeBits;

            // Between strips, leftBits (0 to 7) bits of output wait in the top of leftover, and
            // every full byte before them has been written.
            for (int i=0; i<in.length(); i++) {
                length = ((PDFStream)in.get(i)).array.length;
                // Four bytes are needed for the 32-bit window searched for EOI below.
                if (length < 4)
                    throw new ImageFormatException("An LZW-encoded strip is too short, only " + 
						   length + " bytes long - data format error in PDF file " +
						   this.toDisplayString());

                // copy input array to buffer
                if (buffer.length < length)
                    buffer = new byte[length];
    
                // buffer refers to the stream's own array, so the shifting below changes that
                // array in place.
                buffer = ((PDFStream)in.get(i)).array;

                // The first 9 bits, the code width at the start of an LZW stream: all of buffer[0]
                // and the top bit of buffer[1]. They must be ClearCode 256; this code is kept, so
                // each strip resets the decoder's table when the strips are joined.
                startCode = ((buffer[0]&0xff) << 1) + ((buffer[1]&0xff) >> 7);
                if (startCode != 256)
                    throw new ImageFormatException("An LZW-encoded strip does not start with ClearCode pattern (100000000) - data format error in PDF image " +
						   this.toDisplayString());

                // The last four bytes as one 32-bit value, most significant byte first.
                finalCode = (((buffer[length-4]<<24) & 0xff000000) +
				     ((buffer[length-3]<<16) & 0xff0000) +
				     ((buffer[length-2]<<8) & 0xff00) +
				     (buffer[length-1] & 0xff));

                freeBits = 0;
                // freeBits is the smallest shift at which the low 9 bits equal EOI 257, that is,
                // the padding bits after the EOI code. Example: a strip ending in the bits 1 0000
                // 0001 000 has EOI followed by three zero bits, so freeBits is 3.
                while ((freeBits < 24) && (((finalCode >> freeBits) & 0x1ff) != 257)) {
                    freeBits++;
    	        }
                if (freeBits == 24)
                    throw new ImageFormatException("An LZW-encoded strip does not end with EOI pattern (100000001) - data format error in PDF file " +
					    this.toDisplayString());
    
                // With bits pending, the whole strip is shifted left by 8-leftBits: its top
                // 8-leftBits bits complete leftover, which is written, and each byte takes the
                // high bits of the next. Example: leftBits 3 means leftover's top 3 bits are
                // pending and the strip's first 5 bits fill the rest.
                if (leftBits != 0) {
                    
                    leftover |= (0xff & buffer[0]) >>> leftBits;
                    buffer[0] <<= 8 - leftBits;

                    for (int p=0; p<(length-1); p++) {
                        buffer[p] |= (0xff & buffer[p+1]) >>> leftBits;
                        buffer[p+1] <<= 8 - leftBits;
                    }
    
                    os.write(leftover);
                }
    
                // Bits still to emit: the strip's total, minus the 9-bit EOI, the padding after
                // it, and the 8-leftBits bits already moved into leftover (none when leftBits is
                // 0). Example: 10 bytes, freeBits 3, leftBits 0 gives 80-9-3 = 68, so 8 whole
                // bytes are written and 4 bits carry to the next strip.
                numBits = (8*length)-9-freeBits-((8-leftBits)%8);
                length = (numBits/8);
                leftBits = (numBits%8);
                // Keeps only the top leftBits bits of the partial byte; when leftBits is 0 the
                // mask casts to 0 and leftover is cleared. The index stays inside the strip
                // because at least 9 bits were dropped.
                leftover = (byte)(buffer[length] & (byte)(0xff << (8-leftBits)));
    
                os.write(buffer, 0, length);
            }

            // Appends one 9-bit EOI (1 0000 0001) right after the pending bits: its first 1 lands
            // at bit leftBits of b1 and its last 1 at bit leftBits of b2. With leftBits 0 this
            // writes 0x80 0x80; with leftBits 4, b1 is leftover|0x08 and b2 is 0x08.
            b1 = (byte)(leftover | (byte)(0x80 >>> leftBits));
            b2 = (byte)(0x80 >>> leftBits);
            os.write(b1);
            os.write(b2);
        }

    /**
     * Rejects any object body that is not a dictionary, naming the object number in the error.
     */
    public PDFDictionary getDictionary(PDFUniversalObject h) throws ImageFormatException {
        PDFDictionary pd = null;

        if (!(h.objdata instanceof PDFDictionary))
            throw new ImageFormatException("Broken page tree object " + h.obj_id);

        return (PDFDictionary)h.objdata;
    }

    /**
     * Same check for a bare element; the error text shows the element itself.
     */
    public PDFDictionary getDictionary(PDFElement e) throws ImageFormatException {
        if (!(e instanceof PDFDictionary))
            throw new ImageFormatException("Broken page dictionary " + e);

        return (PDFDictionary)e;
    }

    /**
     * Returns non-references unchanged; otherwise follows objects whose whole body is again a
     * reference until a real value appears. visited catches loops: 4 0 R whose body is 5 0 R whose
     * body is 4 0 R throws on the second visit of 4. Each step is a getObject call, so the input
     * position moves.
     */
    public PDFElement readTillUnIndirectObject(PDFElement pi) throws IOException, ImageFormatException {

        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<readTillUnIndirectObject/>");

        if (!(pi instanceof PDFIndirectObject)) return pi;

        int id = ((PDFIndirectObject)pi).intValue();
        Set visited = new HashSet();
        visited.add(new Integer(id));
        PDFUniversalObject pu = getObject(id);

        while (pu.objdata instanceof PDFIndirectObject) {
            id = ((PDFIndirectObject)pu.objdata).intValue();
            if (!visited.add(new Integer(id)))
                throw new ImageFormatException("Circular reference to object " + id);
            pu = getObject(id);
        }

        return pu.objdata;
    }

    /**
     * /Length must resolve, possibly through references, to an unsigned integer, whose text
     * ParseUtils.readDigits converts; anything else throws.
     */
    long readLength(PDFElement pe) throws IOException, ImageFormatException {

        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<readLength/>");

        PDFElement pe2 = this.readTillUnIndirectObject(pe);

        if (pe2 instanceof PDFNumeric && ((PDFNumeric)pe2).isUnsignedInteger) {
            return ParseUtils.readDigits(((PDFNumeric)pe2).value);
        } else
            throw new ImageFormatException("Wrong Length element " + pe2);

    }

    public PDFStream getStream(PDFUniversalObject puo) throws IOException, ImageFormatException {

        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("<getStream>");

        // Called only for its check: a body that is not a dictionary throws before the cast.
        getDictionary(puo);
        PDFStream ps = (PDFStream)puo.objdata;

        // read filters
        ps.filters = this.readTillUnIndirectObject((PDFElement)ps.dict.get("/Filter"));

        // read stream
        ps.array = getStream(ps.streamOffset, ps.streamLength);
        // Also raises isLZW, so any stream read through here marks the instance.
        if (ps.minFilter().equals("/LZWDecode")) {
            this.isLZW = true;
        }

        if ((PDFOutputStream.dump != null)) PDFOutputStream.dumpprintln("</getStream>");

        return ps;
    }

    byte[] getStream(long offset, long length) throws IOException {
        // Lengths outside 0..Integer.MAX_VALUE are refused, since the result must fit one byte
        // array.
        if (length < 0 || length > Integer.MAX_VALUE)
            throw new IOException("Invalid stream length " + length);

        this.input.raf.seek(offset);

        // Reads in chunks of at most 8192 bytes; the last chunk is reallocated to the exact
        // remainder because readFully is handed the whole array. Example: 20000 bytes read as
        // 8192, 8192, then 3616. A length of 0 reads nothing and returns an empty array.
        int chunkSize = (int)Math.min(length, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        long remaining = length;
        while (remaining > 0) {
            int n = (int)Math.min(remaining, chunk.length);
            if (n != chunk.length)
                chunk = new byte[n];
            this.input.raf.readFully(chunk);
            bos.write(chunk, 0, n);
            remaining -= n;
        }

        return bos.toByteArray();
    }

    /**
     *
     * Return the new number of object with existing number 'i';
     * if there is no such objects, returned null
     */
    public Integer newID(Object i) {
        // Casts its argument, so a key that is not an Integer throws ClassCastException.
        return newID((Integer)i);
    }

    public Integer newID(Integer i) {
        // Keys are the decimal text of the number, so Integer 5, int 5 and the string "5" passed
        // to addNewID all reach the same entry.
        return (Integer)converObjects.get("" + i);
    }

    public Integer newID(int i) {
        return (Integer)converObjects.get("" + i);
    }

    /**
     *
     * Add into hashtable new oject
     */
    public int addNewID(String k, Integer newid) {
        // Returns the next free new number: an unmapped key is mapped to newid and newid+1 is
        // returned; an existing mapping is kept and newid is returned unchanged. Example:
        // addNewID(12, 40) returns 41; a second addNewID(12, 41) returns 41 and 12 still maps to
        // 40.
        if (!converObjects.containsKey(k)) {
            converObjects.put("" + k, newid);
            return (newid.intValue() + 1);
        }

        return newid.intValue();
    }

    public int addNewID(int k, int newid) {
        return this.addNewID("" + k, new Integer(newid));
    }

    public int addNewID(Integer k, int newid) {
        return this.addNewID("" + k, new Integer(newid));
    }

    public void open() throws IOException {
    	// Opens the source through the base class's openSeekableImageStream.
    	open(this.openSeekableImageStream());
    }

    public void open(SeekableInput src) throws IOException {
        // Wraps src in a new Lexer; every later read goes through it.
        this.input = new Lexer(src);
    }

    public void close() throws IOException {
        // Returns at once when nothing is open, and clears input so a repeated call does nothing.
        if (this.input == null) return;
        this.input.raf.close();
        this.input = null;
    }


    /**
     * Shares xRefTable, the page maps and the font and image tables with this instance, while
     * converObjects and pendingObjects are cloned. input is left null, so the copy must be opened
     * before it can read.
     */
    public Object clone() {
    	PDFInstance pi = new PDFInstance();
    	pi.xRefTable = this.xRefTable;
    	pi.root_obj = this.root_obj;
    	pi.pages_obj = this.pages_obj;
    	pi.countPages = this.countPages;
    	pi.renumber = this.renumber;
    	pi.angle = this.angle;
    	pi.isLZW = this.isLZW;
    	pi.pagestoobj = this.pagestoobj;
    	pi.pagesparent = this.pagesparent;
    	pi.converObjects = (Hashtable)this.converObjects.clone();
    	pi.pendingObjects = (List)this.pendingObjects.clone();
    	pi.lastPageFonts = this.lastPageFonts;
    	pi.lastPageImages = this.lastPageImages;
    	pi.factory = this.factory;
    	pi.source = this.source;
		return pi;
    }



    /**
     * Each test copies a bundled PDF to the working-directory file 1.tst, loads it through
     * ImageFactory, opens it, and compares the first page's box, as Rectangle text, with the
     * MediaBox line of a matching .test resource.
     */
    public static final class Test extends TestCase {

        ErrorHandler errorHandler = new DefaultErrorHandler();
        URLCache urlcache;
        FontCatalog fontCatalog;
        ImageFactory imageFactory;

    	/**
    	 * Reads a resource of lines "key value", split at the first space; a line with no space
    	 * makes substring throw.
    	 */
    	class NameHashtable {

    		Hashtable ht;

    		NameHashtable(String s) throws Exception {

    			DataInputStream f = new DataInputStream(ClassLoader.getSystemResourceAsStream(s));

    			this.ht = new Hashtable();

    			String s1;
    
    			while ((s1 = f.readLine()) != null) {

    				this.ht.put(s1.substring(0, s1.indexOf(" ")), s1.substring(s1.indexOf(" ")+1));
				}

    			f.close();
    		}

    		/**
    		 * True when both tables hold the same keys with equal string values. It takes a
    		 * Hashtable, so it overloads rather than overrides Object.equals.
    		 */
    		boolean equals(Hashtable h) {

    			if (this.ht.size() != h.size()) return false;

    			String key, value, value2;

    			Enumeration e = this.ht.keys();

    			while(e.hasMoreElements()) {
    				key = (String)e.nextElement();
    				if (!h.containsKey(key)) return false;
    				value = (String)this.ht.get(key);
    				value2 = (String)h.get(key);
    				if (!value.equals(value2)) return false;
    			}

    			return true;
    		}
    	}

        /**
         * Builds the URL cache, font catalog and image factory in that order, each taking the one
         * before; any failure fails the test at once.
         */
        public void setUp() {
            try {
                urlcache = new URLCache(errorHandler);
                fontCatalog = new FontCatalog(urlcache, errorHandler);
                imageFactory = new ImageFactory(fontCatalog, urlcache, errorHandler);
            } catch (IOException e) {
                fail("Cannot create font catalog or image factory: " + e);
            } catch (FontConfigurationException e) {
                fail("Cannot create font catalog: " + e);
            }
        }

    	public void testMediaBoxSimple() {

    		try {

    			String input = "com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxSimple.pdf";
    			resourceToFile(input, "1.tst");
                PDFInstance pi = (PDFInstance)imageFactory.makeImage(new URLSpec("1.tst"), "application/pdf");
                // getMediaBox reads through input, which open sets.
                pi.open();
    			Rectangle r = pi.getMediaBox();
    			pi.close();
    			NameHashtable nh = new NameHashtable("com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxSimple.test");

    			// The comparison is on Rectangle.toString text, so a change in that format fails
    			// these tests.
    			assertTrue(((String)nh.ht.get("MediaBox")).equals(r.toString()));
    			pi = null;
    			r = null;

    		} catch (Exception e) {
   				e.printStackTrace(System.err);
    			assertTrue(false);
    		}
    	}

    	public void testMediaBoxComplicaded() {

    		try {

    			String input = "com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxComplicaded.pdf";
    			// Same file name as the other tests, so each one overwrites 1.tst.
    			resourceToFile(input, "1.tst");
                PDFInstance pi = (PDFInstance)imageFactory.makeImage(new URLSpec("1.tst"), "application/pdf");
                pi.open();
    			Rectangle r = pi.getMediaBox();
    			pi.close();
    			NameHashtable nh = new NameHashtable("com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxComplicaded.test");

    			assertTrue(((String)nh.ht.get("MediaBox")).equals(r.toString()));
    			pi = null;
    			r = null;

    		} catch (Exception e) {
   				e.printStackTrace(System.err);
    			assertTrue(false);
    		}
    	}

    	public void testMediaBoxMoreComplicaded() {

    		try {

    			String input = "com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxMoreComplicaded.pdf";
    			resourceToFile(input, "1.tst");
                PDFInstance pi = (PDFInstance)imageFactory.makeImage(new URLSpec("1.tst"), "application/pdf");
                pi.open();
    			Rectangle r = pi.getMediaBox();
    			pi.close();
    			NameHashtable nh = new NameHashtable("com/ixrivia/pdflib/parser/TEST_DATA/mediaBoxMoreComplicaded.test");
    			assertTrue(((String)nh.ht.get("MediaBox")).equals(r.toString()));
    			pi = null;
    			r = null;

    		} catch (Exception e) {
   				e.printStackTrace(System.err);
    			assertTrue(false);
    		}
    	}

    	/**
    	 * Copies the resource in 1024-byte blocks until read returns -1; the nested finally blocks
    	 * close the file and the resource stream even when a write fails.
    	 */
    	private void resourceToFile(String r, String f) throws IOException {
    		InputStream is = ClassLoader.getSystemResourceAsStream(r);
    		try {
    		FileOutputStream fos = new FileOutputStream(f);
    		try {

    		byte[] buf = new byte[1024];
    		int l;

        	while ((l = is.read(buf, 0, 1024)) >= 0) {
        		fos.write(buf, 0, l);
    		}

    		} finally {
    			fos.close();
    		}
    		} finally {
    			is.close();
    		}

    	}

    }


}
