package com.ixrivia.pdflib;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Page offset hint table. The header holds least values and the bit widths needed to store each
 * page's difference from them.
 */
public class PageOffsetHintRecord extends AbstractHintRecord {

    public int leastNumber;

    public long firstObjectLocation;

    public int bits4number;

    public int leastLength;

    public int bits4length;

    public int contentStreamOffset;

    public int bits4content;

    public int contentStreamLength;

    public int bits4contentLength;

    public int bits4sharedNumber;

    public int bits4sharedIdentifer;

    public int bits4numerator;

    public int denomenator;

    Array records;

    /**
     * For each page, the object count is 1 for the page object plus its sub-objects. Page 0 uses
     * firstPageSubObjects; other pages use the unicalSubObjects entry keyed by page index, or none
     * if absent. Length adds the lengths of those sub-objects and of the page object. For example,
     * a 500-byte page with sub-objects of 1200 and 300 gives count 3 and length 2000. lengths
     * needs an entry for each of them, otherwise unboxing throws NullPointerException.
     */
    PageOffsetHintRecord(Array pages, Hashtable firstPageSubObjects, Hashtable
                         lengths, Hashtable unicalSubObjects) {
        int j;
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
                    Hashtable h = (Hashtable)unicalSubObjects.get(new Integer(j));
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

                pagesSize.put(j, new Long(length));
            }
        }
        // Widths are sized on the spread above the least value because each page stores only its
        // difference. With no pages, the sentinels remain and their difference wraps to 1.
        bits4number = bits4number(greatestNumber - leastNumber);
        bits4length = bits4number(greatestLength - leastLength);

        contentStreamOffset = 0;
        bits4content = 1;
        contentStreamLength = 0;
        // The content stream length uses the same width as the page length.
        bits4contentLength = bits4length;
        bits4sharedNumber = 0;
        bits4sharedIdentifer = 0;
        bits4numerator = 0;
        // Shared-object and numerator widths are fixed at zero and the denominator at 255.
        denomenator = 255;

        records = null;
        // Records are built only for more than one page. With a single page, records stays null
        // and getBytes writes only the header. This pass counts objects again the same way and
        // takes each length from pagesSize.
        if (pages.length() > 1) {
            records = new Array();
            for (j = 0; j < pages.length(); j++) {
                {
                    int numobjs = 1;
                    java.util.Enumeration k;
                    k = null;
                    if (j == 0) {
                        k = firstPageSubObjects.keys();
                    } else {
                        Hashtable h = (Hashtable)unicalSubObjects.get(new Integer(j));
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
                    addrecord(numobjs, ((Long)pagesSize.get(j)).longValue(), 0,
                              0, 0, 0, 0);
                }
            }
        }
    }

    class PageOffsetHintString {

        int objects;

        long length;

        int shared;

        int sharedid;

        int numerator;

        int contentstreamoffset;

        int contentstreamlength;

        PageOffsetHintString(int objects, long length, int shared, int sharedid, int numerator, int
                             contentstreamoffset, int contentstreamlength) {
        }
    }

    void addrecord(int objects, long length, int shared, int sharedid, int numerator, int
                   contentstreamoffset, int contentstreamlength) {
        records.put(records.length(), new PageOffsetHintString(objects, length,
            shared, sharedid, numerator, contentstreamoffset, contentstreamlength));

    }

    /**
     * Writes the header fields in a fixed order as four-byte and two-byte values.
     * firstObjectLocation is never set in this class and stays 0 unless a caller assigns it.
     */
    byte[] getBytes() throws IOException {
        int i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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
        out.write(int2TwoBytes(bits4sharedIdentifer));

        out.write(int2TwoBytes(bits4numerator));

        out.write(int2TwoBytes(denomenator));

        if (records != null) {
            for (i = 0; i < records.length(); i++) {
                PageOffsetHintString hs = (PageOffsetHintString)records.get(i);


            }
        }

        return out.toByteArray();
    }
}
