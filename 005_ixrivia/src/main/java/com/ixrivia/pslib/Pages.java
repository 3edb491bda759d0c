package com.ixrivia.pslib;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * A collection of pages.
 */

public class Pages {
    /**
     * Current page number.
     */
    int currentNumber = 0;

    /**
     * Current page.
     */
    Page currentPage = null;

    /**
     * Document to which the pages belongs
     */
    PSDocument doc = null;

    /**
     * Indicates whether temporary file is used.
     */
    public boolean USE_TEMP_FILE = true;

    /**
     * Shared by every Pages instance. getTempFile is synchronized so two callers never get the
     * same counter value.
     */
    private static int filenumber = 0;

    File tempFile = null;

    RandomAccessFile raf = null;

    /*
     * Returns a fresh temporary file.
     */

    static synchronized File getTempFile(File directory)
    {
	File file = null;

	// The name is the low 32 bits of the clock in hex, "_", then the counter in hex. Counter 26
	// gives "..._1a.tmp". The loop skips names that already exist on disk.
	do {
	    file = new File(directory,
		    Integer.toHexString(((int) System.currentTimeMillis())) + "_" +
		    Integer.toHexString(++filenumber) + ".tmp");
	} while (file.exists());

	return file;
    }

    /**
     * Array of pages.
     */
    private Array pageArray = new Array();

    /**
     * Creates a collection of pages.
     *
     * @param doc document to which the pages belongs
     * @param directory directory for the temporary file, or null to keep
     * page contents in memory
     */
    Pages (PSDocument doc, File directory)
    {
	this.doc = doc;
	// This must be settled before any Page is built, because each Page picks file or memory
	// storage once, in its constructor.
	USE_TEMP_FILE = directory != null;
	if (USE_TEMP_FILE)
	try {
	    tempFile = getTempFile(directory);
	    raf = new RandomAccessFile(tempFile, "rw");
	} catch (IOException e) {
	    // getTempFile throws no IOException, so tempFile is already set here. Only opening the
	    // file failed. raf stays null and pages fall back to memory.
	    doc.errorHandler.exception("Cannot create temporary file " +
		    tempFile.toString(),
		    e);
	    USE_TEMP_FILE = false;
	}
    }
    /**
     * Gets the number of pages.
     *
     * @return number of pages generated so far.
     */

    int length ()
    {
	return pageArray.length();
    }

    /**
     * Reserves a blank page at the given position.
     *
     */

    void insertBlankPage(int pageNr) {
	// Page numbers are 1-based. A null slot is written out as an empty page that has only setup,
	// showpage and a trailer.
	pageArray.put(pageNr-1, null);
    }

    /**
     * Writes out a global (not page) level comment.
     * @param out output stream
     * @param contents comment contents
     * @exception IOException in case of I/O problem
     */

    void writeComment (PSOutputStream out, String contents)
    throws IOException
    {
	if (contents != null) out.println(contents);
	else System.out.println("Pages error, psComment is null");
    }

    /**
     * Writes out all the pages.
     *
     * @param out output stream
     * @exception IOException in case of I/O problem
     */

    void write (PSOutputStream out)
    throws IOException
    {
	int i = 0;
	try {
	while (i < pageArray.length()) {
	    // i is incremented after the read, so from here on it is the 1-based ordinal used as the
	    // second %%Page field.
	    Page page = (Page) pageArray.get(i++);

	    if (page != null) {
		out.println("%%Page: " + page.id.generateNextId() + " " + i );
		page.write(out);
    	    } else {
		// Empty page
		out.println("%%Page: " + i + " " + i );
		out.println("%%BeginPageSetup");
		out.println("%%EndPageSetup");
		out.println("showpage");
		out.println("%%PageTrailer");
	    }
	}
	} finally {
	// The temp file is closed and removed here, so with a temp file this can run only once, after
	// every page has ended.
	if (USE_TEMP_FILE)
	{
	    raf.close();
	    tempFile.delete();
	}
	}
    }

    /**
     * Begin a new page
     *
     * @param pageNumber page number
     * @param pageId page id of the form [[prefix-]number])
     */

    void beginPage (int pageNumber, String pageId)
    throws IOException
    {
	currentPage = new Page(this, pageId);
	// Pages may arrive out of order. The slot is chosen by pageNumber, not by arrival.
	pageArray.put(pageNumber-1, currentPage);
	currentNumber = pageNumber;
    }

    /**
     * Notifies end of page.
     *
     */

    void endPage ()
    throws IOException
    {
	currentPage.endPage();
	currentPage = null;
    }

    /**
     * Gets the current page.
     *
     * @return current page, or null if no page is open
     */

    public Page getCurrentPage()
    {
	return currentPage;
    }

    /**
     * Defines bleeds and crop offset for page boundaries
     */
    static class PageBoundaries {
	Hashtable boundaries = new Hashtable();

	public PageBoundaries(Hashtable bounds) {
	    // Missing keys fall back to zero. BLEED and CROP_OFFSET hold float[4] in the order left,
	    // bottom, right, top. The mark widths are held as numeric strings.
	    boundaries = (Hashtable)bounds.clone();
	}
	public boolean isBleeds() {
	    return boundaries.containsKey("BLEED");
	}
	public boolean isMediaBoxOffset() {
	    return boundaries.containsKey("CROP_OFFSET");
	}
	public boolean isBleedMarkWidth() {
	    return boundaries.containsKey("BLEED_MARK_WIDTH");
	}
	public boolean isCropMarkWidth() {
	    return boundaries.containsKey("CROP_MARK_WIDTH");
	}

	public float[] getBleeds() {
	    float[] u = {0,0,0,0};

	    if(isBleeds()) u = (float[])boundaries.get("BLEED");
	    return u;
	}
	public float[] getMediaBoxOffset() {
	    float[] u = {0,0,0,0};

	    if(isMediaBoxOffset()) u = (float[])boundaries.get("CROP_OFFSET");

	    float[] bleeds = getBleeds();

	    // Each side's offset is raised to at least its bleed. Offset {5,5,5,5} with bleed
	    // {9,0,0,0} gives {9,5,5,5}.
	    for (int i = 0; i < u.length; i++) {
		if(u[i] < bleeds[i]) {
		    u[i] = bleeds[i];
		}
	    }

	    return u;
	}
	public float getBleedMarkWidth() {
	    float u = 0;

	    if(isBleedMarkWidth()) {
		u = (new Float((String)boundaries.get("BLEED_MARK_WIDTH"))).floatValue();
	    }

	    return u;
	}
	public float getCropMarkWidth() {
	    float u = 0;

	    if(isCropMarkWidth()) {
		u = (new Float((String)boundaries.get("CROP_MARK_WIDTH"))).floatValue();
	    }

	    return u;
	}
	public boolean isPageOffset() {
	    return (isMediaBoxOffset() || isBleeds());
	}
    };

    /**
     * A single page in document.
     */

    public static class Page
    {
	/**
	 * Accumulator for page contents.
	 */
	private ByteArrayOutputStream accumulator = null;

	/**
	 * PS output stream that directs to the page's accumulator.
	 */

	public PSOutputStream contentStream = null;

	/*
	 * Page ID.
	 */

	public PageId id = null;

        /**
	 * This is not actually a stream but a file position
	 * within this.owner.raf
	 */
	private long dataOffset = 0;

	/**
	 * Data length in this.owner.raf
	 */
	private long dataLength = 0;

	/**
	 * Page device entries
	 */

	Hashtable pagedevice = new Hashtable();

	Hashtable pageboundaries = new Hashtable();
	List printermarks = new List();

	// page level DSC comments
	private final Hashtable pageLevelComments = new Hashtable();

	private final Pages owner;

	/**
	 * Creates a new page.
	 *
	 * @param pageId page id
	 * @exception IOException in case of I/O problem (should not occur)
	 */
	Page (final Pages owner, String pageId)
	throws IOException
	{
	    this.owner = owner;
	    id = new PageId(pageId);
	    if (owner.USE_TEMP_FILE) {
		// All pages append to the one shared file. A page owns the bytes from this position up to
		// the file pointer at its endPage, so only one page may write at a time.
		dataOffset = owner.raf.getFilePointer();
		contentStream = new PSOutputStream(owner.doc, new RAFOutputStream(this));
	    } else {
		accumulator = new ByteArrayOutputStream();
		contentStream = new PSOutputStream(owner.doc, accumulator);
	    }
	}

	/**
	 * Writes out page setup.
	 *
	 * @param out the output stream.
	 */

	public void writePageSetup (PSOutputStream out)
	throws IOException
	{
	    out.println("%%BeginPageSetup");
	    Enumeration e = pagedevice.keys();

	    if(e.hasMoreElements()) {
		out.println("XEPPS_DocumentPageDevice dup length dict copy");
		while(e.hasMoreElements()) {
		    final String key = (String)e.nextElement();
		    final String value = (String)pagedevice.get(key);
		    out.println("dup /" + key + " " + value + " put");
		}
		out.println("SafeSetPageDevice");
	    } else {
		out.println("XEPPS_DocumentPageDevice SafeSetPageDevice");
	    }
	    out.println("%%EndPageSetup");
	}

	/**
	 * Writes out page trailer.
	 *
	 * @param out the output stream.
	 */

	public void writePageTrailer (PSOutputStream out)
	throws IOException
	{
	    out.println("showpage");
	    out.println("%%PageTrailer");
	}

	/**
	 * Indicates end of page.
	 */

	public void endPage ()
	throws IOException
	{
	    // The flush must come first so buffered bytes reach the file before the length is
	    // measured.
	    contentStream.flush();
	    if (owner.USE_TEMP_FILE)
		dataLength = owner.raf.getFilePointer() - dataOffset;
	}

	/**
	 * Writes out printer marks.
	 *
	 * @param out the output stream.
	 */
	void writePrinterMarks (PSOutputStream out) throws IOException
	{
	    PageBoundaries pb = new PageBoundaries(pageboundaries);

	    PageBoundaries db = new PageBoundaries(owner.doc.getPageBoundaries());
	    // Page-level bleed, offset and PageSize each override the document value.
	    if( pb.isPageOffset() || db.isPageOffset()) {
		//get and apply bleeds
		float[] bleeds = db.getBleeds();
		if (pb.isBleeds()) {
		    bleeds = pb.getBleeds();
		}

		//get and apply MediaBox offset
		float[] pageOffset = db.getMediaBoxOffset();
		if (pb.isMediaBoxOffset())  {
		    pageOffset = pb.getMediaBoxOffset();
		}

		String rawPageSize = owner.doc.getPageDeviceEntry("PageSize");
		if(pagedevice.containsKey("PageSize")) {
		    rawPageSize = (String)pagedevice.get("PageSize");
		}

		// PageSize is expected as "[W H]". "[595 842]" gives width 595 and height 842.
		StringTokenizer st = new StringTokenizer(rawPageSize);
		String pageWidthRaw = st.nextToken();
		final String pageWidth = pageWidthRaw.substring(1);

		String pageHeightRaw = st.nextToken();
		final String pageHeight = pageHeightRaw.substring(0,pageHeightRaw.length()-1);

		float pageHeight_ = (new Float(pageHeight)).floatValue();
		float pageWidth_ = (new Float(pageWidth)).floatValue();

		out.println("gsave");

		out.println("newpath");
		out.println("0 0 moveto");
		out.println("" + 0 + " " + pageHeight + " lineto");
		out.println("" + pageWidth + " " + pageHeight + " lineto");
		out.println("" + pageWidth + " " + 0 + " lineto");
		out.println("closepath");

		out.println("clippath");
		out.println("newpath");

		// The clip spans the page minus its offsets plus its bleeds. Width 595, offset 10 and
		// bleed 3 give x from 7 to 588.
		out.println("" + (pageOffset[0]-bleeds[0]) + " " +(pageOffset[1]-bleeds[1]) +" moveto");
		out.println("" + (pageOffset[0]-bleeds[0]) + " " +(pageHeight_-pageOffset[3]+bleeds[3]) +" lineto");
		out.println("" + (pageWidth_-pageOffset[2]+bleeds[2]) + " " +(pageHeight_-pageOffset[3]+bleeds[3]) +" lineto");
		out.println("" + (pageWidth_-pageOffset[2]+bleeds[2]) + " " +(pageOffset[1]-bleeds[1]) +" lineto");
		out.println("closepath");

		out.println("clip");

		// This moves the origin to the trimmed lower-left corner, so page content is drawn inside
		// the offsets.
		out.println("" + pageOffset[0] + " " +pageOffset[1] +" translate");
	    }
	}

	/**
	 * Writes out page.
	 *
	 * @param out the output stream.
	 */

	void write (PSOutputStream out)
	throws IOException {
	    contentStream.flush();
	    writePageSetup(out);
	    writePageLevelComments(out);
	    writePrinterMarks(out);

	    if (owner.USE_TEMP_FILE)
	    {
		final int BUFLEN = 16384;
		byte[] data = new byte[BUFLEN];
		int count;
		// Seeking moves the shared file pointer. This is why all pages must have ended before
		// writing. The copy uses chunks: 40000 bytes go as 16384, 16384 and 7232. dataLength ends
		// at zero, so a second write emits no content.
		owner.raf.seek(dataOffset);
		while (dataLength > 0) {
		    count = dataLength < BUFLEN? (int)dataLength: BUFLEN;
		    owner.raf.readFully(data, 0, count);
		    out.write(data, 0, count);
		    dataLength -= count;
		}
	    }
	    else
	    {
		accumulator.writeTo(out);
		accumulator.close();
	    }
	    if (new PageBoundaries(pageboundaries).isPageOffset() || new PageBoundaries(owner.doc.getPageBoundaries()).isPageOffset()) {
		out.println("grestore");
	    }
	    writePageTrailer(out);
	}

	private void writePageLevelComments(final PSOutputStream out) throws IOException {
	    final Enumeration e = pageLevelComments.keys();
	    while (e.hasMoreElements()) {
		final Object key = e.nextElement();
		final String value = (String)pageLevelComments.get(key);
		if (value != null) {
		    out.println(value);
		}
	    }
	}

	public void setPageLevelComment(String name, String value) {
	    // A leading "/" is dropped, so "/Foo" and "Foo" name the same entry. A later value
	    // replaces the earlier one.
	    if (name.startsWith("/")) {
		name = name.substring(1);
	    }
	    value = PSDocument.handlePSCommentValue(value, "%");
	    pageLevelComments.put(name, value);
	}

	static class RAFOutputStream extends OutputStream {
	    private final Page page;

	    RAFOutputStream(final Page page) {
		this.page = page;
	    }

	    public void write(int b) throws IOException {
		page.owner.raf.write((byte)b);
	    }

	    public void write(byte[] b) throws IOException {
		page.owner.raf.write(b);
	    }

	    public void write(byte[] b, int offset, int length) throws IOException {
		page.owner.raf.write(b, offset, length);
	    }
	}
    }
}
