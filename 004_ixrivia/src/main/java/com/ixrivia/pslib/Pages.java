/*
 * Collects the PostScript body of each page while the document is produced, then writes all pages
 * in order with their DSC page comments, setup, optional clip and trailer. Between beginPage and
 * endPage, the current Page's contentStream receives drawing commands. These go either to one
 * temporary RandomAccessFile shared by all pages, with each page remembering its start offset and
 * length, or to a per-page memory buffer when no temp directory is given or the file cannot be
 * opened. Page bodies land one after another in the shared file, so pages must be begun and ended
 * one at a time. write() copies every page out, fills null slots with blank pages, and finally
 * closes and deletes the temp file.
 */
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
 * Holds information about pages in the document.
 */

public class Pages {
    /**
     * Current page number. Used in beginPage/endPage pair.
     */
    int currentPageNumber = 0;

    /**
     * Current page. Used in beginPage/endPage pair.
     */
    Page currentPage = null;

    /**
     * Pointer to our parent.
     */
    PSDocument doc = null;

    /**
     * If set, page image is collected in a temp file then copied to the
     * PS stream.
     */
    public boolean USE_TEMP_FILE = true;

    /**
     * Counter appended to temp file names; it is shared by all instances and only changed inside
     * the synchronized getTempFile.
     */
    private static int filenumber = 0;

    /**
     * Builds a name from the low 32 bits of the current time in hex plus the next counter value in
     * hex, and retries with a new counter until no file of that name exists; for example, counter
     * 10 gives a name ending in "_a.tmp". The file itself is created later by the RandomAccessFile
     * opened in the constructor.
     */
    static synchronized File getTempFile(File tmpdir) {
        File f = null;
        do {
            f = new File(tmpdir, Integer.toHexString((int)System.currentTimeMillis())
                + "_" + Integer.toHexString(++filenumber) + ".tmp");
        } while (f.exists());
        return f;
    }

    /**
     * Temp file holding every page's body in temp-file mode; it is deleted at the end of write().
     */
    File tempFile = null;

    /**
     * Shared read-write handle on tempFile: pages append through it while open, and Page.write
     * seeks and reads through it; its file pointer is the write position for whichever page is
     * current.
     */
    RandomAccessFile raf = null;

    /**
     * Constructor.
     */
    Pages(PSDocument doc, File tmpdir) {
        this.doc = doc;
        // A null tmpdir switches to memory buffers; a failure to open the file below reports the
        // error and falls back to them too.
        USE_TEMP_FILE = tmpdir != null;
        if (USE_TEMP_FILE) {
            try {
                tempFile = getTempFile(tmpdir);
                raf = new RandomAccessFile(tempFile, "rw");
            }
            catch (IOException e) {
                doc.errorHandler.exception("Cannot create temporary file "
                                           + tempFile.toString(), e);
                USE_TEMP_FILE = false;
            }
        }
    }

    /**
     * Page slots indexed from 0 in document order; a null slot stands for a blank page.
     */
    private Array pages = new Array();

    int length() {
        return pages.length();
    }

    /**
     * Represents a page.
     */

    public static class Page {
        /**
         * Owning Pages, whose raf, USE_TEMP_FILE flag and doc this page uses.
         */
        private final Pages owner;

        /**
         * In-memory page body, created only when the owner is not using the temp file.
         */
        private ByteArrayOutputStream accumulator;
        
        /**
         * Forwards every write to the owner's shared file at its current file pointer, so the
         * bytes land right after whatever was written last.
         */
        static class RAFOutputStream extends OutputStream {

          private final Page page;

          RAFOutputStream (Page page) {
            this.page = page;
          }

          public void write(int i) throws IOException {
            page.owner.raf.write((byte)i);
          }
          
          @Override
          public void write(byte[] b) throws IOException {
            page.owner.raf.write(b);
          }
          
          @Override
          public void write(byte[] b, int start, int length) throws IOException {
            page.owner.raf.write(b, start, length);
          }
          
        };
        
        
        
        /**
         * Stream the page's drawing commands are written to between beginPage and endPage.
         */
        public PSOutputStream contentStream;

        public PageId id;

        /**
         * Start offset and byte count of this page's body in the temp file; both are unused in
         * memory mode, and dataLength is set by endPage.
         */
        private long dataOffset, dataLength;

        /**
         * Page device entries, key to PostScript value text, written in writePageSetup and read
         * for PageSize in writePrinterMarks.
         */
        Hashtable pagedevice;

        /**
         * Page-level boundaries under keys such as BLEED and CROP_OFFSET, each a float array of
         * four offsets; a key present here overrides the document-wide one.
         */
        Hashtable pageboundaries;

        List printermarks;

        private final Hashtable pageLevelComments;

        /**
         * Constructor.
         * 
         * @param pageId
         *            User specified id.
         */
        Page(Pages owner, String pageId) throws IOException {
            this.owner = owner;
            accumulator = null;
            contentStream = null;
            id = null;
            dataOffset = 0;
            dataLength = 0;
            pagedevice = new Hashtable();
            pageboundaries = new Hashtable();
            printermarks = new List();
            pageLevelComments = new Hashtable();

            id = new PageId(pageId);
            // The temp-file body starts at the file's current position, recorded so endPage can
            // measure the body's length.
            if (owner.USE_TEMP_FILE) {
                // raf should not be null here...
                dataOffset = owner.raf.getFilePointer();
                contentStream = new PSOutputStream(owner.doc, new RAFOutputStream(this));
            }
            else {
                accumulator = new ByteArrayOutputStream();
                contentStream = new PSOutputStream(owner.doc, accumulator);
            }
        }

        /**
         * Write the user specified commands for this page.
         */
        public void writePageSetup(PSOutputStream out) throws IOException {
            out.println("%%BeginPageSetup");
            // With page device entries, a copy of the XEPPS_DocumentPageDevice dictionary gets
            // each entry put into it, and the result goes to SafeSetPageDevice; for example,
            // PageSize "[612 792]" emits "dup /PageSize [612 792] put". Without entries, the
            // document dictionary is applied unchanged.
            Enumeration e = pagedevice.keys();
            if (e.hasMoreElements()) {
                out.println("XEPPS_DocumentPageDevice dup length dict copy");
                while (e.hasMoreElements()) {
                    String devicekey = (String) e.nextElement();
                    String devicevalue = (String) pagedevice.get(devicekey);
                    out.println("dup /" + devicekey + " " + devicevalue
                                + " put");
                }
                out.println("SafeSetPageDevice");
            }
            else
                out.println("XEPPS_DocumentPageDevice SafeSetPageDevice");
            out.println("%%EndPageSetup");
        }

        public void writePageTrailer(PSOutputStream out) throws IOException {
            out.println("showpage");
            out.println("%%PageTrailer");
        }

        public void endPage() throws IOException {
            // Flushing first makes every buffered byte reach the file, so the file pointer read
            // next marks the true end of this page's body.
            contentStream.flush();
            if (owner.USE_TEMP_FILE) {
                dataLength = owner.raf.getFilePointer() - dataOffset;
            }
        }

        void writePrinterMarks(PSOutputStream out) throws IOException {
            /*
             * Page may have its own %%PageBoundaries. Use its option if present
             * other way use filewide options.
             */
            PageBoundaries pagepbs = new PageBoundaries(pageboundaries);
            PageBoundaries docpbs = new PageBoundaries(owner.doc
                .getPageBoundaries());
            // Page-level bleed and crop offset each replace the document values when present;
            // PageSize likewise comes from the page device first and otherwise from the document.
            if (pagepbs.isPageOffset() || docpbs.isPageOffset()) {
                float[] bleed = docpbs.getBleeds();
                if (pagepbs.isBleeds())
                    bleed = pagepbs.getBleeds();
                float[] mediabox = docpbs.getMediaBoxOffset();
                if (pagepbs.isMediaBoxOffset())
                    mediabox = pagepbs.getMediaBoxOffset();
                String pagesize = owner.doc.getPageDeviceEntry("PageSize");
                if (pagedevice.containsKey("PageSize"))
                    pagesize = (String) pagedevice.get("PageSize");
                // PageSize must look like "[612 792]", with the brackets attached to the numbers:
                // the first token loses its first character and the second token its last, giving
                // w "612" and h "792".
                StringTokenizer pmst = new StringTokenizer(pagesize);
                // remove brackets ([ ])
                String w = pmst.nextToken();
                w = w.substring(1);
                String h = pmst.nextToken();
                h = h.substring(0, h.length() - 1);
                float width = new Float(w).floatValue();
                float height = new Float(h).floatValue();
                // Matched by the grestore emitted at the end of write, which tests the same
                // isPageOffset condition.
                out.println("gsave");
                out.println("newpath"); // clip to page size
                out.println("0 0 moveto");
                out.println("0 " + h + " lineto");
                out.println(w + " " + h + " lineto");
                out.println(w + " " + 0 + " lineto");
                out.println("closepath");
                out.println("clippath");
                out.println("newpath"); // clip to mediabox & bleeds
                // The clip rectangle runs from (mediabox[0]-bleed[0], mediabox[1]-bleed[1]) to
                // (width-mediabox[2]+bleed[2], height-mediabox[3]+bleed[3]), so the arrays hold
                // left, bottom, right and top offsets. For example, a 612 by 792 page with offsets
                // 18 and bleeds 9 clips to 9 9 through 603 783.
                out.println("" + (mediabox[0] - bleed[0]) + " "
                            + (mediabox[1] - bleed[1]) + " moveto");
                out.println("" + (mediabox[0] - bleed[0]) + " "
                            + (height - mediabox[3] + bleed[3]) + " lineto");
                out.println(""
                            + (width - mediabox[2] + bleed[2])
                            + " "
                            + (height - mediabox[3] + bleed[3]) + " lineto");
                out.println(""
                            + (width - mediabox[2] + bleed[2])
                            + " "
                            + (mediabox[1] - bleed[1]) + " lineto");
                out.println("closepath");
                out.println("clip");
                // Moves the content origin to the media box corner; this and the clip stay active
                // until the grestore in write.
                out.println("" + (mediabox[0]) + " " + (mediabox[1])
                            + " translate");
            }

        }

        private void writePageLevelComments(PSOutputStream out)
            throws IOException {
            // Comments come out in the table's enumeration order, not the order they were set, and
            // null values are skipped.
            Enumeration commentKeys = pageLevelComments.keys();
            while (commentKeys.hasMoreElements()) {
                String commentValue = (String) pageLevelComments.get(commentKeys
                    .nextElement());
                if (commentValue != null)
                    out.println(commentValue);
            }
        }

        /*
         * Stores a page-level DSC comment under the given key.
         */
        public void setPageLevelComment(String key, String value) {
            if (key.startsWith("/")) // 'cause this can be called from
                // the userspace dictionary
                key = key.substring(1);
            value = PSDocument.handlePSCommentValue(value, "%");
            pageLevelComments.put(key, value);
        }

        void write(PSOutputStream out) throws IOException {
            // Flushing first ensures buffered content reaches the file or accumulator before it is
            // copied; setup, comments and clip go before the body, and grestore and showpage after
            // it.
            contentStream.flush();
            writePageSetup(out);
            writePageLevelComments(out);
            writePrinterMarks(out);
            if (owner.USE_TEMP_FILE) {
                // Copies the page's file region in 16384-byte chunks; dataLength counts down to
                // zero, so only the first call copies the body.
                int CHUNK_SIZE = 1 << 14;
                byte[] buffer = new byte[CHUNK_SIZE];
                owner.raf.seek(dataOffset);
                while (dataLength > 0) {
                    int readLength = dataLength < CHUNK_SIZE ? (int)dataLength
                                                            : CHUNK_SIZE;
                    owner.raf.readFully(buffer, 0, readLength);
                    out.write(buffer, 0, readLength);
                    dataLength -= readLength;
                }
            }
            else {
                // Memory mode copies the whole buffer at once.
                accumulator.writeTo(out);
                accumulator.close();
            }
            if (new PageBoundaries(pageboundaries).isPageOffset()
                || new PageBoundaries(owner.doc.getPageBoundaries()).isPageOffset())
                out.println("grestore");
            writePageTrailer(out);
        }
    }

    /**
     * Marks slot num as blank; currentPageNumber is not advanced.
     */
    void insertBlankPage(int num) {
        pages.put(num, null);
    }

    /**
     * A null comment is reported through the error handler instead of being printed.
     */
    void writeComment(PSOutputStream out, String psComment) throws IOException {
        if (psComment != null)
            out.println(psComment);
        else
            doc.errorHandler.error("Internal error: a PostScript comment is null");
    }

    void write(PSOutputStream out) throws IOException {
        int i = 0;
        try {
        // i is incremented on fetch, so the printed page ordinal is 1-based: slot 0 appears as
        // "%%Page: <id> 1", and a blank slot 2 as "%%Page: 3 3".
        while (i < length()) {
            Page pg = (Page)pages.get(i++);
            if (pg != null) {
                out.println("%%Page: " + pg.id.generateNextId() + " " + i);
                pg.write(out);
            }
            else { // blank page
                out.println("%%Page: " + i + " " + i);
                out.println("%%BeginPageSetup");
                out.println("%%EndPageSetup");
                out.println("showpage");
                out.println("%%PageTrailer");
            }
        }
        } finally {
            // Closing and deleting the temp file sit in finally, so they also run when writing a
            // page throws; the pages cannot be written again afterwards.
            if (USE_TEMP_FILE) {
                raf.close();
                tempFile.delete();
            }
        }
    }

    /**
     * Start a new page. Its image is collected in the temp file or in memory.
     */
    void beginPage(String page_id) throws IOException {
        // currentPageNumber is the 0-based slot the new page takes.
        currentPage = new Page(this, page_id);
        pages.put(currentPageNumber, currentPage);
        // overwrites any previous page with the same number
        currentPageNumber++;
    }

    void endPage() throws IOException {
        // Must follow beginPage: with no current page, this throws NullPointerException.
        currentPage.endPage();
        currentPage = null;
    }

    /**
     * Answers questions about the boundary keys of one table, working on a clone of the table it
     * is given.
     */
    static class PageBoundaries {
        Hashtable boundaries = new Hashtable();

        public PageBoundaries(Hashtable pageboundaries) {
            boundaries = (Hashtable) pageboundaries.clone();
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

        /**
         * Returns four zero offsets when BLEED is absent; otherwise it returns the stored array
         * itself.
         */
        public float[] getBleeds() {
            float[] bleeds = new float[4];
            for (int i = 0; i < bleeds.length; i++)
                bleeds[i] = 0;
            if (isBleeds())
                bleeds = (float[]) boundaries.get("BLEED");
            return bleeds;
        }

        /**
         * Each crop offset is raised to at least the matching bleed, so the media box contains the
         * bleed area; for example, offset 5 with bleed 9 gives 9.
         */
        public float[] getMediaBoxOffset() {
            float[] mediaBox = new float[4];

            for (int i = 0; i < mediaBox.length; i++)
                mediaBox[i] = 0;
            if (isMediaBoxOffset())
                mediaBox = (float[]) boundaries.get("CROP_OFFSET");
            float[] bleedBox = getBleeds();
            for (int i = 0; i < mediaBox.length; i++)
                if (mediaBox[i] < bleedBox[i])
                    mediaBox[i] = bleedBox[i];
            return mediaBox;
        }

        public float getBleedMarkWidth() {
            // Mark widths are stored as strings and parsed here; absent keys give 0.
            return !isBleedMarkWidth() ? 0 : new Float((String) boundaries
                .get("BLEED_MARK_WIDTH")).floatValue();
        }

        public float getCropMarkWidth() {
            return !isCropMarkWidth() ? 0 : new Float((String) boundaries
                .get("CROP_MARK_WIDTH")).floatValue();
        }

        /**
         * True when either a crop offset or a bleed is set; this decides both the clip in
         * writePrinterMarks and the matching grestore.
         */
        public boolean isPageOffset() {
            return isMediaBoxOffset() || isBleeds();
        }
    }

    /**
     * Return current page object, or null outside the begin/end page pair.
     */
    public Page getCurrentPage() {
        return currentPage;
    }
}
