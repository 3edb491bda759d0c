package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontConfigurationException;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.pdflib.parser.PDFArray;
import com.ixrivia.pdflib.parser.PDFDictionary;
import com.ixrivia.pdflib.parser.PDFIndirectObject;
import com.ixrivia.pdflib.parser.PDFInstance;
import com.ixrivia.pdflib.parser.PDFStream;
import com.ixrivia.pdflib.parser.PDFString;
import com.ixrivia.pdflib.parser.PDFUniversalObject;
import com.ixrivia.util.Array;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import junit.framework.TestCase;

/**
 * The class for PDF document linearization
 */
public class Linearize {
    /**
     * Font catalog.
     */
    private final FontCatalog fontCatalog;

    /**
     * Image factory.
     */
    private final ImageFactory imageFactory;

    /**
     * Error handler.
     */
    private final ErrorHandler errorHandler;


    OutputStream output;
    PDFInstance source;

    // flag if output streams must compress their data
    boolean compressed;
    // flag if output streams must encrypt their data
    boolean encrypted;
    // Encrypt dictionary
    Encrypt encrypt;

    // All objects in source PDF
    Hashtable objs;
    // Lenghts of new objects
    Hashtable lengths;
    // Streams length 
    Hashtable streamLengths;

    // All pages
    Array pages;
    // Page ids
    Hashtable pagesh;

    // Objects from first page
    Hashtable firstPageSubObjects;
    // Objects unique for pages
    Hashtable pageUniqueSubObjects;
    // Objects unique for pages (merged)
    Hashtable uniqueSubObjects;
    // Shared objects
    Hashtable sharedSubObjects;
    // Non page objects
    Hashtable nonPageObjects;
    // Objects from outlines
    Hashtable outlines;
    // Objects from Named Destinations
    Hashtable names;
    // Objects of each page except the first, by page index
    Hashtable pageSubObjects;

    long firstPageOffset;
    long firstOutlineOffset;
    long firstNamedDestinationOffset;

    // New id for Linearized dictionary
    int linearize_id;
    // Id of Catalog object
    int catalog_id;
    // Id of Info object
    int info_id;
    // Id of Pages object
    int pages_id;
    // Id of Outlines Root object
    int outlines_id;
    // Id of Named Destinations Root object
    int names_id;
    
    // Object counter
    int counter;

    long filesize;
    long tr2itemnumber;
    long tr2sizeWithoutIndirectObjects;
    long xrefOffset;
    long headerSize;
    // Size of the encrypt dictionary, which is written before the catalog
    long encryptLength;

    /**
     * Construct PDF document linearizator.
     */
    protected Linearize(SeekableInput src, OutputStream output) throws IOException, ImageFormatException,
            FontConfigurationException {
        this(src, output, new DefaultErrorHandler());
    }

    private Linearize(SeekableInput src, OutputStream output, ErrorHandler eh) throws IOException,
            ImageFormatException, FontConfigurationException {
        this(src, output, new URLCache(eh), eh);
    }

    private Linearize(SeekableInput src, OutputStream output, URLCache uch, ErrorHandler eh) throws IOException,
            ImageFormatException, FontConfigurationException {
        this(src, output, new FontCatalog(uch, eh), uch, eh);
    }

    private Linearize(SeekableInput src, OutputStream output, FontCatalog fc, URLCache uch, ErrorHandler eh)
            throws IOException, ImageFormatException {
        this(src, output, new ImageFactory(fc, uch, eh), fc, eh);
    }

    public Linearize(SeekableInput src, OutputStream output, ImageFactory imf, FontCatalog fc, ErrorHandler eh)
            throws IOException, ImageFormatException {
        this.imageFactory = imf;
        this.fontCatalog = fc;
        this.errorHandler = eh;

        // Parsing happens here. renumber stays off until calcSizeOfObjects, so reading keeps the
        // original numbers.
        source = new PDFInstance();
        source.parse(src);
        source.renumber = false;
        source.converObjects.put("0", new Integer(0));
        pagesh = new Hashtable();
        this.output = output;
        encrypt = null;
    }

    /**
     * Enable or disable compression in the document.
     *
     * @param value -- whether documents streams must be compressed:
     *            <code>true</code> - enable stream compressin,
     *            <code>false</code> (default state) - disable stream compressin.
     */
    public void setUseCompression(boolean value) {
        // Must be set before linearize(); the measuring pass and the real output both read it.
        compressed = value;
    }

    /**
     * Enable encryption in the document.
     *
     * @param encrypt -- encrypt scheme to use.
     */
    public void setUseEncryption(Encrypt encrypt) {
        this.encrypted = true;
        this.encrypt = encrypt;
    }

    /**
     * Enable encryption in the document.
     *
     * @param userPassword -- user passord for PDF document.
     * @param ownerPassword -- owner passord for PDF document.
     * @param permissionFlags -- permission flags for PDF document.
     */
    public void setUseEncryption(String userPassword, String ownerPassword, int permissionFlags) {
        encrypted = true;
        // IndirectObject(0) is a placeholder; writeLinearized gives the encrypt dictionary its
        // real number. Call before linearize().
        encrypt = new Encrypt(new IndirectObject(0), userPassword, ownerPassword, permissionFlags, output.toString());
    }

    /**
     * Copies every entry of h2 into h1 and returns h1 itself, so the caller's table changes. On a
     * duplicate key the value from h2 wins.
     */
    Hashtable addHashtable(Hashtable h1, Hashtable h2) {
        Object k;
        Enumeration e = h2.keys();
        while (e.hasMoreElements()) {
            k = e.nextElement();
            h1.put(k, h2.get(k));
        }

        return h1;
    }

    /**
     * Collects the ids reachable from object id, depth-first with an explicit stack. Objects of
     * type /Page or /Pages are neither collected nor followed, so the walk stays inside one page's
     * resources instead of climbing into the page tree. The start object appears only if a
     * reference leads back to it. Throws PDFException when a popped id is absent from objs.
     */
    Hashtable getSubObjects(int id) {
        // All objects used by id-th object
        Hashtable h = new Hashtable();
        ArrayList pending = new ArrayList();
        pending.add(new Integer(id));

        while (!pending.isEmpty()) {
            Integer current = (Integer)pending.remove(pending.size() - 1);
            PDFUniversalObject puo = (PDFUniversalObject)objs.get(current);
            if (puo == null) {
                throw new PDFException("Can not find object " + current);
            }

            List l = puo.getIndirectObjects();
            PDFUniversalObject puo2;

            Integer i;
            while (!(l.isEmpty())) {
                i = (Integer)l.shift();
                puo2 = (PDFUniversalObject)objs.get(i);
                if (puo2 == null) {
                    throw new PDFException("Can not find object " + i);
                }
                // Check if object is page
                if (!(puo2.getType().equals("/Pages")) && !(puo2.getType().equals("/Page"))) {
                    // Add id to h
                    if (!h.containsKey(i)) {
                        // Each id is pushed at most once, so reference cycles terminate.
                        h.put(i, "");
                        pending.add(i);
                    }
                }
            }
        }
        return h;
    }

    /**
     * Needs readPages first for pages, outlines and names. The sets are: the first-page closure;
     * per later page, objects reached by that page alone (unique) or by several later pages
     * (shared); and the remaining objects that are neither pages nor the catalog. Anything
     * reachable from the first page, outlines or names is never unique or shared. The cost grows
     * with the square of the page count times the objects per page.
     */
    void separateSubobjects() {
        firstPageSubObjects = new Hashtable();
        pageUniqueSubObjects = new Hashtable();
        uniqueSubObjects = new Hashtable();
        sharedSubObjects = new Hashtable();
        nonPageObjects = new Hashtable();
        int i;

        // build first page objects list
        firstPageSubObjects = getSubObjects(((Integer)pages.get(0)).intValue());

        // get all pages objects
        // Did not process first page
        Hashtable h = pageSubObjects = new Hashtable();

        for (i = 1; i < pages.length(); i++) {
            // Maps page index 1 to n-1 to that page's reachable set. A single-page document leaves
            // this and pageUniqueSubObjects empty.
            h.put(new Integer(i), getSubObjects(((Integer)pages.get(i)).intValue()));
        }

        // find unique objects (for each page)
        Hashtable h1, h2, ur, nur;
        for (i = 1; i < pages.length(); i++) {
            h1 = (Hashtable)h.get(new Integer(i));
            Enumeration e = h1.keys();
            ur = new Hashtable();
            nur = new Hashtable();

            while (e.hasMoreElements()) {

                Integer k = (Integer)e.nextElement();

                if (!(firstPageSubObjects.containsKey(k)) && !(outlines.containsKey(k)) && !(names.containsKey(k))) {
                    boolean unique = true;
                    // Page 0 needs no comparison; its objects were filtered out above.
                    for (int j = 1; j < pages.length() && unique; j++) {
                        if (j != i) {
                            h2 = (Hashtable)h.get(new Integer(j));
                            Enumeration e2 = h2.keys();
                            while ((e2.hasMoreElements()) && (unique)) {
                                Integer k2 = (Integer)e2.nextElement();
                                if (k.intValue() == k2.intValue()) {
                                    unique = false;
                                }
                            }
                        }
                    }
                    if (unique) {
                        ur.put(k, "");
                    } else {
                        nur.put(k, "");
                    }
                }
            }
            pageUniqueSubObjects.put(new Integer(i), ur);
            uniqueSubObjects = addHashtable(uniqueSubObjects, ur);
            sharedSubObjects = addHashtable(sharedSubObjects, nur);
        }
        // find non page objects
        Enumeration e = objs.keys();
        while (e.hasMoreElements()) {
            Integer k = (Integer)e.nextElement();
            if (!(firstPageSubObjects.containsKey(k)) && !(outlines.containsKey(k))
                    && !(uniqueSubObjects.containsKey(k)) && !(sharedSubObjects.containsKey(k))
                    && !(pagesh.containsKey(k)) && !((PDFUniversalObject)objs.get(k)).getType().equals("/Catalog")) {
                // Dictionaries holding /Linearized or /S get no new number and are never written.
                // This drops an existing linearization dictionary and hint stream from the input,
                // and any other top-level dictionary with a /S key too.
                if (((PDFUniversalObject)objs.get(k)).objdata instanceof PDFDictionary) {
                    if (!(((PDFDictionary)((PDFUniversalObject)objs.get(k)).objdata).dict.containsKey("/Linearized"))
                            && !(((PDFDictionary)((PDFUniversalObject)objs.get(k)).objdata).dict.containsKey("/S"))) {
                        nonPageObjects.put(k, "");
                    }
                } else {
                    nonPageObjects.put(k, "");
                }
            }
        }
    }

    Array getPages(int id) {
        return getPages(id, new Hashtable());
    }

    /**
     * Flattens the page tree depth-first into leaf /Page ids in document order and records each
     * leaf in pagesh. visited keeps a /Pages node from being entered twice, so a cyclic tree ends.
     * Kids of other types are skipped. Each node must carry a /Kids array.
     */
    private Array getPages(int id, Hashtable visited) {
        visited.put(new Integer(id), "");
        Array pages_a;
        PDFUniversalObject pages = (PDFUniversalObject)objs.get(new Integer(id));
        Array kids = ((PDFArray)((PDFDictionary)pages.objdata).dict.get("/Kids")).array;
        pages_a = new Array();
        PDFUniversalObject puo;
        Array vsa;

        int j = 0;
        int kidsl = kids.length();
        for (int i = 0; i < kidsl; i++) {
            puo = getObject((PDFIndirectObject)kids.get(i));
            String type = puo.getType();
            if (type.equals("/Page")) {
                // Ok simple (leaf) page
                pages_a.put(j, new Integer(puo.obj_id));
                j++;
                // pagesh holds distinct leaves; its size is the page count in the Linearized
                // dictionary.
                pagesh.put(new Integer(puo.obj_id), "");
            } else {
                if (type.equals("/Pages") && !visited.containsKey(new Integer(puo.obj_id))) {
                    // Dive in
                    vsa = getPages(puo.obj_id, visited);
                    for (int k = 0, vsal = vsa.length(); k < vsal; k++) {
                        pages_a.put(j, vsa.get(k));
                        j++;
                    }
                }
            }
        }
        return pages_a;
    }

    /**
     * Siblings are followed through /Next in the loop, children through /First recursively, so
     * recursion depth follows nesting, not sibling count. An id is recorded even when absent from
     * objs. Id 0 or an id already seen ends the walk.
     */
    void getOutlines(int id) {
        while (id != 0 && !outlines.containsKey(new Integer(id))) {
            PDFUniversalObject outlinesUO = (PDFUniversalObject)objs.get(new Integer(id));
            outlines.put(new Integer(id), "");
            if (outlinesUO == null) {
                return;
            }
            if (((PDFDictionary)outlinesUO.objdata).dict.containsKey("/First")) {
                int first_id = ((PDFIndirectObject)((PDFDictionary)outlinesUO.objdata).dict.get("/First")).intValue();
                getOutlines(first_id);
            }
            if (((PDFDictionary)outlinesUO.objdata).dict.containsKey("/Next")) {
                id = ((PDFIndirectObject)((PDFDictionary)outlinesUO.objdata).dict.get("/Next")).intValue();
            } else {
                id = 0;
            }
        }
    }
  
    /**
     * Follows /Dests and /Kids recursively. From a /Names array of key and value pairs only the
     * values are recorded, and they must be indirect references. An odd-length array drops its
     * last key: length 5 yields indexes 1 and 3.
     */
    void getNamedDestinations(int id) {
        if (names.containsKey(new Integer(id))) {
            return;
        }
        PDFUniversalObject namesUO = (PDFUniversalObject)objs.get(new Integer(id));
        names.put(new Integer(id), "");
        if (namesUO != null) {
            if (((PDFDictionary)namesUO.objdata).dict.containsKey("/Dests")) {
                int first_id = ((PDFIndirectObject)((PDFDictionary)namesUO.objdata).dict.get("/Dests")).intValue();
                getNamedDestinations(first_id);
            }
            if (((PDFDictionary)namesUO.objdata).dict.containsKey("/Kids")) {
                PDFArray a = (PDFArray)((PDFDictionary)namesUO.objdata).dict.get("/Kids");
                for (int i = 0; i < a.array.length(); i++) {
                    PDFIndirectObject nid = (PDFIndirectObject)(a.array.get(i));
                    getNamedDestinations(nid.intValue());
                }   
            }
            if (((PDFDictionary)namesUO.objdata).dict.containsKey("/Names")) {
                PDFArray a = (PDFArray)((PDFDictionary)namesUO.objdata).dict.get("/Names");
                for (int i = 0; i < a.array.length() / 2; i++) {
                    PDFIndirectObject nid = (PDFIndirectObject)(a.array.get(2 * i + 1));
                    names.put(new Integer(nid.intValue()), "");
                }   
                return ;
            }
        }
    } 
  

    /**
     * Requires readObjects. outlines and names are always reset because later steps read them
     * unconditionally. outlines_id and names_id stay 0 when the catalog lacks /Outlines or /Names.
     */
    void readPages() {
        PDFUniversalObject catalog = (PDFUniversalObject)objs.get(new Integer(catalog_id));

        // First read and separate pages
        pages_id = ((PDFIndirectObject)((PDFDictionary)catalog.objdata).dict.get("/Pages")).intValue();
        pages = getPages(pages_id);

        outlines = new Hashtable();
        names = new Hashtable();
      
        if (((PDFDictionary)catalog.objdata).dict.containsKey("/Outlines")) {
            outlines_id = ((PDFIndirectObject)((PDFDictionary)catalog.objdata).dict.get("/Outlines")).intValue();
            getOutlines(outlines_id);
        }
        
        if (((PDFDictionary)catalog.objdata).dict.containsKey("/Names")) {
            names_id = ((PDFIndirectObject)((PDFDictionary)catalog.objdata).dict.get("/Names")).intValue();
            getNamedDestinations(names_id);
        }
    }

    PDFUniversalObject getObject(PDFIndirectObject i) {
        return getObject(i.intValue());
    }

    PDFUniversalObject getObject(int i) {
        return (PDFUniversalObject)objs.get(new Integer(i));
    }

    /**
     * Loads every object listed in the source xref, keyed by original number. The catalog and Info
     * ids come from the source trailer.
     */
    void readObjects() throws IOException, ImageFormatException {
        PDFUniversalObject puo;

        Enumeration keys = source.xRefTable.obj_offset.keys();
        objs = new Hashtable();
        while (keys.hasMoreElements()) {
            Integer id = (Integer)keys.nextElement();
            puo = source.getObject(id);
            objs.put(id, puo);
        }

        catalog_id = source.xRefTable.getRoot();
        info_id = source.xRefTable.getInfo();
    }

    /**
     * The order of the addNewID calls fixes the new numbers, and through writeObjectOrderedByNewID
     * the write order inside each group. Objects for the second part of the file are numbered
     * first, from 1 upward, the named destinations right after Pages and Info. Then linearize_id is
     * reserved. The first-page part (catalog, first page, outlines from their root on, first-page
     * sub-objects) then takes the highest numbers in one run. On
     * return counter is the next free number, which writeLinearized spends on the hint stream and
     * the encrypt dictionary.
     */
    void renumberObjects() {
        counter = 1;
        Enumeration e;
   
        // renumber each page except the first one, together with its unique sub-objects

        Integer id;
        Hashtable h;

        for (int i = 1; i < pages.length(); i++) {
            id = (Integer)pages.get(i);

            // Each later page is numbered together with its unique objects, so a page and its own
            // resources form one consecutive block.
            counter = source.addNewID(id, counter);

            // Add unique sub-objects
            h = (Hashtable)pageUniqueSubObjects.get(new Integer(i));
            if (h != null) {
                e = h.keys();

                while (e.hasMoreElements()) {
                    counter = source.addNewID((Integer)e.nextElement(), counter);
                }
            }
        }

        // Add shared objects
        e = sharedSubObjects.keys();
        while (e.hasMoreElements()) {
            counter = source.addNewID((Integer)e.nextElement(), counter);
        }

        // Add Pages
        counter = source.addNewID(pages_id, counter);

        // Add Info
        counter = source.addNewID(info_id, counter);

        // generate Names ids
        e = names.keys();
        while (e.hasMoreElements()) {
            counter = source.addNewID((Integer)e.nextElement(), counter);
        }

        // Add other objects
        e = nonPageObjects.keys();
        Integer k;
        while (e.hasMoreElements()) {
            k = (Integer)e.nextElement();
            counter = source.addNewID(k, counter);
        }

        // generate Linearized dictionary id
        linearize_id = counter++;

        // generate Catalog id
        counter = source.addNewID(catalog_id, counter);

        // generate first page dictionary id
        counter = source.addNewID((Integer)pages.get(0), counter);

        // generate Outlines ids
        counter = source.addNewID(outlines_id, counter);
        e = outlines.keys();
        while (e.hasMoreElements()) {
            counter = source.addNewID((Integer)e.nextElement(), counter);
        }

        // Add first page sub-objects
        e = firstPageSubObjects.keys();
        while (e.hasMoreElements()) {
            counter = source.addNewID((Integer)e.nextElement(), counter);
        }

        // Merge outlines with first page objects
        // all objects in firstPageSubObjects hashtable
        // will be placed in first trailer
        firstPageSubObjects = addHashtable(firstPageSubObjects, outlines);
    }

    /**
     * Measures each renumbered object by writing it into a throwaway document backed by
     * NullOutputStream. This must run after renumberObjects, because the new numbers and their
     * digit counts change the byte lengths. Compression and encryption are copied so the measured
     * sizes match the real output. lengths and streamLengths are keyed by old id; filesize is the
     * total.
     */
    void calcSizeOfObjects() throws IOException, ImageFormatException {
        // For len calc we create second document...
        PDFDocument tmplinearized = new PDFDocument(new NullOutputStream(), imageFactory, fontCatalog, errorHandler);
        tmplinearized.setCompression(compressed);
        if (encrypted) {
            tmplinearized.outputPDF.encrypt = encrypt;
            tmplinearized.outputPDF.useEncryption = true;
        }

        lengths = new Hashtable();
        streamLengths = new Hashtable();

        // From here on, source writes references with new numbers, and writeLinearized relies on
        // that setting staying on.
        source.renumber = true;
        Enumeration keys = objs.keys();
        Integer k, newNumber;

        // Just calc sizes of all objects
        PDFUniversalObject puo;

        PDFTrailer tr2 = new PDFTrailer();
        tr2itemnumber = 0;

        while (keys.hasMoreElements()) {
            k = (Integer)keys.nextElement();

            newNumber = source.newID(k);
            // Objects that got no new number, such as dictionaries excluded in separateSubobjects,
            // are neither measured nor written.
            if (newNumber != null) {

                // Write this object
                int start_offset;  
                puo = (PDFUniversalObject)objs.get(k);
                // Second trailer add all objects except first page
                if (!(firstPageSubObjects.containsKey(new Integer(puo.obj_id))) && (puo.obj_id != catalog_id)) {
                    // Counts the entries of the main xref: every written object outside the
                    // first-page set and the catalog.
                    tr2itemnumber++;
                } 

                // Write this object
                puo.setID(newNumber);

                if (puo.objdata instanceof PDFStream) {
                    // Stream data is loaded here once. The loaded stream stays in puo.objdata and
                    // is reused when writeLinearized writes the same object.
                    puo.objdata = source.getStream(puo);
                }

                start_offset = tmplinearized.outputPDF.size();
                puo.write(tmplinearized.outputPDF, source);

                // This is the byte length of the whole object as written, wrapper included, taken
                // as the growth of the output size.
                lengths.put(k, new Long((long)(tmplinearized.outputPDF.size() - start_offset)));

                if (puo.objdata instanceof PDFStream) {
                    streamLengths.put(k, new Long(((PDFStream)puo.objdata).stream_size));
                }
            }
        }

        // Just also write size of Trailer - full trailer (one file)
        tr2sizeWithoutIndirectObjects = tr2itemnumber * PDFXRefTable.itemSize + (""+(tr2itemnumber)).length() * 2 + 62;

        // The main xref estimate above is n entries of itemSize, plus the digits of n counted
        // twice, plus 62 fixed bytes. For n = 12 that is 12 * itemSize + 4 + 62.
        filesize = tmplinearized.outputPDF.size();
        tmplinearized.outputPDF.close();
    }

    // 1. Create destination PDFDocument
    PDFDocument createDestination() throws IOException, ImageFormatException {
        PDFDocument linearized = new PDFDocument(output, imageFactory, fontCatalog, errorHandler);
        linearized.setCompression(compressed);
        linearized.startDocument();
        return linearized;
    }

    // 2. Create linearized Dictionary
    Linearized createLinearizedDictionary(IndirectObject io) {
        Linearized ld = new Linearized(io);
        ld.firstPageID = source.newID((Integer)pages.get(0));
        // Counts distinct leaf pages, not entries of pages.
        ld.numberOfPages = pagesh.size();

        return ld;
    }

    // Calculate offsets of the first page, outlines and named destinations
    void calcFirstLocations() {
        // Locations reported in the hint tables. The first page follows the header and catalog.
        // Outlines follow the first page. Named destinations follow every page with its objects,
        // the shared objects, Pages and Info. This overwrites headerSize, which createFirstTrailer
        // recomputes.
        PDFTrailer tr1 = new PDFTrailer();
        tr1.xref.xrefSize = PDFXRefTable.bodySize + PDFXRefTable.itemSize * (firstPageSubObjects.size() + 3);
        if (encrypted) {
            tr1.xref.xrefSize += PDFXRefTable.itemSize;
        }
        headerSize = Linearized.smallHeaderSize + tr1.xref.xrefSize;

        // The encrypt dictionary precedes the catalog.
        firstPageOffset = headerSize + encryptLength + (Long)lengths.get(new Integer(catalog_id));
        firstOutlineOffset = firstPageOffset + ((Long)lengths.get(pages.get(0))).longValue();
        firstNamedDestinationOffset = firstPageOffset;
        Enumeration en = lengths.keys();
        while (en.hasMoreElements()) {
            Integer i = (Integer)en.nextElement();
            if (pagesh.containsKey(i) || firstPageSubObjects.containsKey(i) || uniqueSubObjects.containsKey(i)
                    || sharedSubObjects.containsKey(i) || i.intValue() == pages_id || i.intValue() == info_id) {
                firstNamedDestinationOffset += ((Long)lengths.get(i)).longValue();
            }
        }
    }
  
    // 3. Create first trailer
    PDFTrailer createFirstTrailer(Linearized ld, byte[] encryptbytes) {
        // Builds the first-page xref in write order: encrypt if present, catalog, first page, then
        // first-page sub-objects by ascending new id. The Linearized dictionary and hint stream
        // are added by writeLinearized. The reserved size covers the sub-objects plus three
        // entries, one more when encrypted; 5 sub-objects reserve bodySize + 8 * itemSize.
        // encryptbytes is read only when encrypted, so null is accepted otherwise.
        PDFTrailer tr1 = new PDFTrailer();
        tr1.xref.xrefSize = PDFXRefTable.bodySize + PDFXRefTable.itemSize * (firstPageSubObjects.size() + 3);
        if (encrypted) {
            tr1.xref.xrefSize += PDFXRefTable.itemSize;
        }
    
        headerSize = Linearized.smallHeaderSize + tr1.xref.xrefSize;

        // Encrypt dictionary is FIRST !!!
        long currentoffset = headerSize;

        if (encrypted) {
            tr1.xref.addObjectOffset(new IndirectObject(encrypt.obj_id.num), currentoffset);
            currentoffset += encryptbytes.length;
        }

        tr1.xref.addObjectOffset(new IndirectObject(source.newID(catalog_id)), currentoffset);
        currentoffset += ((Long)lengths.get(new Integer(catalog_id))).longValue();

        tr1.xref.addObjectOffset(new IndirectObject(source.newID((Integer)pages.get(0))), currentoffset);
        currentoffset += ((Long)lengths.get(pages.get(0))).longValue();

        Enumeration keys = firstPageSubObjects.keys();
        int minID = Integer.MAX_VALUE;
        Array a = new Array();
        while (keys.hasMoreElements()) {
            Integer i = (Integer)keys.nextElement();
            Long l = (Long)lengths.get(i);

            // a maps new id back to old id, so the loop below visits the sub-objects in new-id
            // order. The loop needs those ids to be consecutive, which renumberObjects ensures.
            if (source.newID(i).intValue() < minID) {
                minID = source.newID(i).intValue();
            }
            // New id -> old id
            a.put(source.newID(i), i);
        }
        // Sort firstPageArrayIDs
        for (int i = minID; i < a.length(); i++) {
            // These offsets leave out the hint stream; writeLinearized shifts them once its length
            // is known.
            tr1.xref.addObjectOffset(new IndirectObject(i),currentoffset);
            currentoffset += ((Long)lengths.get(a.get(i))).longValue();
        }
  
        tr1.catalog_id = source.newID(catalog_id);
        tr1.info_id = source.newID(info_id);
        tr1.encrypt = encrypt;

        // Partial file length: measured objects, header area and main xref estimate.
        // writeLinearized adds the rest.
        ld.fileLength = filesize + headerSize + tr2sizeWithoutIndirectObjects;
    
        return tr1;
    }

    // 4. Create first hint Dictionary
    HintStream createFirstHintStream(IndirectObject io, PDFDocument linearized) {
        // Must run after calcSizeOfObjects, because lengths feeds every hint record. Outline and
        // name records stay unset when those sets are empty.
        calcFirstLocations();
        HintStream hs = new HintStream(io);

        hs.pageOffset = new PageOffsetHintRecord(pages, firstPageSubObjects, lengths, pageUniqueSubObjects);
        hs.pageOffset.firstObjectLocation = firstPageOffset;

        hs.sharedObjects = new SharedObjectsHintRecord(pages, sharedSubObjects, firstPageSubObjects, lengths, source);

        // The shared objects follow every page and its unique objects.
        long location = firstPageOffset;
        Enumeration e = lengths.keys();
        while (e.hasMoreElements()) {
            Integer k = (Integer)e.nextElement();
            if (pagesh.containsKey(k) || firstPageSubObjects.containsKey(k) || uniqueSubObjects.containsKey(k)) {
                location += ((Long)lengths.get(k)).longValue();
            }
        }
        hs.sharedObjects.firstLocation = (int)location;

        // Each later page lists the first-page and shared objects it uses by their index in the
        // shared object table: the first page section from the page object on, then the shared
        // objects.
        int firstPageID = source.newID((Integer)pages.get(0)).intValue();
        for (int j = 1; j < pages.length(); j++) {
            e = ((Hashtable)pageSubObjects.get(new Integer(j))).keys();
            while (e.hasMoreElements()) {
                Integer k = (Integer)e.nextElement();
                int id = source.newID(k).intValue();
                if (firstPageSubObjects.containsKey(k)) {
                    hs.pageOffset.addSharedObject(j, id - firstPageID);
                } else if (sharedSubObjects.containsKey(k)) {
                    hs.pageOffset.addSharedObject(j, hs.sharedObjects.number4firstPage + id - hs.sharedObjects.firstID);
                }
            }
        }

        if (outlines.size() > 0) {    
            hs.outlines = new GenericHintRecord(outlines, lengths, source);
            hs.outlines.firstLocation = firstOutlineOffset;
        }

        if (names.size() > 0) {
            hs.namedDestinations = new GenericHintRecord(names, lengths, source);
            hs.namedDestinations.firstLocation = firstNamedDestinationOffset;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Temporary - set new linearized.outputPDF.output
        DataOutputStream tmp = linearized.outputPDF.output;
        // The hint stream is rendered into a buffer so its byte length is known before anything is
        // written. output and currentOS must be switched together and restored together
        // afterwards.
        linearized.outputPDF.output = new DataOutputStream(baos);
        linearized.outputPDF.currentOS = linearized.outputPDF.output;

        // Write hint stream into the buffer
        hs.write(linearized.outputPDF);

        hs.bytes = baos.toByteArray();

        // Restore original output
        linearized.outputPDF.output = tmp;
        linearized.outputPDF.currentOS = linearized.outputPDF.output;

        hs.length = hs.bytes.length;

        return hs;
    }

    // 5. Create final linearized dictionary using xref size and hint stream
    void appendLinearizedData(Linearized ld, long xrefSize, HintStream hs) {
        ld.hintStreamObjectOffset = (int)(headerSize + encryptLength) + ((Long)lengths.get(new Integer(catalog_id))).intValue();
        ld.hintStreamObjectLength = hs.length;
    }

    /**
     * End of the first-page section: header, hint stream, catalog, first page, all first-page
     * sub-objects (outlines included since the merge) and the encrypt bytes. For
     * example, 200 + 150 + 80 + 300 + 900 of sub-objects gives 1630.
     */
    long calcfirstPageEndOffset(HintStream hs, byte[] encryptbytes) {
        long offset = headerSize + hs.length;
        offset += ((Long)lengths.get(pages.get(0))).intValue();
        offset += ((Long)lengths.get(new Integer(catalog_id))).intValue();
    
        Enumeration k = firstPageSubObjects.keys();
        Integer i;
        while (k.hasMoreElements()) {
            i = (Integer)k.nextElement();
            offset += ((Long)lengths.get(i)).intValue();
        }
        if (encrypted) {
            offset += encryptbytes.length;
        }
        return offset;
    }  
  
    /**
     * Uses the same buffer swap as the hint stream. It needs encrypt.obj_id assigned first, and it
     * runs before useEncryption is set, so the encrypt dictionary is written plain.
     */
    byte[] createEncryptObj(PDFDocument linearized) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Temporary - set new linearized.outputPDF.output
        DataOutputStream tmp = linearized.outputPDF.output;
        linearized.outputPDF.output = new DataOutputStream(baos);
        linearized.outputPDF.currentOS = linearized.outputPDF.output;

        encrypt.write(linearized.outputPDF);

        byte[] encryptbytes = baos.toByteArray();

        // Restore original output
        linearized.outputPDF.output = tmp;
        linearized.outputPDF.currentOS = linearized.outputPDF.output;

        return encryptbytes; 
    }
  
    // 6. Write linearized PDF
    void writeLinearized() throws IOException, ImageFormatException {
        // 1. Create destination PDFDocument
        PDFDocument linearized = createDestination();

        // The hint stream takes counter's next number, one past every renumbered object.
        IndirectObject hintID = new IndirectObject(counter++);

        byte[] encryptobj = new byte[0];

        if (encrypted) {
            // The encrypt dictionary is numbered after the hint stream. Its bytes are rendered
            // before useEncryption is switched on, so they are produced unencrypted; the hint
            // stream, rendered after, is encrypted like every stream.
            encrypt.obj_id = new IndirectObject(counter++);
            encryptobj = createEncryptObj(linearized);
            encryptLength = encryptobj.length;

            linearized.outputPDF.encrypt = encrypt;
            linearized.outputPDF.useEncryption = true; 
        }

        // 4. Create first hint Dictionary
        HintStream hs = createFirstHintStream(hintID, linearized);

        // 2. Create linearized Dictionary
        Linearized ld = createLinearizedDictionary(new IndirectObject(source.newID(catalog_id).intValue()-1));

        // Provisional value, replaced by calcfirstPageEndOffset once the hint stream and encrypt
        // sizes are known. The Linearized dictionary reuses linearize_id, which equals the
        // catalog's new id minus one only because renumberObjects numbers the catalog right after
        // reserving it.
        ld.firstPageEndOffset = firstPageOffset;

        // 3. Create first trailer
        PDFTrailer tr1 = createFirstTrailer(ld, encryptobj);

        // 5. Create final linearized dictionary using xref size and hint stream
        appendLinearizedData(ld, tr1.xref.xrefSize, hs);

        // Add linearized dictionary
        tr1.xref.addObjectOffset(ld.obj_id,linearized.outputPDF.size());

        // Add HintStream
        tr1.xref.addObjectOffset(hs.obj_id,
                                 headerSize + ((Long)lengths.get(new Integer(catalog_id))).longValue() + encryptobj.length);
        // Fix offsets of other objects
        for (int i = source.newID(catalog_id).intValue() + 1; i < hs.obj_id.num; i++) {

            // The hint stream bytes sit between the catalog and the first page, but
            // createFirstTrailer laid out these offsets without them. So every entry numbered
            // after the catalog and below the hint stream moves forward by hs.length. The encrypt
            // dictionary is numbered above the hint stream and lies before it, so it is not
            // shifted.
            long l = ((Long)tr1.xref.offsets.get(i)).longValue() + hs.length;
            tr1.xref.offsets.put(i,new Long(l));
        }

        // 5.1 Linearized XRef and file header to the end of file
        // Fix Trailer size
        tr1.prev = headerSize + hs.length;
        // Add Encrypt size
        tr1.prev += encryptobj.length;
        // The main xref starts after every body. So prev is header, hint stream and encrypt bytes
        // plus the measured length of every renumbered object. This holds only if each of them is
        // written once below.
        Enumeration en = lengths.keys();
        while (en.hasMoreElements()) {
            tr1.prev += ((Long)lengths.get(en.nextElement())).longValue();
        }

        // Fix main trailer size: the hint stream, the references to Info and Root and the /ID line
        ld.fileLength += (long)(hs.length
                                + ("" + source.newID(info_id) + " 0 R").length()
                                + ("" + source.newID(catalog_id) + " 0 R").length()
                                + ("/ID[<><>]\n").length() + 2 * linearized.outputPDF.getDocumentID().length());

        // The main xref's first line follows all bodies: header, hint stream and all object bytes
        // (filesize), then 8 bytes and the digits of the main xref item count. With 12 items that
        // is headerSize + hs.length + filesize + 10, to which the encrypt bytes are added.
        ld.mainXRefFirstLineOffset = headerSize + hs.length + filesize + 8 + (""+(tr2itemnumber)).length();
        ld.mainXRefFirstLineOffset += encryptobj.length;
        // fileLength already holds filesize, header area and the main xref estimate. Here it gains
        // the hint stream, the "N 0 R" texts of Info and Root in the main trailer ("12 0 R" and
        // "14 0 R" add 6 + 6 bytes), the /ID line, and the encrypt bytes.
        ld.fileLength += encryptobj.length;

        ld.firstPageEndOffset = calcfirstPageEndOffset(hs, encryptobj);
    
        ld.write(linearized.outputPDF);

        long ss = linearized.outputPDF.size();
        // Start of the first-page xref, right after the Linearized dictionary; the main trailer is
        // pointed at this same position below.
        xrefOffset = linearized.outputPDF.size();

        tr1.xref.offset = 0;

        tr1.write(linearized.outputPDF);
        Array pa;

        // Size of Trailer refers to the available space in file not to the used space.
        // i.e. to (linearized.outputPDF.size() - ss), but not to tr1.xref.xrefSize
        for (long i = linearized.outputPDF.size() - ss; i < tr1.xref.xrefSize; i++) {
            // headerSize reserved tr1.xref.xrefSize bytes for this xref and trailer. Spaces fill
            // the unused part so the objects start exactly at the offsets computed from
            // headerSize. If the trailer ever grew past xrefSize no padding would be added, and
            // every offset in both xrefs would be too small.
            linearized.outputPDF.print(" ");
        }

        // WRITE encrypt 
        if (encrypted) {
            // The physical order must match createFirstTrailer and the offset shift above:
            // encrypt, catalog, hint stream, first page, first-page sub-objects (outlines
            // included), then each later page with its unique objects, then shared objects, then
            // the rest.
            linearized.outputPDF.write(encryptobj);
        }

        // WRITE catalog
        PDFUniversalObject puo = (PDFUniversalObject)objs.get(new Integer(catalog_id));
        // Do fix !!!
        puo.setID(source.newID(catalog_id));
        // setID gives the object its new number. References inside it are written with new numbers
        // through source, whose renumber flag has been on since calcSizeOfObjects.
        puo.write(linearized.outputPDF, source);

        // WRITE HintStream
        // Bytes were calculated above
        linearized.outputPDF.write(hs.bytes);

        // WRITE firstPage
        puo = (PDFUniversalObject)objs.get(pages.get(0));
        // Do fix !!!
        puo.setID(source.newID(pages.get(0)));
        puo.write(linearized.outputPDF, source);

        // WRITE firstPage sub objects
        writeObjectOrderedByNewID(firstPageSubObjects, linearized.outputPDF, source);

        // WRITE other pages except first
        for (int k = 1; k < pages.length(); k++) {

            puo = (PDFUniversalObject)objs.get(pages.get(k));
            // Do fix !!!
            puo.setID(source.newID(pages.get(k)));
            // Later pages follow the order from getPages, each followed by its own unique objects.
            // This matches the consecutive blocks numbered in renumberObjects.
            puo.write(linearized.outputPDF, source);

            // Write each page's unique objects
            writeObjectOrderedByNewID((Hashtable)pageUniqueSubObjects.get(new Integer(k)), linearized.outputPDF, source);
        }
  
        // WRITE shared objects
        writeObjectOrderedByNewID(sharedSubObjects, linearized.outputPDF, source);

        // WRITE other objects
        writeObjectOrderedByNewID(nonPageObjects, linearized.outputPDF, source);

        // cross ref, trailer

        // Fix main trailer to new ids of Catalog and Info dictionaries
        linearized.outputPDF.trailer.catalog.obj_id = new IndirectObject(source.newID(catalog_id));

        linearized.outputPDF.trailer.info.obj_id = new IndirectObject(source.newID(info_id));

        // Fix xref
        linearized.outputPDF.trailer.xref.offset = xrefOffset;
  
        pa = linearized.outputPDF.trailer.xref.offsets;
        Array pa2 = new Array();

        // The main xref keeps only ids 1 to linearize_id - 1, the objects numbered before the
        // Linearized dictionary. Everything from linearize_id up is listed in the first-page xref.
        for (int i = 1; i < linearize_id; i++) {
            pa2.put(i,pa.get(i));
        }
    
        // source is closed and dropped here, so linearize() can run only once per instance.
        source.close();
        source = null;

        // Write only minimim xref items
        linearized.outputPDF.trailer.xref.offsets = pa2;
    
        // Trailer must not be encrypted
        if (linearized.outputPDF.useEncryption) {
            linearized.outputPDF.useEncryption = false;
        }

        linearized.printTail();
    }


    // 7. Write k, v as new_number: old_number page object (uses unique & shared objects for each
    // page)
    void writeObjectOrderedByNewID(Hashtable h, PDFOutputStream out, PDFInstance pi) {
        // null means the page has no unique-object table. Objects are sorted by placing them in an
        // Array at their new id and walking from the lowest id upward, which presumes the ids form
        // one consecutive run. An empty table leaves minID at Integer.MAX_VALUE and writes
        // nothing. setID changes the objects held in objs.
        if (h == null) {
            return;
        }
        // old ob id -> New objec id
        Enumeration keys = h.keys();
        int minID = Integer.MAX_VALUE;
        Array a = new Array();
        while (keys.hasMoreElements()) {
            Integer i = (Integer)keys.nextElement();
            PDFUniversalObject puo = (PDFUniversalObject)objs.get(i);
            puo.setID(source.newID(i));
            if (puo.obj_id < minID) {
                minID = puo.obj_id;
            }
            // New id -> object
            a.put(puo.obj_id, puo);
        }
      
        for (int i = minID; i < a.length(); i++) {
            PDFUniversalObject puo = (PDFUniversalObject)a.get(i);
            puo.write(out, pi);   
        }   
    }

    // For test only
    String printHashtable(Hashtable h) {
        Enumeration e = h.keys();

        Object k;
        String s = "";
        while (e.hasMoreElements()) {
            k = e.nextElement();
            s += k + " " + h.get(k) + "\n";
        }
        return s;
    }

    // For test only
    long getLength(int i) {
        return getLength(new Integer(i));
    }

    // For test only
    long getLength(Integer i) {
        return ((Long)lengths.get(i)).longValue();
    }

    /**
     * The steps must run in this order, since each reads fields the previous one fills.
     */
    void linearize() throws IOException, ImageFormatException {

        // 1 read all objects from source PDF
        readObjects();

        // 2 identify set of first page objects and other page objects (optimization by
        // "best location")
        readPages();
        separateSubobjects();

        // 3 renumbering the objects
        renumberObjects();

        // 9 calculate length of all objects !!!!
        calcSizeOfObjects();

        // 10 actually build the linearized PDF
        writeLinearized();
    }

    /**
     * Reads the PDF file named by the first argument and writes its linearized version
     * into the file named by the second argument.
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the source file, args[1] the linearized output.
        SeekableInput in = new SeekableFileInputStream(args[0]);
        OutputStream out = new FileOutputStream(args[1]);
        Linearize l = new Linearize(in, out);
        l.linearize();
        in.close();
        out.close();
    }

    /**
     * JUnit test.
     */
    public static class Test extends TestCase {
        String testPDFFileName = "jUnitTestSimple.pdf";
        String testPDFFileName2 = "jUnitTest2pages.pdf";
        String testPDFFileName3 = "jUnitTest2pagesandimagefor12.pdf";
        String testPDFFileName4 = "jUnitTest3pagesandimagefor23.pdf";
        String rezPDFFileName = "jUnitTestLinearized.pdf";
        /**
         * Error handler.
         */
        ErrorHandler errorHandler = new DefaultErrorHandler();

        /**
         * URL cache.
         */
        URLCache urlcache;

        /**
         * Font catalog.
         */
        FontCatalog fontCatalog;

        /**
         * Image factory.
         */
        ImageFactory imageFactory;


        public void setUp() {
            try {
                urlcache = new URLCache(errorHandler);
                fontCatalog = new FontCatalog(urlcache, errorHandler);
                imageFactory = new ImageFactory(fontCatalog, urlcache, errorHandler);
            } catch (final IOException e) {
                fail("Cannot create font catalog or image factory: " + e);
            } catch (final FontConfigurationException e) {
                fail("Cannot create font catalog: " + e);
            }
        }

        void createTestPDF() throws IOException {

            // Create simple PDF
            PDFDocument pd = new PDFDocument(testPDFFileName, imageFactory, fontCatalog, errorHandler);
            // Be sure we are going to disable compression
            pd.setCompression(false);
            pd.startDocument();
            pd.beginPage(100, 100, "1");

            pd.setRGBColor(0, 0, 0);
            pd.setLineWidth(10);
            pd.moveTo(10, 10);
            pd.lineTo(50, 10);
            pd.lineTo(50, 50);
            pd.lineTo(10, 50);
            pd.closePath();
            pd.fill();
            pd.endPage();
            pd.endDocument();
        }

        void createTestPDF2() throws IOException {
            // Create simple PDF
            PDFDocument pd = new PDFDocument(testPDFFileName2, imageFactory, fontCatalog, errorHandler);
            // Be sure we are going to disable compression
            pd.setCompression(false);
            pd.startDocument();
            pd.beginPage(100, 100, "1");
            pd.setRGBColor(0, 0, 0);
            pd.setLineWidth(10);
            pd.moveTo(10, 10);
            pd.lineTo(50, 10);
            pd.lineTo(50, 50);
            pd.lineTo(10, 50);
            pd.fill();
            pd.closePath();
            pd.endPage();

            pd.beginPage(100, 100, "2");
            pd.setRGBColor(0, 100, 0);
          
            pd.moveTo(20, 10);
            pd.lineTo(60, 10);
            pd.lineTo(60, 50);
            pd.lineTo(20, 50);
            pd.closePath();
        
            pd.fill();
            pd.endPage();

            pd.endDocument();
        }

        void createTestPDF3() throws IOException {
            PDFDocument pd = new PDFDocument(testPDFFileName3, imageFactory, fontCatalog, errorHandler);

            resourceToFile("com/ixrivia/pdflib/TEST_DATA/test_gif.gif", "1.gif");

            // Be sure we are going to disable compression
            pd.setCompression(false);
            pd.startDocument();
            pd.beginPage(100, 100, "1");

            pd.setRGBColor(0, 0, 0);
            pd.setLineWidth(10);
            pd.moveTo(10, 10);
            pd.lineTo(50, 10);
            pd.lineTo(50, 50);
            pd.lineTo(10, 50);
            pd.closePath();
            pd.fill();

            pd.placeImage(new URLSpec("1.gif"), "image/gif");

            pd.endPage();

            pd.beginPage(100, 100, "2");

            pd.setRGBColor(0, 100, 0);
          
            pd.moveTo(20, 10);
            pd.lineTo(60, 10);
            pd.lineTo(60, 50);
            pd.lineTo(20, 50);
            pd.closePath();
            pd.fill();

            pd.placeImage(new URLSpec("1.gif"), "image/gif");

            pd.endPage();

            pd.endDocument();
        }

        void createTestPDF4() throws IOException {
            PDFDocument pd = new PDFDocument(testPDFFileName4, imageFactory, fontCatalog, errorHandler);

            resourceToFile("com/ixrivia/pdflib/TEST_DATA/test_gif.gif", "1.gif");

            resourceToFile("com/ixrivia/pdflib/TEST_DATA/test_jpeg.jpg", "1.jpg");
            // Be sure we are going to disable compression
            pd.setCompression(false);
            pd.startDocument();
            pd.beginPage(100, 100, "1");

            pd.setRGBColor(0, 0, 0);
            pd.setLineWidth(10);
            pd.moveTo(10, 10);
            pd.lineTo(50, 10);
            pd.lineTo(50, 50);
            pd.lineTo(10, 50);
            pd.closePath();
            pd.fill();

            pd.endPage();

            pd.beginPage(100, 100, "2");

            pd.setRGBColor(0, 100, 0);
          
            pd.moveTo(20, 10);
            pd.lineTo(60, 10);
            pd.lineTo(60, 50);
            pd.lineTo(20, 50);
            pd.closePath();
            pd.fill();

            pd.placeImage(new URLSpec("1.gif"), "image/gif");

            pd.endPage();

            pd.beginPage(100, 100, "3");
            pd.setRGBColor(0, 0, 100);
            pd.moveTo(20, 10);
            pd.lineTo(60, 10);
            pd.lineTo(60, 50);
            pd.lineTo(20, 50);
            pd.closePath();
            pd.fill();

            pd.placeImage(new URLSpec("1.gif"), "image/gif");
            pd.endPage();
            pd.endDocument();
        }

        // Create Linearize object for simple PDF
        Linearize createTestLinearize() {
            Linearize l = null;
            try {
                createTestPDF();

                SeekableInput in = new SeekableFileInputStream(testPDFFileName);
                OutputStream out = new FileOutputStream(rezPDFFileName);
                // This constructor builds its own ImageFactory; the one from setUp only serves to
                // create the input file.
                l = new Linearize(in, out, fontCatalog, urlcache, errorHandler);
            } catch (final IOException e) {
                assertTrue(false);
            } catch (final ImageFormatException e) {
                assertTrue(false);
            }
            return l;
        }

        // Create Linearize object for 2 page PDF
        Linearize createTestLinearize2() {
            Linearize l = null;
            try {
                createTestPDF2();

                SeekableInput in = new SeekableFileInputStream(testPDFFileName2);
                OutputStream out = new FileOutputStream(rezPDFFileName);
                l = new Linearize(in, out, fontCatalog, urlcache, errorHandler);
            } catch (final IOException e) {
                fail("Error:" + e);
            } catch (final ImageFormatException e) {
                assertTrue(false);
            }
            return l;
        }

        // Create Linearize object for 2 page PDF with image
        Linearize createTestLinearize3() {
            Linearize l = null;
            try {
                createTestPDF3();

                SeekableInput in = new SeekableFileInputStream(testPDFFileName3);
                OutputStream out = new FileOutputStream(rezPDFFileName);
                l = new Linearize(in, out, fontCatalog, urlcache, errorHandler);
            } catch (final IOException e) {
                fail("Error:" + e);
            } catch (final ImageFormatException e) {
                assertTrue(false);
            }
            return l;
        }

        // Create Linearize object for 3 page PDF with images on pages 2 and 3
        Linearize createTestLinearize4() {
            Linearize l = null;
            try {
                createTestPDF4();
                SeekableInput in = new SeekableFileInputStream(testPDFFileName4);
                OutputStream out = new FileOutputStream(rezPDFFileName);
                l = new Linearize(in, out, fontCatalog, urlcache, errorHandler);
            } catch (final IOException e) {
                fail("Error:" + e);
            } catch (final ImageFormatException e) {
                assertTrue(false);
            }
            return l;
        }

        /***********************************************************************************
         * addHashtable(Hashtable h1,Hashtable h2) works correct
         */
        public void testAddHashtableEmpty(Linearize l) {
            Hashtable h1 = new Hashtable();
            Hashtable h2 = new Hashtable();

            Hashtable h3 = l.addHashtable(h1, h2);
            if (h3.size() != 0) {
                fail("Size of rezult Hashtable " + h3.size());
            }

        }

        public void testAddHashtableDifferent(Linearize l) {
            Hashtable h1 = new Hashtable();
            h1.put("1", "");
            h1.put("2", "");
            Hashtable h2 = new Hashtable();
            h2.put("3", "");
            h2.put("4", "");

            Hashtable h3 = l.addHashtable(h1, h2);
            for (int i = 1; i < 5; i++) {
                if (!(h3.containsKey("" + i))) {
                    fail("Can not find key " + i);
                }
            }

            if (h3.size() != 4) {
                fail("Size of rezult Hashtable " + h3.size());
            }
        }

        public void testAddHashtableSame(Linearize l) {
            Hashtable h1 = new Hashtable();
            h1.put("1", "");
            h1.put("2", "");
            Hashtable h2 = new Hashtable();
            h2.put("2", "");

            Hashtable h3 = l.addHashtable(h1, h2);
            if (!(h3.containsKey("1")) || !(h3.containsKey("2")) || h3.size() != 2) {
                assertTrue(false);
            }
            h1 = new Hashtable();
            h1.put("1", "");
            h2 = new Hashtable();
            h2.put("1", "");
            h2.put("2", "");
            h3 = l.addHashtable(h1, h2);
            for (int i = 1; i < 2; i++) {
                if (!(h3.containsKey("" + i))) {
                    fail("Can not find key " + i);
                }
            }

            if (h3.size() != 2) {
                fail("Size of rezult Hashtable " + h3.size());
            }
        }

        public void testAddHashtable() {
            Linearize l = createTestLinearize();

            // These helpers take a parameter, so JUnit does not run them as tests on their own;
            // they run only from here.
            this.testAddHashtableEmpty(l);
            this.testAddHashtableDifferent(l);
            this.testAddHashtableSame(l);
        }

        /**********************************************************************************
         * getSubObjects(Integer i) works correct
         */

        public void testGetSubObjectsFromArray() {
            Linearize l = createTestLinearize();

            // containg objects 2 and 3
            PDFUniversalObject puo1 = new PDFUniversalObject(1);
            // objects without sub-objects
            PDFUniversalObject puo2;
            // Forming objects
            l.objs = new Hashtable();

            // Puttin puo1 to hashtable
            PDFArray pa = new PDFArray();
            pa.array.put(0, new PDFIndirectObject("2"));
            pa.array.put(1, new PDFString("3"));
            pa.array.put(2, new PDFIndirectObject("3"));

            puo1.objdata = pa;
            if (puo1.getIndirectObjects().isEmpty()) { 
                fail("Test PDFArray don`t contains indirect objects!");
            }

            l.objs.put(new Integer(1), puo1);

            // Puttin puo2 to hashtable
            puo2 = new PDFUniversalObject(2);
            puo2.objdata = new PDFString("1");

            l.objs.put(new Integer(puo2.obj_id), puo2);

            // Puttin puo3 to hashtable
            puo2 = new PDFUniversalObject(3);
            puo2.objdata = new PDFString("1");

            l.objs.put(new Integer(puo2.obj_id), puo2);

            // Check result
            Hashtable h = l.getSubObjects(1);
            if (h.size() != 2) {
                fail("Number of subobjects is  " + h.size());
            }
            for (int i = 2; i < 4; i++) {
                if (!h.containsKey(new Integer(i))) {
                    fail("Can not find indirect object " + i);
                }
            }
        }

        public void testGetSubObjectsFromDictionary() {
            Linearize l = createTestLinearize();

            // containg object 2,3,4
            PDFUniversalObject puo1 = new PDFUniversalObject(1);
            // object 4 points to object 5
            PDFUniversalObject puo2;
            // Forming objects
            l.objs = new Hashtable();

            // Puttin puo1 to hashtable
            PDFArray pa = new PDFArray();
            pa.array.put(0, new PDFIndirectObject("2"));
            pa.array.put(1, new PDFString("3"));
            pa.array.put(2, new PDFIndirectObject("3"));

            PDFIndirectObject pio = new PDFIndirectObject("4");
            PDFDictionary pd = new PDFDictionary();
            pd.dict.put("/1", pa);
            pd.dict.put("/2", pio);
            pd.dict.put("/3", new PDFString("3"));

            puo1.objdata = pd;
            if (puo1.getIndirectObjects().isEmpty()) {
                fail("Test PDFArray don`t contains indirect objects!");
            }

            l.objs.put(new Integer(1), puo1);

            // Puttin puo2 to hashtable
            puo2 = new PDFUniversalObject(2);
            puo2.objdata = new PDFString("1");

            l.objs.put(new Integer(2), puo2);

            // Puttin puo3 to hashtable
            puo2 = new PDFUniversalObject(3);
            puo2.objdata = new PDFString("1");

            l.objs.put(new Integer(3), puo2);

            // Puttin puo4 to hashtable
            puo2 = new PDFUniversalObject(4);
            puo2.objdata = new PDFIndirectObject("5");

            l.objs.put(new Integer(4), puo2);

            // Puttin puo5 to hashtable
            puo2 = new PDFUniversalObject(5);
            puo2.objdata = new PDFString("1");

            l.objs.put(new Integer(5), puo2);

            // Check result

            Hashtable h = null;

            try {
                h = l.getSubObjects(1);
            } catch (final Exception e) {
                e.printStackTrace();
                fail("Error " + e);
                return;
            }

            if (h.size() != 4) {
                fail("Number of subobjects is  " + h.size());
            }

            for (int i = 2; i < 6; i++) {
                if (!h.containsKey(new Integer(i))) {
                    fail("Can not find key " + i);
                }
            }
        }

        public void testGetSubObjectsFromIndirectObject() {
            Linearize l = createTestLinearize();

            // containg object 2
            PDFUniversalObject puo1 = new PDFUniversalObject(1);
            // pointing to object 2
            PDFIndirectObject pio = new PDFIndirectObject("2");
            // object without sub-objects
            PDFUniversalObject puo2;
            // Forming objects
            l.objs = new Hashtable();

            if (pio.getIndirectObjects().isEmpty()) {
                fail("Test PDFIndirectObject don`t contains indirect objects!");
            }

            puo1.objdata = pio;
            if (puo1.getIndirectObjects().isEmpty()) {
                fail("Test PDFUniversalObject don`t contains indirect objects!");
            }

            l.objs.put(new Integer(1), puo1);

            // Puttin puo2 to hashtable
            puo2 = new PDFUniversalObject(2);
            puo2.objdata = new PDFString("1");

            l.objs.put(new Integer(2), puo2);

            // Check result
            Hashtable h = l.getSubObjects(1);
            if (h.size() != 1) {
                fail("Number of subobjects is  " + h.size());
            }
            if (!h.containsKey(new Integer(2))) {
                fail("Indirect object 2 not founded.");
            }
        }

        /*****************************************************************************
         * readPages() works correct
         */

        public void testReadPages() {
            Linearize l = createTestLinearize();
            // From file

            try {
                l.readObjects();
            } catch (final Exception e) {
                e.printStackTrace(System.err);
                fail("Error in reading objects " + e);
            }
            l.readPages();

            if (l.pages.length() != 1) {
                fail("Wrong number of pages " + l.pages.length());
            }
            if (((Integer)l.pages.get(0)).intValue() != 5) {
                fail("Wrong id of page " + l.pages.get(0));
            }
        }

        /*****************************************************************************
         * separateObjects() works correct
         */

        public void testSeparateObjects() {
            Linearize l = createTestLinearize();
            // From file

            try {
                l.readObjects();
            } catch (final Exception e) {
                fail("Error in reading objects " + e);
            }

            l.readPages();

            l.separateSubobjects();

            // Firts page sub-objects
            if (l.firstPageSubObjects.size() != 5) {
                fail("Wrong number of first page subobjects " + l.firstPageSubObjects.size());
            } else {
                for (int i = 6; i < 11; i++) {
                    if (!l.firstPageSubObjects.containsKey(new Integer(i))) {
                        fail("Can not find first page subobject " + i);
                    }
                }
            }

            // Unique objects
            if (l.pageUniqueSubObjects.size() != 0) {
                fail("Wrong number of unique subobjects " + l.pageUniqueSubObjects.size());
            }

            // Shared objects
            if (l.sharedSubObjects.size() != 0) {
                fail("Wrong number of shared subobjects  " + l.sharedSubObjects.size());
            }

            // Some insignificant objects
            if (l.nonPageObjects.size() != 3) {
                fail("Wrong number of non page objects " + l.nonPageObjects.size());
            } else {
                for (int i = 2; i < 5; i++) {
                    if (!l.nonPageObjects.containsKey(new Integer(i))) {
                        fail("Can not find non page object " + i);
                    }
                }
            }
        }

        /****************************************************************************
         * renumber works correct
         */

        public void testRenumberObjects() {
            Linearize l = createTestLinearize();
            // From file

            try {
                l.readObjects();
            } catch (final Exception e) {
                fail("Error in reading objects " + e);
            }
            l.readPages();
            l.separateSubobjects();
            l.renumberObjects();
        }

        public Linearize createAndRenumber() {
            Linearize l = createTestLinearize();

            try {
                l.readObjects();
            } catch (final Exception e) {
                fail("Error in reading objects " + e);
            }
            l.readPages();
            l.separateSubobjects();
            l.renumberObjects();
            return l;
        }

        public Linearize createAndRenumber2() {
            Linearize l = createTestLinearize2();

            try {
                l.readObjects();
            } catch (final Exception e) {
                fail("Error in reading objects " + e);
            }
            l.readPages();
            l.separateSubobjects();
            l.renumberObjects();
            return l;
        }

        public Linearize createAndRenumber3() {
            Linearize l = createTestLinearize3();
            try {
                l.readObjects();
            } catch (final Exception e) {
                fail("Error in reading objects " + e);
            }
            l.readPages();
            l.separateSubobjects();
            l.renumberObjects();
            return l;
        }

        public Linearize createAndRenumber4() {
            Linearize l = createTestLinearize4();
            try {
                l.readObjects();
            } catch (final Exception e) {
                fail("Error in reading objects " + e);
            }
            l.readPages();
            l.separateSubobjects();
            l.renumberObjects();
            return l;
        }

        /**********************************************************************
         * createLinearizedDictionary works correct
         */
        public void testcreateLinearizedDictionary() {
            Linearize l = createAndRenumber();
            Linearized ld = l.createLinearizedDictionary(new IndirectObject(1));

            if (ld.firstPageID != 6) {
                fail("Wrong firstPageID " + ld.firstPageID);
            }
            if (ld.numberOfPages != 1) {
                fail("Wrong numberOfPages " + ld.numberOfPages);
            }
        }

        /***********************************************************************
         * createFirstHintStream works correct
         */
        public void testcreateHintStreamDictionary() {
            Linearize l = createAndRenumber();
            PDFDocument dest = null;
            HintStream hs;
            Linearized ld;

            try {
                dest = l.createDestination();
            } catch (final Exception e) {
                fail("Error in createDestination " + e);
            }

            try {
                l.calcSizeOfObjects();
            } catch (final Exception e) {
                fail("Error in calcSizeOfObjects " + e);
            }

            hs = l.createFirstHintStream(new IndirectObject(l.counter++), dest);
            ld = l.createLinearizedDictionary(new IndirectObject(l.counter++));

            // null is accepted for the encrypt bytes because encryption is off.
            PDFTrailer tr1 = l.createFirstTrailer(ld, null);

            l.appendLinearizedData(ld, tr1.xref.xrefSize, hs);

            // DoTest
            if (hs.pageOffset.leastNumber != 6) {
                fail("Wrong least number of Page Hint Table " + hs.pageOffset.leastNumber);
            }
        }

        /***************************************************************************
         * Work correct with image
         */

        public void testFirstPageWithImagePDF() {
            Linearize l = this.createAndRenumber3();
            // Firts page sub-objects
            if (l.firstPageSubObjects.size() != 9) {
                fail("Wrong number of first page subobjects " + l.firstPageSubObjects.size());
            }

            // Unique objects
            if (l.pageUniqueSubObjects.size() != 1) {
                fail("Wrong number of unique subobjects " + l.pageUniqueSubObjects.size());
            }
            Hashtable h = (Hashtable)l.pageUniqueSubObjects.get(new Integer(1));
            Enumeration en;
            if (h.size() != 5) {
                fail("Wrong number of unique subobjects for page 1 - " + h.size());
            }
            en = h.keys();
            while (en.hasMoreElements()) {
                Integer k = (Integer)en.nextElement();
                if ((k.intValue() < 11) || (k.intValue() > 20)) {
                    fail("Cannot find unique subobject for page 1 - " + k);
                } else {
                    // Later pages are numbered from 1 upward, so page index 1 and its five unique
                    // objects take ids no higher than 6.
                    if (l.source.newID(k).intValue() > 6) {
                        fail("Wrong new number of unique subobject for page 1 - " + k + " -> " + l.source.newID(k));
                    }
                }
            }

            // Shared objects
            if (l.sharedSubObjects.size() != 0) {
                fail("Wrong number of shared subobjects  " + l.sharedSubObjects.size());
            }

            // Some insignificant objects
            if (l.nonPageObjects.size() != 3) {
                fail("Wrong number of non page objects " + l.nonPageObjects.size());
            } else {
                for (int i = 2; i < 5; i++) {
                    if (!l.nonPageObjects.containsKey(new Integer(i))) {
                        fail("Can not find non page object " + i);
                    }
                }
            }
        }

        /******************************************************************************
         * Work correct with shared objects ( Page 1, Page 2, and shared obj)
         */
        public void testPDFWithSharedObjects() {
            Linearize l = this.createAndRenumber4();
            // Firts page sub-objects
            if (l.firstPageSubObjects.size() != 5) {
                fail("Wrong number of first page subobjects " + l.firstPageSubObjects.size());
            } else {
                for (int i = 6; i < 9; i++) {
                    if (!l.firstPageSubObjects.containsKey(new Integer(i))) {
                        fail("Can not find first page subobject " + i);
                    }
                }
            }

            // Unique objects
            if (l.pageUniqueSubObjects.size() != 2) {
                fail("Wrong number of unique subobjects " + l.pageUniqueSubObjects.size());
            }
            Hashtable h = (Hashtable)l.pageUniqueSubObjects.get(new Integer(1));
            Enumeration en;
            if (h.size() != 5) {
                fail("Wrong number of unique subobjects for page 1 - " + h.size());
            }
            en = h.keys();
            while (en.hasMoreElements()) {
                Integer k = (Integer)en.nextElement();
                if ((k.intValue() < 10) || (k.intValue() > 24)) {
                    fail("Cannot find unique subobject for page 1 - " + k);
                } else {
                    if (l.source.newID(k).intValue() > 6) {
                        fail("Wrong new number of unique subobject for page 1 - " + k + " -> " + l.source.newID(k));
                    }
                }
            }

            h = (Hashtable)l.pageUniqueSubObjects.get(new Integer(2));
            if (h.size() != 5) {
                fail("Wrong number of unique subobjects for page 2 - " + l.pageUniqueSubObjects.size());
            }
            en = h.keys();
            while (en.hasMoreElements()) {
                Integer k = (Integer)en.nextElement();
                if ((k.intValue() < 15) || (k.intValue() > 26)) {
                    fail("Cannot find unique subobject for page 2 - " + k);
                } else {
                    // Page index 1 takes 1 to 6 and page index 2 takes 7, so its five unique
                    // objects get 8 to 12.
                    if (!((l.source.newID(k).intValue() >= 8) && (l.source.newID(k).intValue() <= 12))) {
                        fail("Wrong new number of unique subobject for page 2 - " + k + " -> " + l.source.newID(k));
                    }
                }
            }

            // Shared objects
            if (l.sharedSubObjects.size() != 4) {
                fail("Wrong number of shared subobjects  " + l.sharedSubObjects.size());
            }

            // Some insignificant objects
            if (l.nonPageObjects.size() != 3) {
                fail("Wrong number of non page objects " + l.nonPageObjects.size());
            } else {
                for (int i = 2; i < 5; i++) {
                    if (!l.nonPageObjects.containsKey(new Integer(i))) {
                        fail("Can not find non page object " + i);
                    }
                }
            }

        }

        /**************************************************************************************
         * Work correct with usual 2 page pdf
         */

        public void test2PagePDF() {
            Linearize l = this.createAndRenumber2();
            // Firts page sub-objects
            if (l.firstPageSubObjects.size() != 5) {
                fail("Wrong number of first page subobjects " + l.firstPageSubObjects.size());
            }

            // Unique objects
            if (l.pageUniqueSubObjects.size() != 1) {
                fail("Wrong number of unique subobjects " + l.pageUniqueSubObjects.size());
            }
            Hashtable h = (Hashtable)l.pageUniqueSubObjects.get(new Integer(1));
            Enumeration en;
            if (h.size() != 5) {
                fail("Wrong number of unique subobjects for page 1 - " + h.size());
            }
            en = h.keys();
            while (en.hasMoreElements()) {
                Integer k = (Integer)en.nextElement();
                if ((k.intValue() < 10) || (k.intValue() > 16)) {
                    fail("Cannot find subobject for page 1 - " + k);
                } else {
                    // Page index 1 takes number 1, and its five unique objects take 2 to 6.
                    if (!((l.source.newID(k).intValue() >= 2) && (l.source.newID(k).intValue() <= 6))) {
                        fail("Wrong new number of unique subobject for page 1 - " + k + " -> " + l.source.newID(k));
                    }
                }
            }

            // Shared objects
            if (l.sharedSubObjects.size() != 0) {
                fail("Wrong number of shared subobjects  " + l.sharedSubObjects.size());
            }

            // Some insignificant objects
            if (l.nonPageObjects.size() != 3) {
                fail("Wrong number of non page objects " + l.nonPageObjects.size());
            } else {
                for (int i = 2; i < 5; i++) {
                    if (!l.nonPageObjects.containsKey(new Integer(i))) {
                        fail("Can not find non page object " + i);
                    }
                }
            }
        }



        private void resourceToFile(String r, String f) throws IOException {
            // The resource must be on the system class path.
            InputStream is = ClassLoader.getSystemResourceAsStream(r);
            try {
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    byte b[] = new byte[1024];
                    int read;
                    while ((read = is.read(b, 0, 1024)) >= 0) {
                        fos.write(b, 0, read);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                is.close();
            }
        }
    }


    /**
     * Null stream used to count size of objects.
     */
    private static final class NullOutputStream extends OutputStream {

        /**
         * Do nothing.
         */
        public void write(int b) {
        }

        /**
         * Do nothing.
         */
        public void write(byte[] b) {
        }

        /**
         * Do nothing.
         */
        public void write(byte[] b, int off, int len) {
        }

    }
}
