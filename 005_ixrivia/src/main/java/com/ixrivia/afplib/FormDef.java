package com.ixrivia.afplib;

import com.ixrivia.util.Array;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.Sort;

import java.io.IOException;

/**
 * FormDef represents the otherwise opaque form definition resource object.
 * You can just set a number of parameters and then let the FormDef object
 * write itself as a form definition resource with {@link #writeToResource}.
 */
public class FormDef {

    private Point2D mediumSize;
    private Array pageDefs; //access to the pageDefs objects with absolute pos. of logical pages
    private Array copyGroups; //ordered array of copy groups in a logical order
    private boolean isCorrect; //says is data set to FormDef correct or wrong

    public FormDef() {
        mediumSize = new Point2D(0, 0);
        pageDefs = new Array();
        copyGroups = new Array();
        // isCorrect stays false, so writeToResource returns without writing anything until another
        // constructor is used.
        isCorrect = false;
    }

    /**
     * Constructs the form definition from the physical media size.
     * @param xDim horizontal size of the physical media in AFP resolution values
     * @param yDim vertical size of the physical media in AFP resolution values
     */
    public FormDef(int xDim, int yDim) {
        mediumSize = new Point2D(0, 0);
        pageDefs = new Array();
        copyGroups = new Array();
        //init to the given values
        mediumSize = new Point2D(xDim, yDim);
        // Marks the object as writable; writeToResource skips objects where this is false.
        isCorrect = true;
    }

    /**
     * Constructs the form definition to contain one PageDef
     */
    public FormDef(int xDim, int yDim, short pageType, short orientation, int xOriginOnMedium, int yOriginOnMedium) {
        this.mediumSize = new Point2D(xDim, yDim);
        this.pageDefs = new Array();
        // The single PageDef sits at index 0 and becomes the only PGP entry.
        pageDefs.put(0, new PageDef(pageType, orientation, xOriginOnMedium, yOriginOnMedium));
        this.copyGroups = new Array();
        this.isCorrect = true;
    }

    /**
     * This method returns the number of PageDef objects.
     * @return length of pageDefs array
     */
    public int nPageDefs() {
        return pageDefs == null ? 0 : pageDefs.length();
    }

    /**
     * This method clears pageDefs array.
     */
    public void clearPageDefs() {
        pageDefs = new Array();
    }

    /**
     * This method adds new PageDef object.
     * @param pdPos new PageDef position
     * @param pageDef new PageDef object
     */
    public void addPageDef(int pdPos, PageDef pageDef) {
        // pdPos is only tested for an empty slot. The PageDef is appended at the end, not stored
        // at pdPos, and if that slot already holds an entry the call does nothing.
        if (pageDefs.get(pdPos) == null) {
            pageDefs.put(pageDefs.length(), pageDef);
        }
    }

    /**
     * This method returns the number of CopyCountGroup objects.
     * @return length of copyGroups array
     */
    public int nCopyGroups() {
        return copyGroups == null ? 0 : copyGroups.length();
    }

    /**
     * This method clears copyGroups array.
     */
    public void clearCopyGroups() {
        copyGroups = new Array();
    }

    /**
     * This method adds new CopyCountGroup object.
     * @param cgPos new CopyCountGroup position
     * @param copyGroup new CopyCountGroup object
     */
    public void addCopyGroup(int cgPos, CopyCountGroup copyGroup) {
        // Same rule as addPageDef: cgPos is only a test, the group goes to the end, and an
        // occupied cgPos makes the call do nothing.
        if (copyGroups.get(cgPos) == null) {
            copyGroups.put(copyGroups.length(), copyGroup);
        }
    }


    /** The method for AFP user to put the form definition to the output AFP library.*/
    public void writeToResource(AFP afp, ErrorHandler errorHandler) throws AFPInternalException {
        // Only the no-argument constructor leaves isCorrect false, so such an object writes
        // nothing and reports no error.
        if (!isCorrect) {
            return;
        }
        // With no AFP target, nothing is written and no error is reported.
        if (afp == null) {
            return;
        }

        try {

            // The BFM/EFM pair and the BMM/EMM pair enclose everything else, and each end field
            // repeats its begin name verbatim. The fields run BFM, BMM, PGP, MDD, MCC, MMC, EMM,
            // EFM.
            afp.writeModcaSFNamed("BFM", "F0000001");
            afp.flush();

            afp.writeModcaSFNamed("BMM", "MM000001");
            afp.flush();

            // The length argument grows by 10 per PageDef. With two PageDefs it is 9 + 20 = 29.
            afp.writeModcaSF("PGP", 9 + 10 * pageDefs.length());
            afp.writeByte(0x01);
            //one 0x0B entry per logical page
            for (int i = 0; i < pageDefs.length(); i++) {
                PageDef curr = (PageDef) pageDefs.get(i);
                afp.writeByte(0x0B);

                afp.writeNBytes(curr.xOriginOnMedium, 3);
                afp.writeNBytes(curr.yOriginOnMedium, 3);
                afp.writeShort(curr.orientation);
                // pageType is a short, but only one byte is written, so page types must fit in a
                // byte. The largest PageType constant is 0x41.
                afp.writeByte(curr.pageType);
            }
            afp.flush();

            //presentation medium description
            int xSize = mediumSize != null ? mediumSize.getX() : 0;
            int ySize = mediumSize != null ? mediumSize.getY() : 0;

            //MDD
            afp.writeModcaSF("MDD", 20);
            afp.writeByte(0x0);
            afp.writeByte(0x0);
            //resolution
            afp.writeResolutionBytes();
            //Horizontal medium size
            afp.writeNBytes(xSize, 3); //(3 bytes)
            //Vertical medium size
            afp.writeNBytes(ySize, 3); //(3 bytes)
            afp.writeByte(0x0);
            afp.flush();

            //MCC
            int totalSides = 0;
            for (int i = 0; i < copyGroups.length(); i++) {
                totalSides += ((CopyCountGroup) copyGroups.get(i)).isDuplex ? 2 : 1;
            }

            afp.writeModcaSF("MCC", 8 + (6 * totalSides));
            // Copy numbers are 1-based and continue across all groups. For example, a 2-copy
            // simplex group followed by a 3-copy duplex group gives the ranges 1-2, then 3-5 and
            // 6-8.
            int offset = 1;
            short mm;
            for (mm = 0; mm < copyGroups.length(); mm++) {
                CopyCountGroup ccg = (CopyCountGroup) copyGroups.get(mm);

                afp.writeShort(offset);
                // The range end is inclusive, so a group with numberOfCopies 0 produces an end one
                // below its start.
                afp.writeShort(offset + ccg.numberOfCopies - 1);
                offset += ccg.numberOfCopies;
                afp.writeByte(0x00); /* enumerate offset direction forward */
                // Only the low 7 bits of the index are written, so the 129th group would be
                // numbered 0 again.
                afp.writeByte(mm & 0x7F); /* index of the copy group */

                // The back side gets the next range of the same size and repeats the group index.
                // This is why totalSides counts a duplex group twice.
                if (ccg.isDuplex) {
                    afp.writeShort(offset);
                    afp.writeShort(offset + ccg.numberOfCopies - 1);
                    offset += ccg.numberOfCopies;
                    afp.writeByte(0x00); /* enumerate offset direction forward */
                    afp.writeByte(mm & 0x7F); /* zero-based index of the copy group */
                }

            }

            afp.flush();

            //MMC
            for (int i = 0; i < copyGroups.length(); i++) {
                CopyCountGroup ccg = (CopyCountGroup) copyGroups.get(i);

                CopyCountGroup.KeywordValueTuple[] options = ccg.getOptions();
                // Each option adds one keyword byte and one value byte. A duplex group with only
                // its 0xF4 option gives 10 + 2 = 12.
                afp.writeModcaSF("MMC", 10 + (2 * options.length));
                // This number must equal the index written for the same group in MCC above. Both
                // loops walk copyGroups in the same order, which keeps them paired.
                afp.writeByte(i & 0x7F); //copy group number, local

                afp.writeByte(0xFF); //modification accumulation options

                for (int j = 0; j < options.length; j++) {
                    afp.writeByte(options[j].keyword);
                    afp.writeByte(options[j].value);
                }
            }
            afp.flush();

            //end object definition
            afp.writeModcaSFNamed("EMM", "MM000001");
            afp.flush();

            //end resource object
            afp.writeModcaSFNamed("EFM", "F0000001");
            afp.flush();

        } catch (IOException ioe) {
            // The IOException is reported, not rethrown, and fields written before the failure
            // remain in the output. errorHandler must not be null here.
            errorHandler.exception("Can't write form definition resource object", ioe);
        }
    }

    /**
     * The page definition tells AFP the position of an imageable area (IOCA image etc.)
     * of a logical page on the presentation medium. The units are expressed
     * in AFP resolution.
     */
    public static class PageDef {
        public final int xOriginOnMedium;
        public final int yOriginOnMedium;
        public final short orientation;
        public final short pageType;

        public PageDef() {
            this.xOriginOnMedium = 0;
            this.yOriginOnMedium = 0;
            this.orientation = 0;
            this.pageType = 0;
        }

        public PageDef(short pageType, short orientation, int xOriginOnMedium, int yOriginOnMedium) {
            this.pageType = pageType;
            this.xOriginOnMedium = xOriginOnMedium;
            this.yOriginOnMedium = yOriginOnMedium;
            this.orientation = orientation;
        }

        public static class PageType {
            /**
             * A back page is its front page plus one, and each Pn front page is n × 0x10.
             */
            public final static short FRONT_PAGE = 0; //X'00'  Front of a default page.
            public final static short BACK_PAGE = 1; //X'01'  Back of a default page.
            public final static short P1_FRONT_PAGE = 16; //X'10'
            public final static short P1_BACK_PAGE = 17; //X'11'
            public final static short P2_FRONT_PAGE = 32; //X'20'
            public final static short P2_BACK_PAGE = 33; //X'21'
            public final static short P3_FRONT_PAGE = 48; //X'30'
            public final static short P3_BACK_PAGE = 49; //X'31'
            public final static short P4_FRONT_PAGE = 64; //X'40'
            public final static short P4_BACK_PAGE = 65; //X'41'

            private static final Hashtable pageTypeDecoding = new Hashtable();
            static {
                final Short default_front_page = new Short(PageType.FRONT_PAGE);
                final Short default_back_page = new Short(PageType.BACK_PAGE);
                final Short p1_front_page = new Short(PageType.P1_FRONT_PAGE);
                final Short p1_back_page = new Short(PageType.P1_BACK_PAGE);
                final Short p2_front_page = new Short(PageType.P2_FRONT_PAGE);
                final Short p2_back_page = new Short(PageType.P2_BACK_PAGE);
                final Short p3_front_page = new Short(PageType.P3_FRONT_PAGE);
                final Short p3_back_page = new Short(PageType.P3_BACK_PAGE);
                final Short p4_front_page = new Short(PageType.P4_FRONT_PAGE);
                final Short p4_back_page = new Short(PageType.P4_BACK_PAGE);
                pageTypeDecoding.put("default-front-page", default_front_page);
                pageTypeDecoding.put("default-back-page", default_back_page);
                pageTypeDecoding.put("p1-front-page", p1_front_page);
                pageTypeDecoding.put("p1-back-page", p1_back_page);
                pageTypeDecoding.put("p2-front-page", p2_front_page);
                pageTypeDecoding.put("p2-back-page", p2_back_page);
                pageTypeDecoding.put("p3-front-page", p3_front_page);
                pageTypeDecoding.put("p3-back-page", p3_back_page);
                pageTypeDecoding.put("p4-front-page", p4_front_page);
                pageTypeDecoding.put("p4-back-page", p4_back_page);

                // Short aliases without the "-page" suffix map to the same Short objects as the
                // long names.
                pageTypeDecoding.put("default-front", default_front_page);
                pageTypeDecoding.put("default-back", default_back_page);
                pageTypeDecoding.put("p1-front", p1_front_page);
                pageTypeDecoding.put("p1-back", p1_back_page);
                pageTypeDecoding.put("p2-front", p2_front_page);
                pageTypeDecoding.put("p2-back", p2_back_page);
                pageTypeDecoding.put("p3-front", p3_front_page);
                pageTypeDecoding.put("p3-back", p3_back_page);
                pageTypeDecoding.put("p4-front", p4_front_page);
                pageTypeDecoding.put("p4-back", p4_back_page);
            }

            /**
             * Only the exact names registered above are accepted. Anything else throws rather than
             * falling back to a default page type.
             */
            public static short decode(String s) throws AFPException {
                Short res = (Short) pageTypeDecoding.get(s);
                if (res != null) {
                    return res.shortValue();
                } else {
                    throw new AFPException("Wrong value of AFP page type \"" + s + "\"");
                }
            }
        }

        public static class Orientation {
            /**
             * Each value is the angle times 128: 90 × 128 = 11520 = 0x2D00, and 270 × 128 = 34560
             * = 0x8700. The 270 value exceeds Short.MAX_VALUE, so the cast makes it negative while
             * its 16-bit pattern stays 0x8700.
             */
            public final static short $0_DEGRIES = (short) 0x0000;
            public final static short $90_DEGRIES = (short) 0x2D00;
            public final static short $180_DEGRIES = (short) 0x5A00;
            public final static short $270_DEGRIES = (short) 0x8700;
            private static final Hashtable orientationDecoding = new Hashtable();
            static {
                orientationDecoding.put("0", new Short($0_DEGRIES));
                orientationDecoding.put("90", new Short($90_DEGRIES));
                orientationDecoding.put("180", new Short($180_DEGRIES));
                orientationDecoding.put("270", new Short($270_DEGRIES));
            }

            /**
             * Only the exact strings "0", "90", "180" and "270" are accepted, so "360" or "-90"
             * throws.
             */
            public static short decode(String s) throws AFPException {
                Short res = (Short) orientationDecoding.get(s);
                if (res != null) {
                    return res.shortValue();
                } else {
                    throw new AFPException("Wrong value of AFP page orientation \"" + s + "\". Must be 0, 90, 180 or 270.");
                }
            }
        };
    }

    /**
     * CopyCountGroups and modification makes it possible to specify different
     * arrangements of the content on a medium when printing multiple copies
     * of a printfile
     */
    public static class CopyCountGroup {

        public final short numberOfCopies;
        public final boolean isDuplex; /* output on both sides of the medium */
        private Array options; //holds KeywordValueTuples elements

        public CopyCountGroup() {
            // Defaults to one simplex copy with no options.
            this((short) (1), false, false);
        }

        public CopyCountGroup(short numberOfCopies) {
            this(numberOfCopies, false, false);
        }

        public CopyCountGroup(short numberOfCopies, boolean isDuplex) {
            this(numberOfCopies, isDuplex, false);
        }

        /**
         * @param numberOfCopies affects the current CopyCountGroup output
         * @param isDuplex tells whether the output is made in duplex (both sides of the medium)
         * @param tumble selects the tumble variant of the duplex output
         */
        public CopyCountGroup(short numberOfCopies, boolean isDuplex, boolean tumble) {
            options = new Array();
            this.numberOfCopies = numberOfCopies;
            this.isDuplex = isDuplex;
            if (isDuplex) {
                // tumble is only used for duplex groups. A simplex group starts with no options,
                // so its MMC carries no keyword pairs.
                options.put(options.length(), new KeywordValueTuple(0xf4, tumble ? 0x03 : 0x02));
            }
        }

        /**
         * an option is added to the CopyCountGroup
         */
        public void addOptionValue(KeywordValueTuple option) {
            // There is no duplicate check, so adding a second tuple with keyword 0xF4 keeps both.
            options.put(options.length(), option);
        }

        /**
         * returns array of all options in a logical order
         */
        public KeywordValueTuple[] getOptions() {
            //sort
            Object[] keywordTuples = Sort.sort(options.datacopy(), new Sort.Cmp() {

                @Override
                public int cmp(Object op1, Object op2) {
                    // Keywords are signed bytes in Java, so 0xF4 is held as -12. Ordering by the
                    // unsigned value puts it after 0x10 rather than before.
                    KeywordValueTuple op11 = (KeywordValueTuple) op1;
                    KeywordValueTuple op12 = (KeywordValueTuple) op2;
                    // compare as unsigned bytes
                    return com.ixrivia.afplib.Util.unsignedByteToUnsignedShort(op11.keyword) -
                            com.ixrivia.afplib.Util.unsignedByteToUnsignedShort(op12.keyword);
                }
            });
            // Sort returns Object[], so the tuples are copied into a typed array for callers.
            KeywordValueTuple[] res = new KeywordValueTuple[keywordTuples.length];
            for (int i = 0; i < res.length; i++) {
                res[i] = (KeywordValueTuple) keywordTuples[i];
            }
            return res;
        }

        public static class KeywordValueTuple {
            public final byte keyword;
            public final byte value;

            public KeywordValueTuple(short keyword, short value) {
                // Only the low 8 bits survive. 0xF4 is stored as -12 and written back as the byte
                // 0xF4, and 0x1F4 would also end up as 0xF4.
                this.keyword = (byte) keyword;
                this.value = (byte) value;
            }

            /**
             * This lets callers pass int hex literals such as 0xf4 without casting.
             */
            public KeywordValueTuple(int keyword, int value) {
                this((short) keyword, (short) value);
            }
        }
    }
}
