/*
 * Parses an AFP code page resource from a stream of structured fields and stores its parts in
 * fields for the getters. load(String) opens a file and passes the stream to load(InputStream),
 * which asks readStructuredField for the BCP, CPD, CPC and CPI fields in that fixed order and cuts
 * each field's bytes into values at fixed offsets. The CPC byte at offset 9 sets the group size
 * used to split CPI into GraphicCharacterData entries keyed by code point. getCharactersByGcgid
 * searches those entries, so it only works after a load.
 */
package com.ixrivia.fonts.afp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A class representing an AFP code page resource. Contains a list
 * of Graphic Character Definitions.
 */
public class CodePage extends FontResourceObject {

    /**
     * Three-byte identifiers passed to readStructuredField to select each structured field; load
     * reads BCP, CPD, CPC and CPI in this order.
     */
    static public final byte BCP[]={(byte)0xD3,(byte)0xA8,(byte)0x87};//Begin Code Page
    static public final byte CPD[]={(byte)0xD3,(byte)0xA6,(byte)0x87};//Code Page Descriptor
    static public final byte CPC[]={(byte)0xD3,(byte)0xA7,(byte)0x87};//Code Page Control
    static public final byte CPI[]={(byte)0xD3,(byte)0x8C,(byte)0x87};//Code Page Index

    private String name;
    private String description;
    private byte[] gcGIDLength;
    private byte[] cgcLength;
    private byte[] gcsGID;
    private byte[] cpGID;
    private byte[] encodingScheme;

    /***
       * control group
       */

    private String defaultGCGID;
    private byte defaultCharacterFlags;
    /**
     * Size in bytes of each CPI entry, held as a signed byte, so values above 127 read as
     * negative.
     */
    private byte cpiRepeatingGroupLength;
    private byte spaceCharSectionNumber;
    private byte spaceCharCodePoint;
    private byte codePageFlags;

    /***
       * mapping group
       */

    private HashMap codePageIndex;

    /***
       * accessory methods
       */

    public String getName() {return name;}
    public String getDescription(){ return description;}
    public byte[] getGcGIDLength(){ return gcGIDLength;}
    public byte[] getCgcLength() {return cgcLength;}
    public byte[] getGcsGID() {return gcsGID;}
    public byte[] getCpGID() {return cpGID;}
    public byte[] getEncodingScheme(){ return encodingScheme;}
    public String getDefaultGCGID() {return defaultGCGID;}
    public byte getDefaultCharacterFlags() {return defaultCharacterFlags;}
    public byte getCpiRepeatingGroupLength() {return cpiRepeatingGroupLength;}
    public byte getSpaceCharSectionNumber() {return spaceCharSectionNumber;}
    public byte getSpaceCharCodePoint() {return spaceCharCodePoint;}
    public byte getCodePageFlags() {return codePageFlags;}
    /**
     * Maps an Integer code point to its GraphicCharacterData; null until load has run.
     */
    public HashMap getCodePageIndex() {return codePageIndex;}

    public void load(String resourceFileName) throws IOException {
        InputStream resourceIS = new FileInputStream(resourceFileName);
        try {
            load(resourceIS);
        }
        finally {
            // Closes the file even when parsing throws.
            resourceIS.close();
        }
    }

    public void load(InputStream resourceIS) throws IOException {
        byte[] structuredFieldData;
        byte[] nameBytes;
        byte[] descriptionBytes;
        byte[] defaultGCGIDBytes;
        byte[] cpiData;

        /***
           * BCP
           */

        structuredFieldData = readStructuredField(resourceIS, BCP);
        // Only the first eight bytes form the name; a shorter field leaves the rest zero and bytes
        // past eight are ignored.
        nameBytes = new byte[8];
        for (int i = 0; i < structuredFieldData.length; i++) {
            if (i < 8) {
                nameBytes[i] = structuredFieldData[i];
            }
        }
        name = new String(nameBytes,getEncoding()).trim();
        nameBytes = null;

        /***
           * CPD
           */

        structuredFieldData = readStructuredField(resourceIS, CPD);
        descriptionBytes = new byte[32];
        gcGIDLength = new byte[2];
        cgcLength = new byte[4];
        gcsGID = new byte[2];
        cpGID = new byte[2];
        encodingScheme = new byte[2];
        // Offsets 0-31 hold the description, 32-33 the GCGID length, 34-37 the CGC length, 38-39
        // the GCS GID, 40-41 the CP GID and 42-43 the encoding scheme; bytes past 43 are dropped
        // and missing ones stay zero.
        for (int i = 0; i < structuredFieldData.length; i++) {
            if (i <= 31) {
                descriptionBytes[i] = structuredFieldData[i];
            }
            else if (i <= 33) {
                gcGIDLength[i - 32] = structuredFieldData[i];
            }
            else if (i <= 37) {
                cgcLength[i - 34] = structuredFieldData[i];
            }
            else if (i <= 39) {
                gcsGID[i - 38] = structuredFieldData[i];
            }
            else if (i <= 41) {
                cpGID[i - 40] = structuredFieldData[i];
            }
            else if (i <= 43) {
                encodingScheme[i - 42] = structuredFieldData[i];
            }
        }
        // The description is always decoded with EBCDIC, while the name uses getEncoding().
        description = new String(descriptionBytes, EBCDIC).trim();
        descriptionBytes = null;

        /***
           * CPC
           */

        structuredFieldData = readStructuredField(resourceIS, CPC);
        defaultGCGIDBytes = new byte[8];
        // Offsets 0-7 hold the default GCGID; single bytes 8 to 12 are the character flags, CPI
        // group length, space section, space code point and page flags.
        for (int i = 0; i < structuredFieldData.length; i++) {
            if (i <= 7) {
                defaultGCGIDBytes[i] = structuredFieldData[i];
            }
            else if (i == 8) {
                defaultCharacterFlags = structuredFieldData[i];
            }
            else if (i == 9) {
                cpiRepeatingGroupLength = structuredFieldData[i];
            }
            else if (i == 10) {
                spaceCharSectionNumber = structuredFieldData[i];
            }
            else if (i == 11) {
                spaceCharCodePoint = structuredFieldData[i];
            }
            else if (i == 12) {
                codePageFlags = structuredFieldData[i];
            }
        }
        defaultGCGID = new String(defaultGCGIDBytes, EBCDIC).trim();
        defaultGCGIDBytes = null;

        /***
           * CPI
           */

        structuredFieldData = readStructuredField(resourceIS, CPI);
        codePageIndex = new HashMap();
        // cpiRepeatingGroupLength must already be set by the CPC step above; a negative value
        // makes this allocation throw.
        cpiData = new byte[cpiRepeatingGroupLength];
        int processed = 0;
        for (int i = 0; i < structuredFieldData.length; i++) {
            // index is the position inside the current group: with a group length of 10 and two
            // groups done, byte 23 goes to slot 3, and the group is parsed when byte 29 fills slot
            // 9. Bytes of a trailing incomplete group are never parsed.
            int index = i - cpiRepeatingGroupLength * processed;
            cpiData[index] = structuredFieldData[i];
            if (index == cpiRepeatingGroupLength - 1) {
                GraphicCharacterData graphicCharacter = new GraphicCharacterData();
                graphicCharacter.parse(cpiData,getEncoding());
                Integer codePoint = new Integer(bytesToInt(graphicCharacter.getCodePoint()));
                // A later entry with the same code point replaces the earlier one.
                codePageIndex.put(codePoint, graphicCharacter);
                cpiData = new byte[cpiRepeatingGroupLength];
                processed++;
            }
        }
        cpiData = null;
        structuredFieldData = null;
    }

    /***
      * Returns all characters for given GCGID.
      */
    public char[] getCharactersByGcgid(String gcgid){
        // Copies into an array one slot longer on each match, so the result follows HashMap
        // iteration order rather than code point order; an empty array means nothing matched.
        char[] result = new char[0];
        // Throws NullPointerException if load has not run, since codePageIndex is still null.
        Iterator cpiIterator = codePageIndex.values().iterator();
        while(cpiIterator.hasNext()) {
            GraphicCharacterData gcData = (GraphicCharacterData)cpiIterator.next();
            if (gcData != null && gcData.getGlobalID().equals(gcgid)) {
                char[] tmp = new char[result.length + 1];
                for(int i = 0; i < result.length; i ++){
                    tmp[i] = result[i];
                }
                tmp[tmp.length - 1] = gcData.getCharacter();
                result = tmp;
            }
        }
        return result;
    }
}
