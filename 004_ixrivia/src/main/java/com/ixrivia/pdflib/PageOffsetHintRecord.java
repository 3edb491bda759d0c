/*
 * Builds the page offset hint table of a linearized PDF. The constructor sums each page's object
 * count and length over the page and its own sub-objects, keeps the least values and bit widths
 * that fit the spread, and appends one record per page. addSharedObject then tags page records
 * with shared object indexes. getBytes writes the header and then each per-page item in bit-packed
 * groups. records is null when there are no pages, and getBytes then writes only the header.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class PageOffsetHintRecord extends AbstractHintRecord {

    /**
     * Smallest object count of any page; each page's count is written as its excess over this.
     */
    public int leastNumber;

    /**
     * The constructor does not set this, so it is 0 until assigned.
     */
    public long firstObjectLocation;

    /**
     * Bit width for the object count excess, taken from the spread between the greatest and least
     * counts.
     */
    public int bits4number;

    /**
     * Smallest page length, the base for each page's length excess.
     */
    public int leastLength;

    public int bits4length;

    public int contentStreamOffset;

    public int bits4content;

    public int contentStreamLength;

    public int bits4contentLength;

    public int bits4sharedNumber;

    public int bits4sharedIdentifier;

    public int bits4numerator;

    public int denominator;

    Array records;

    /**
     * For each page, the object count is 1 for the page object plus its sub-objects. Page 0 uses
     * firstPageSubObjects; other pages use the pageUniqueSubObjects entry keyed by page index, or none
     * if absent. Length adds the lengths of those sub-objects and of the page object. For example,
     * a 500-byte page with sub-objects of 1200 and 300 gives count 3 and length 2000. lengths
     * needs an entry for each of them, otherwise unboxing throws NullPointerException.
     */
    PageOffsetHintRecord(Array pages, Hashtable firstPageSubObjects, Hashtable
                         lengths, Hashtable pageUniqueSubObjects) {
        int j;
        // Each extreme starts at the opposite limit so the first page sets both least and
        // greatest.
        int maxid = Integer.MIN_VALUE;
        int minid = Integer.MAX_VALUE;
        Array pagesSize = new Array();
        leastNumber = Integer.MAX_VALUE;
        int greatestNumber = Integer.MIN_VALUE;

        leastLength = Integer.MAX_VALUE;
        int greatestLength = Integer.MIN_VALUE;

        for (j = 0; j < pages.length(); j++) {
            {
                int numobjs = 1;
                int length = 0;
                java.util.Enumeration k;
                k = null;
                if (j == 0) {
                    k = firstPageSubObjects.keys();
                } else {
                    Hashtable h = (Hashtable)pageUniqueSubObjects.get(new Integer(j));
                    if (h != null) {
                        k = h.keys();
                    }
                }

                if (k != null) {
                    while (k.hasMoreElements()) {
                        Integer i = (Integer)k.nextElement();
                        if (maxid < i.intValue()) {
                            maxid = i;
                        }

                        if (minid > i.intValue()) {
                            minid = i;
                        }

                        length += ((Long)lengths.get(i)).intValue();
                        numobjs++;
                    }
                }
                length += ((Long)lengths.get(pages.get(j))).intValue();
                if (leastNumber > numobjs) {
                    leastNumber = numobjs;
                }

                if (greatestNumber < numobjs) {
                    greatestNumber = numobjs;
                }

                if (leastLength > length) {
                    leastLength = length;
                }

                if (greatestLength < length) {
                    greatestLength = length;
                }

                // pagesSize keeps each page's summed length for the second pass, keyed by page
                // index.
                pagesSize.put(j, new Long(length));
            }
        }
        // Counts from 2 to 6 give bits4number(4) bits per page; lengths from 1200 to 5000 give
        // bits4number(3800).
        bits4number = bits4number(greatestNumber - leastNumber);
        bits4length = bits4number(greatestLength - leastLength);

        // Content stream offsets and lengths are all 0 for every page; bits4content 1 still writes
        // one zero bit per page, and the length width copies bits4length. The shared widths start
        // at 0 and only grow in addSharedObject.
        contentStreamOffset = 0;
        bits4content = 1;
        contentStreamLength = 0;
        bits4contentLength = bits4length;
        bits4sharedNumber = 0;
        bits4sharedIdentifier = 0;
        bits4numerator = 0;
        denominator = 255;

        records = null;
        // One record for each page. This pass counts objects again the same way and takes each
        // length from pagesSize.
        if (pages.length() > 0) {
            records = new Array();
            for (j = 0; j < pages.length(); j++) {
                {
                    int numobjs = 1;
                    java.util.Enumeration k;
                    k = null;
                    if (j == 0) {
                        k = firstPageSubObjects.keys();
                    } else {
                        Hashtable h = (Hashtable)pageUniqueSubObjects.get(new Integer(j));
                        if (h != null) {
                            k = h.keys();
                        }
                    }

                    if (k != null) {
                        while (k.hasMoreElements()) {
                            Integer i = (Integer)k.nextElement();
                            if (maxid < i.intValue()) {
                                maxid = i;
                            }

                            if (minid > i.intValue()) {
                                minid = i;
                            }

                            numobjs++;
                        }
                    }
                    // Records start with no shared objects and zero content values, and because
                    // one is appended per page in order, the record index equals the page index.
                    addrecord(numobjs, ((Long)pagesSize.get(j)).longValue(), 0,
                              0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Raw per-page values; getBytes subtracts the header base values from counts, lengths and
     * content values, and writes shared counts and ids as they are.
     */
    class PageOffsetHintString {

        int objects;

        long length;

        int shared;

        int sharedid;

        int numerator;

        int contentstreamoffset;

        int contentstreamlength;

        /**
         * Indexes into the shared object hint table of the shared objects the page uses.
         */
        List sharedids = new List();

        PageOffsetHintString(int objects, long length, int shared, int sharedid, int numerator, int
                             contentstreamoffset, int contentstreamlength) {
            this.objects = objects;
            this.length = length;
            this.shared = shared;
            this.sharedid = sharedid;
            this.numerator = numerator;
            this.contentstreamoffset = contentstreamoffset;
            this.contentstreamlength = contentstreamlength;
        }
    }

    /**
     * Records that page j uses the shared object with the given index in the shared object hint
     * table, widening the fields that hold the count and the index.
     */
    void addSharedObject(int j, int index) {
        // j must be a page index that has a record; with no pages, records is null.
        PageOffsetHintString hs = (PageOffsetHintString)records.get(j);
        hs.shared++;
        hs.sharedids.append(new Integer(index));
        // Widths only grow: a page reaching 5 shared objects makes bits4sharedNumber at least
        // bits4number(5), and index 12 makes bits4sharedIdentifier at least bits4number(12).
        bits4sharedNumber = Math.max(bits4sharedNumber, bits4number(hs.shared));
        bits4sharedIdentifier = Math.max(bits4sharedIdentifier, bits4number(index));
    }

    void addrecord(int objects, long length, int shared, int sharedid, int numerator, int
                   contentstreamoffset, int contentstreamlength) {
        // Appending at records.length() keeps records in call order.
        records.put(records.length(), new PageOffsetHintString(objects, length,
            shared, sharedid, numerator, contentstreamoffset, contentstreamlength));

    }

    byte[] getBytes() throws IOException {
        int i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header items go out in the fixed order of the page offset hint table header, with values
        // and bit widths interleaved.
        out.write(int2FourBytes(leastNumber));
        out.write(long2FourBytes(firstObjectLocation));
        out.write(int2TwoBytes(bits4number));

        out.write(int2FourBytes(leastLength));
        out.write(int2TwoBytes(bits4length));

        out.write(int2FourBytes(contentStreamOffset));
        out.write(int2TwoBytes(bits4content));

        out.write(int2FourBytes(contentStreamLength));
        out.write(int2TwoBytes(bits4contentLength));

        out.write(int2TwoBytes(bits4sharedNumber));
        out.write(int2TwoBytes(bits4sharedIdentifier));

        out.write(int2TwoBytes(bits4numerator));

        out.write(int2TwoBytes(denominator));

        // Then each item for every page in turn, each item starting on a byte boundary. The
        // numerators take no bits.
        if (records != null) {
            // Points the inherited bit output at this buffer before any writeBits call.
            bitsS = out;
            // Counts of 3, 5 and 4 with leastNumber 3 write 0, 2 and 1.
            for (i = 0; i < records.length(); i++)
                writeBits(((PageOffsetHintString)records.get(i)).objects - leastNumber, bits4number);
            flush();
            // The cast applies to the length before the subtraction, so page lengths must fit in
            // an int.
            for (i = 0; i < records.length(); i++)
                writeBits((int)((PageOffsetHintString)records.get(i)).length - leastLength, bits4length);
            flush();
            for (i = 0; i < records.length(); i++)
                writeBits(((PageOffsetHintString)records.get(i)).shared, bits4sharedNumber);
            flush();
            // All shared ids of page 0 come first, then those of page 1 and so on, each in the
            // order addSharedObject appended them.
            for (i = 0; i < records.length(); i++)
                for (Enumeration e = ((PageOffsetHintString)records.get(i)).sharedids.elements(); e.hasMoreElements(); )
                    writeBits(((Integer)e.nextElement()).intValue(), bits4sharedIdentifier);
            flush();
            // With the zero values set by the constructor, these loops write only zeros.
            for (i = 0; i < records.length(); i++)
                writeBits(((PageOffsetHintString)records.get(i)).contentstreamoffset - contentStreamOffset, bits4content);
            flush();
            for (i = 0; i < records.length(); i++)
                writeBits(((PageOffsetHintString)records.get(i)).contentstreamlength - contentStreamLength, bits4contentLength);
            flush();
        }

        return out.toByteArray();
    }
}
