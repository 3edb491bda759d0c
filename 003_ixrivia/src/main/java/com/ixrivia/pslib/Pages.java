/*
 * Collects a document's pages as they are produced and then writes them out in DSC form. Each
 * page's content goes either into one shared temporary random-access file or into the page's own
 * in-memory byte array. beginPage creates a Page whose contentStream the caller fills, and endPage
 * flushes it and records that page's byte range in the file. write emits every slot in order, with
 * blank slots as bare pages and real pages as setup, comments, optional clipping, buffered content
 * and trailer. Because each page only records a start offset and a length, pages must be begun and
 * ended one at a time so their bytes lie contiguously.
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

public class Pages{
    int currentPageNumber=0;
    Page currentPage = null;
    PSDocument doc = null;
    public boolean USE_TEMP_FILE = true;
    private static int filenumber=0;
    File tempFile = null;
    RandomAccessFile raf = null;
    /**
     * Builds a name from the low 32 bits of the current time in hex plus a static counter,
     * retrying until no such file exists; synchronized because the counter is shared by all
     * instances.
     */
    static synchronized File getTempFile(File tmpdir) {
        File result = null;
        do {
            result = new File(tmpdir, Integer.toHexString((int)System.currentTimeMillis()) + "_" + Integer.toHexString(++filenumber) + ".tmp");
        } while (result.exists());
        return result;
    }
    Pages(PSDocument doc, File tmpdir) {
        super();
        this.doc = doc;
        // A null directory means no temp file, so every page is buffered in memory instead.
        USE_TEMP_FILE = tmpdir != null;
        if (USE_TEMP_FILE) {
            try {
                tempFile = getTempFile(tmpdir);
                raf = new RandomAccessFile(tempFile, "rw");
            }
            catch (IOException e) {
                doc.errorHandler.exception("Cannot create temporary file " + tempFile.toString(), e);
                // If the file cannot be opened, the error is reported and this falls back to
                // in-memory pages rather than failing.
                USE_TEMP_FILE = false;
            }
        }
    }
    /**
     * Indexed by page position; a slot may hold null, which write turns into a blank page.
     */
    private Array pages = new Array();
    /**
    *   How many pages are involved?
    **/
    int length() {
        return pages.length();
    }
    /**
     *  Puts an empty slot at the given position; it is written as a blank page
    */
    void insertBlankPage(int pageNumber) {
        pages.put(pageNumber, null);
    }
    void writeComment(PSOutputStream stream, String comment) throws IOException {
        if (comment != null)
          stream.println(comment);
        else
          doc.errorHandler.error("Internal error: a PostScript comment is null");

    }
    void write(PSOutputStream stream) throws IOException {
        try {
        // i is incremented inside the get, so the %%Page ordinal is 1-based: slot 0 is written as
        // "%%Page: 1 1".
        for (int i = 0; i < length();) {
            Page page = (Page) pages.get(i++);
            // An empty slot is written as a blank page
            if (page == null) {
                stream.println("%%Page: " + i + " " + i);
                stream.println("%%BeginPageSetup");
                stream.println("%%EndPageSetup");
                stream.println("showpage");
                stream.println("%%PageTrailer");
            }
            else{    
                    // The label comes from the page's PageId, while the ordinal is still the
                    // running 1-based position.
                    stream.println("%%Page: " + page.id.generateNextId() + " " + i);
                    page.write(stream);
                }
        }
        } finally {
        // The temporary file is closed and deleted once writing ends, even if copying fails, so
        // with a temp file this can run only once.
        if (USE_TEMP_FILE) {
            try {
                raf.close();
            } finally {
                tempFile.delete();
            }
        }
        }
    }
    /**
     * Stores the new page at currentPageNumber and advances it; insertBlankPage does not move this
     * counter.
     */
    void beginPage(String pageId) throws IOException {
        currentPage = new Page(this, pageId);
        pages.put(currentPageNumber, currentPage);
        currentPageNumber++;
    }
    void endPage() throws IOException {
        // Needs an open page from beginPage; otherwise currentPage is null and this throws
        // NullPointerException.
        currentPage.endPage();
        currentPage = null;
    }
    public Page getCurrentPage() {
        return currentPage;
    }
    
    /**
     * Wraps a copy of a boundary table; "BLEED" and "CROP_OFFSET" hold float[4] values, while the
     * two mark widths hold numeric strings.
     */
    static class PageBoundaries{
        Hashtable boundaries = new Hashtable();
        public PageBoundaries(Hashtable defaults){
            boundaries = (Hashtable)defaults.clone();
        }
        public boolean isBleeds(){
            return boundaries.containsKey("BLEED");
        }
        public boolean isMediaBoxOffset(){
            return boundaries.containsKey("CROP_OFFSET");
        }
        public boolean isBleedMarkWidth(){
            return boundaries.containsKey("BLEED_MARK_WIDTH");
        }
        public boolean isCropMarkWidth(){
            return boundaries.containsKey("CROP_MARK_WIDTH");
        }
        /**
         * Returns four zeros when no bleed is set, otherwise the stored array itself.
         */
        public float[] getBleeds(){
            float[] b = new float[4];
            for(int i=0;i<b.length;i++){
                b[i]=0;
            }
            if(isBleeds()){
                b=(float[])(boundaries.get("BLEED"));
            }
            return b;
        }
        /**
         * Each side of the crop offset is raised to at least its bleed, so bleed never extends
         * past the media edge. Example: offset {5,5,5,5} with bleed {10,0,0,0} gives {10,5,5,5}.
         */
        public float[] getMediaBoxOffset(){
            float[] mb=new float[4];
            for(int i=0;i<mb.length;i++){
                mb[i]=0;
            }
            if(isMediaBoxOffset()){
                mb=(float[])(boundaries.get("CROP_OFFSET"));
            }
            float[] bleeds=getBleeds();
            for(int i=0;i<mb.length;i++){
                if(mb[i]<bleeds[i]){
                    mb[i]=bleeds[i];
                }
            }
            return mb;
        }
        public float getBleedMarkWidth(){
            if(!isBleedMarkWidth()){
                return 0;
            }else{
            // A non-numeric string here throws NumberFormatException.
            return (new Float((String)(boundaries.get("BLEED_MARK_WIDTH")))).floatValue();
            }
        }
        public float getCropMarkWidth(){
            if(!isCropMarkWidth()){
                return 0;
            }else{
            return (new Float((String)(boundaries.get("CROP_MARK_WIDTH")))).floatValue();
            }
        }
        public boolean isPageOffset(){
            // True when either a bleed or a crop offset is set; this decides both the gsave in
            // writePrinterMarks and the matching grestore in write.
            return isMediaBoxOffset()||isBleeds();
        }
    }
    
    public static class Page {
        private ByteArrayOutputStream accumulator=null;
        public PSOutputStream contentStream=null;
        public PageId id=null;
        private long dataOffset=0;
        private long dataLength=0;
        Hashtable pagedevice = new Hashtable();
        Hashtable pageboundaries = new Hashtable();
        List printermarks = new List();
        private final Pages owner;
        private final Hashtable pageLevelComments = new Hashtable();
        Page(Pages owner, String id) throws IOException {
            super();
            this.owner = owner;
            this.id = new PageId(id);
            if (owner.USE_TEMP_FILE) {
                // The page's data starts wherever the shared file pointer stands now, that is,
                // right after the previous page's bytes.
                dataOffset = owner.raf.getFilePointer();
                contentStream = new PSOutputStream(owner.doc, new RAFOutputStream(this));
            }
            else {
                accumulator = new ByteArrayOutputStream();
                contentStream = new PSOutputStream(owner.doc, accumulator);
            }
        }
        /**
         * With page-level device entries, the document's page device dict is copied and each entry
         * is put into it before applying; values are written verbatim as PostScript tokens.
         * Without any, the document dict is applied unchanged.
         */
        public void writePageSetup(PSOutputStream output) throws IOException {
            output.println("%%BeginPageSetup");            
            Enumeration keys=(Enumeration)pagedevice.keys();
            String key=null, value=null;
            if (keys.hasMoreElements()) {
                output.println("XEPPS_DocumentPageDevice dup length dict copy");
                while(keys.hasMoreElements()){
                    key=(String)keys.nextElement();
                    value=(String)pagedevice.get(key);
                    output.println("dup /" + key + " " + value + " put");
                }
                output.println("SafeSetPageDevice");
            }
            else
                output.println("XEPPS_DocumentPageDevice SafeSetPageDevice");

            output.println("%%EndPageSetup");
        }
        public void writePageTrailer(PSOutputStream output) throws IOException {
            // Emit the final "showpage" command and the "%%PageTrailer" comment
            output.println("showpage");
            output.println("%%PageTrailer");
        }
        public void endPage() throws IOException {
            // Flushing first makes sure buffered bytes reach the file before the length is
            // measured.
            contentStream.flush();
            if (owner.USE_TEMP_FILE)
                dataLength = owner.raf.getFilePointer() - dataOffset;
        }
        
        void writePrinterMarks(PSOutputStream output) throws IOException {
            // Page-level bleeds and crop offsets override the document-level ones, each kind
            // separately.
            PageBoundaries localBoundaries = new PageBoundaries(pageboundaries);
            PageBoundaries boundaries = new PageBoundaries(owner.doc.getPageBoundaries());
            if(localBoundaries.isPageOffset()||boundaries.isPageOffset()){
                float[] bleeds = boundaries.getBleeds();
                if (localBoundaries.isBleeds()){
                    bleeds = localBoundaries.getBleeds();
                }
                float[] mediaBox = boundaries.getMediaBoxOffset();
                if(localBoundaries.isMediaBoxOffset()){
                    mediaBox = localBoundaries.getMediaBoxOffset();
                }
                String pageSize = owner.doc.getPageDeviceEntry("PageSize");
                if(pagedevice.containsKey("PageSize")){
                    pageSize = (String)pagedevice.get("PageSize");
                }
                // PageSize is expected as "[w h]": the first token loses its leading bracket and
                // the second its trailing one, so "[595 842]" gives w=595 and h=842.
                StringTokenizer st = new StringTokenizer(pageSize);
                String startWidth = st.nextToken();
                String width = startWidth.substring(1);
                String stopHeight=st.nextToken();
                String height = stopHeight.substring(0,stopHeight.length()-1);
                float w = new Float(width).floatValue();
                float h = new Float(height).floatValue();
                // This gsave stays open over the page content and is closed by the grestore in
                // write, which tests the same condition.
                output.println("gsave");
                //setting printing area absolutely to pagesize
                output.println("newpath");
                output.println("0 0 moveto");
                output.println("0 "+ height + " lineto");
                output.println("" + width + " " + height + " lineto");
                output.println("" + width + " " + 0 + " lineto");
                output.println("closepath");
                output.println("clippath");
                output.println("newpath");
                // Indices are left, bottom, right, top. Example: w=595, h=842, crop offset 10 on
                // every side and bleed 3 clip to (7,7)–(588,835), then the origin moves by 10 10.
                output.println("" + (mediaBox[0]-bleeds[0]) + " " + (mediaBox[1]-bleeds[1]) + " moveto");
                output.println("" + (mediaBox[0]-bleeds[0]) + " " + (h-mediaBox[3]+bleeds[3]) + " lineto");
                output.println("" + (w-mediaBox[2]+bleeds[2]) + " " + (h-mediaBox[3]+bleeds[3]) + " lineto");
                output.println("" + (w-mediaBox[2]+bleeds[2]) + " " + (mediaBox[1]-bleeds[1]) + " lineto");
                output.println("closepath");
                output.println("clip");
                output.println("" + mediaBox[0] + " " + mediaBox[1] + " translate");
            }
        }
        /**
         * Every write goes to the owner's shared file at its current pointer, which is why only
         * one page may be written at a time.
         */
        static class RAFOutputStream extends OutputStream {
            private final Page page;
            RAFOutputStream(Page pg) {
                super();
                page = pg;
            }
            public void write(int b)
                    throws IOException {
                page.owner.raf.write( (byte) b);
            }
            public void write(byte[] b)
                    throws IOException {
                page.owner.raf.write(b);
            }
            public void write(byte[] b, 
                    int off, int len)
                    throws IOException {
                page.owner.raf.write(b, off, len);
            }
        }

        private void writePageLevelComments(PSOutputStream output) throws IOException {
            // Only the stored values are printed; keys serve to let a later comment replace an
            // earlier one. Null values are skipped.
            for (Enumeration e = pageLevelComments.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = (String)pageLevelComments.get(key);
                if (value != null)        // protect DSC conformance 
                    output.println(value);
            }
        }
        public void setPageLevelComment(String key, String value) {
            // strip the leading slash
            if (key.startsWith("/"))
                key = key.substring(1);
            value = PSDocument.handlePSCommentValue(value, "%");
            pageLevelComments.put(key, value);
        }

        /**
         * Emits setup, page comments and printer marks before the content so they precede the page
         * body in the output.
         */
        void write(PSOutputStream output) throws IOException {
            // write the remaining data
            contentStream.flush();
            writePageSetup(output);
            writePageLevelComments(output);
            writePrinterMarks(output);
            if (owner.USE_TEMP_FILE) {
                byte[] b = new byte[16384];
                // Copies the page's slice in 16 KB chunks; 40000 bytes go as 16384, 16384, then
                // 7232. dataLength ends at zero, so writing the same page again copies nothing.
                owner.raf.seek(dataOffset);
                while (dataLength > 0) {
                    int c = dataLength < b.length ? (int) dataLength : b.length;
                    owner.raf.readFully(b, 0, c);
                    output.write(b, 0, c);
                    dataLength -= c;
                }
            }
            else {
                accumulator.writeTo(output);
                // The in-memory buffer is closed after it has been copied once.
                accumulator.close();
            }
            if (new PageBoundaries(pageboundaries).isPageOffset() || new PageBoundaries(owner.doc.getPageBoundaries()).isPageOffset())
                output.println("grestore");
            writePageTrailer(output);
        }
    }
}
