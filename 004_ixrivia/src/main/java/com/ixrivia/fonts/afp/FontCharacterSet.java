package com.ixrivia.fonts.afp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *  A class representing an AFP font charset resource. Contains
 *  font metrics and pattern data corresponding to a Graphic Character 
 * Global Identifier (GCGID).
 */
public class FontCharacterSet extends FontResourceObject{

    /**
     * load reads these fields from one stream in the order BFN, FND, FNC, FNM, FNO, FNP, then one
     * FNI per orientation.
     */
    static public final byte BFN[]={(byte)0xD3,(byte)0xA8,(byte)0x89};//Begin Font
    static public final byte FND[]={(byte)0xD3,(byte)0xA6,(byte)0x89};//Font Descriptor
    static public final byte FNC[]={(byte)0xD3,(byte)0xA7,(byte)0x89};//Font Control
    static public final byte FNM[]={(byte)0xD3,(byte)0xA2,(byte)0x89};//Font Patterns
    static public final byte FNO[]={(byte)0xD3,(byte)0xAE,(byte)0x89};//Font Orientation
    static public final byte FNP[]={(byte)0xD3,(byte)0xAC,(byte)0x89};//Font Position
    static public final byte FNI[]={(byte)0xD3,(byte)0x8C,(byte)0x89};//Font Index

    private String name;

    /***
       * descriptor group
       */

    private String typefaceDescription;
    private byte weightClass;
    private byte widthClass;
    private byte[] maximumVerticalFontSize;
    private byte[] nominalVerticalFontSize;
    private byte[] minimumVerticalFontSize;
    private byte[] maximumHorizontalFontSize;
    private byte[] nominalHorizontalFontSize;
    private byte[] minimumHorizontalFontSize;
    private byte[] isoTypefaceClassification;
    private byte designFlags;
    private byte[] gcsGID;
    private byte[] ftGID;

    /***
       * control group - first part
       */

    private byte patternTechnologyIdentifier;
    private byte fontUseFlags;
    private byte metricsXUnitBase;
    private byte metricsYUnitBase;
    private byte[] metricsXUnitsPerUnitBase;
    private byte[] metricsYUnitsPerUnitBase;
    private byte[] maxCharacterBoxWidth;
    private byte[] maxCharacterBoxHeight;
    private byte fnoGroupLength;
    private byte fniGroupLength;
    private byte rasterPatternDataAlignment;
    private byte[] rasterPatternDataCount;
    private byte fnpGroupLength;
    private byte fnmGroupLength;
    private byte shapeXUnitBase;
    private byte shapeYUnitBase;
    private byte[] shapeXUnitsPerUnitBase;
    private byte[] shapeYUnitsPerUnitBase;
    private byte[] outlinePatternDataCount;
    private byte fnnGroupLength;
    private byte[] fnnDataCount;
    private byte[] fnnNameCount;

    /***
       * fonts patterns group
       */

    private ArrayList fontPatterns;

    /***
       * font orientation group
       */

    private HashMap fontOrientations;



    /***
       * accessory methods
       * Returns full name.
       */

    public String getName() {return name;}

    /***
      * Returns type face description.
      */
    public String getTypefaceDescription(){return typefaceDescription;}

    /***
      * Returns weight class code.
      */
    public byte getWeightClass(){ return weightClass;}

    /***
      * Returns human readable weight class.
      */
    public String getWeightClassName(){
        // Any code outside 1 to 9, including 0, yields "Medium", the same name as code 5. The name
        // therefore cannot tell an unset class from a medium one.
        switch (weightClass){
          case 1: return "Ultralight";
          case 2: return "Extralight";
          case 3: return "Light";
          case 4: return "Semilight";
          case 5: return "Medium";
          case 6: return "Semibold";
          case 7: return "Bold";
          case 8: return "Extrabold";
          case 9: return "Ultrabold";
          default: return "Medium";
        }
    }

    /***
      * Returns width class code.
      */
    public byte getWidthClass(){ return widthClass;}

    /***
      * Returns Maximum Vertical Font Size (VMAX).
      */
    public byte[] getMaximumVerticalFontSize() {return maximumVerticalFontSize;}

    /***
      * Returns Nominal Vertical Font Size (Vnominal).
      */
    public byte[] getNominalVerticalFontSize() { return nominalVerticalFontSize;}

    /***
      * Returns Minimum Vertical Font Size (Vmin).
      */
    public byte[] getMinimumVerticalFontSize() {return minimumVerticalFontSize;}

    /***
      * Returns Maximum Horizontal Font Size (HMAX).
      */
    public byte[] getMaximumHorizontalFontSize() {return maximumHorizontalFontSize;}

    /***
      * Returns Nominal Horizontal Font Size (Hnominal).
      */
    public byte[] getNominalHorizontalFontSize() {return nominalHorizontalFontSize;}

    /***
      * Returns Minimum Horizontal Font Size (Hmin).
      */
    public byte[] getMinimumHorizontalFontSize() { return minimumHorizontalFontSize;}

    /***
      * Returns ISO Typeface Classification.
      */
    public byte[] getIsoTypefaceClassification() {return isoTypefaceClassification;}

    /***
      * Returns Design Flags.
      */
    public byte getDesignFlags() {return designFlags;}

    /***
      * Returns Graphic Character Set Global ID.
      */
    public byte[] getGcsGID() {return gcsGID;}

    /***
      * Returns Font Typeface Global ID.
      */
    public byte[] getFtGID() {return ftGID;}

    /***
      * Returns Pattern Technology ID.
      */
    public byte getPatternTechnologyIdentifier() { return patternTechnologyIdentifier;}

    /***
      * Returns Font Usage Flags.
      */
    public byte getFontUseFlags() { return fontUseFlags;}

    /***
      * Returns Metric X Unit Base.
      */
    public byte getMetricsXUnitBase() { return metricsXUnitBase;}

    /***
      * Returns Metric Y Unit Base.
      */
    public byte getMetricsYUnitBase() { return metricsYUnitBase;}

    /***
      * Returns Metric Units Per Unit Base (X-axis).
      */
    public byte[] getMetricsXUnitsPerUnitBase() {return metricsXUnitsPerUnitBase;}

    /***
      * Returns Metric Units Per Unit Base (Y-axis).
      */
    public byte[] getMetricsYUnitsPerUnitBase() {return metricsYUnitsPerUnitBase;}

    /***
      * Returns Maximum Character Box Width.
      */
    public byte[] getMaxCharacterBoxWidth() { return maxCharacterBoxWidth;}

    /***
      * Returns Maximum Character Box Height.
      */
    public byte[] getMaxCharacterBoxHeight() { return maxCharacterBoxHeight;}

    /***
      * Returns length of each repeating group in the
      * Font Orientation (FNO) object.
      */
    public byte getFnoGroupLength() {return fnoGroupLength;}

    /***
      * Returns length of each Font Index repeating group.
      */
    public byte getFniGroupLength() { return fniGroupLength;}

    /***
      * Returns raster pattern data alignment code.
      */
    public byte getRasterPatternDataAlignment() {return rasterPatternDataAlignment;}

    /***
      * Returns Raster Pattern Data Count.
      */
    public byte[] getRasterPatternDataCount() { return rasterPatternDataCount;}

    /***
      * Returns length of each font position in the
      * Font Position (FNP) object's repeating group.
      */
    public byte getFnpGroupLength() { return fnpGroupLength;}

    /***
       * Returns length of each Font Pattern (FNM) object's repeating group.
      */
    public byte getFnmGroupLength() { return fnmGroupLength;}

    /***
      * Returns Shape X Unit Base.
      */
    public byte getShapeXUnitBase() { return shapeXUnitBase;}

    /***
      * Returns Shape Y Unit Base.
      */
    public byte getShapeYUnitBase() { return shapeYUnitBase;}

    /***
      * Returns Shape Units Per Unit Base (X-axis).
      */
    public byte[] getShapeXUnitsPerUnitBase() {return shapeXUnitsPerUnitBase;}

    /***
      * Returns Shape Units Per Unit Base (Y-axis).
      */
    public byte[] getShapeYUnitsPerUnitBase() {return shapeYUnitsPerUnitBase;}

    /***
      * Returns Outline Pattern Data Count.
      */
    public byte[] getOutlinePatternDataCount() {return outlinePatternDataCount;}

    /***
      * Returns Length of each font name in the
      * Font PCLFAM Name (FNN) object's repeating group.
      */
    public byte getFnnGroupLength() {return fnnGroupLength;}

    /***
      * Returns Font Data Count.
      */
    public byte[] getFnnDataCount() {return fnnDataCount;}

    /***
      * Returns Number of font names to follow.
      */
    public byte[] getFnnNameCount() { return fnnNameCount;}

    /***
      * Returns font patterns.
      */
    public ArrayList getFontPatterns(){return fontPatterns;}

    /***
      * Returns font orientations.
      */
    public HashMap getFontOrientations(){return fontOrientations;}

    /***
       * The method parses resource's file and loads resource data.
       */
    public void load(String resourceFileName) throws IOException {
        InputStream resourceIS = new FileInputStream(resourceFileName);
        try {
            load(resourceIS);
        } finally {
            resourceIS.close();
        }
    }
    
    /**
     * The method parses an input stream and loads resource data.
     */
    public void load(InputStream resourceIS) throws IOException {
        // FNC must be parsed before FNM, FNO, FNP and FNI because it supplies their group lengths.
        // FNO must precede FNP and FNI because those attach to the orientations it creates.
        byte[] structuredFieldData;
        byte[] nameBytes;
        byte[] typefaceDescriptionBytes;
        byte[] fnoData;
        byte[] fnpData;
        byte[] fnmData;


        /***
           * BFN
           */

        structuredFieldData = readStructuredField(resourceIS, BFN);
        // Only the first 8 bytes form the name.
        nameBytes = new byte[8];
        for (int i = 0; i < structuredFieldData.length; i++) {
            if (i < 8) {
                nameBytes[i] = structuredFieldData[i];
            }
        }
        name = new String(nameBytes,getEncoding()).trim();
        nameBytes = null;

        /***
           * FND
           */

        structuredFieldData = readStructuredField(resourceIS, FND);
        typefaceDescriptionBytes = new byte[32];
        maximumVerticalFontSize = new byte[2];
        nominalVerticalFontSize = new byte[2];
        minimumVerticalFontSize = new byte[2];
        maximumHorizontalFontSize = new byte[2];
        nominalHorizontalFontSize = new byte[2];
        minimumHorizontalFontSize = new byte[2];
        isoTypefaceClassification = new byte[3];
        gcsGID = new byte[2];
        ftGID = new byte[2];

        // Layout: 0-31 typeface description, 32 weight, 33 width, 34-45 six 2-byte sizes (max,
        // nominal and min vertical, then the same horizontal), 46-48 ISO classification, 64 design
        // flags, 76-77 GCS GID, 78-79 FT GID.
        for (int i = 0; i < structuredFieldData.length; i++) {
            // The reserved filter keeps the else chain valid. Without it, byte 49 would reach the
            // i <= 77 branch and index gcsGID at -27.
            if (((i<49) || (i>63)) && ((i<65) || (i>75))) { // reserved
                if (i <= 31) {
                    typefaceDescriptionBytes[i] = structuredFieldData[i];
                } else if (i == 32 )  {
                    weightClass = structuredFieldData[i];
                } else if (i == 33 )  {
                    widthClass  = structuredFieldData[i];
                } else if (i <= 35) {
                    maximumVerticalFontSize[i - 34] = structuredFieldData[i];
                } else if (i <= 37) {
                    nominalVerticalFontSize[i - 36] = structuredFieldData[i];
                } else if (i <= 39) {
                    minimumVerticalFontSize[i - 38] = structuredFieldData[i];
                } else if (i <= 41) {
                    maximumHorizontalFontSize[i - 40] = structuredFieldData[i];
                } else if (i <= 43) {
                    nominalHorizontalFontSize[i - 42] = structuredFieldData[i];
                } else if (i <= 45) {
                    minimumHorizontalFontSize[i - 44] = structuredFieldData[i];
                } else if (i <= 48) {
                    isoTypefaceClassification[i - 46] = structuredFieldData[i];
                } else if (i == 64) {
                    designFlags = structuredFieldData[i];
                } else if (i <= 77) {
                    gcsGID[i - 76] = structuredFieldData[i];
                } else if (i <= 79) {
                    ftGID[i - 78] = structuredFieldData[i];
                }
            }
        }

        typefaceDescription = new String(typefaceDescriptionBytes, EBCDIC).trim();
        typefaceDescriptionBytes = null;

        /***
           * FNC
           */

        structuredFieldData = readStructuredField(resourceIS, FNC);
        metricsXUnitsPerUnitBase = new byte[2];
        metricsYUnitsPerUnitBase = new byte[2];
        maxCharacterBoxWidth = new byte[2];
        maxCharacterBoxHeight = new byte[2];
        rasterPatternDataCount = new byte[3];
        shapeXUnitsPerUnitBase = new byte[2];
        shapeYUnitsPerUnitBase = new byte[2];
        outlinePatternDataCount = new byte[4];
        fnnDataCount = new byte[4];
        fnnNameCount = new byte[2];
        // Layout: 1 pattern technology, 3 use flags, 4-5 metric unit bases, 6-13 four 2-byte
        // metric values, 14 FNO length, 15 FNI length, 16 alignment, 17-19 raster count, 20 FNP
        // length, 21 FNM length, 22-23 shape unit bases, 24-27 shape units per base, 28-31 outline
        // count, 35 FNN length, 36-39 FNN data count, 40-41 name count.
        for (int i = 0; i < structuredFieldData.length; i++) {
            // Skipping bytes 0, 2 and 32-34 is required by the chain below. Otherwise byte 32
            // would fall into the i <= 39 branch and index fnnDataCount at -4.
            if ((i != 0) && (i != 2) && ((i < 32) || (i > 34))) { // reserved
                if (i == 1)  {
                    patternTechnologyIdentifier = structuredFieldData[i];
                } else if (i == 3)  {
                    fontUseFlags = structuredFieldData[i];
                } else if (i == 4)  {
                    metricsXUnitBase = structuredFieldData[i];
                } else if (i == 5)  {
                    metricsYUnitBase = structuredFieldData[i];
                } else if (i <= 7) {
                    metricsXUnitsPerUnitBase[i - 6] = structuredFieldData[i];
                } else if (i <= 9) {
                    metricsYUnitsPerUnitBase[i - 8] = structuredFieldData[i];
                } else if (i <= 11) {
                    maxCharacterBoxWidth[i - 10] = structuredFieldData[i];
                } else if (i <= 13) {
                    maxCharacterBoxHeight[i - 12] = structuredFieldData[i];
                } else if (i == 14) {
                    fnoGroupLength  = structuredFieldData[i]; 
                } else if (i == 15) {
                    fniGroupLength  = structuredFieldData[i]; 
                } else if (i == 16) {
                    rasterPatternDataAlignment  = structuredFieldData[i]; 
                } else if (i <= 19) {
                    rasterPatternDataCount[i - 17] = structuredFieldData[i];
                } else if (i == 20) {
                    fnpGroupLength  = structuredFieldData[i]; 
                } else if (i == 21) {
                    fnmGroupLength  = structuredFieldData[i]; 
                } else if (i == 22) {
                    shapeXUnitBase  = structuredFieldData[i]; 
               } else if (i == 23) {
                    shapeYUnitBase  = structuredFieldData[i]; 
                } else if (i <= 25) {
                    shapeXUnitsPerUnitBase[i - 24] = structuredFieldData[i];
                } else if (i <= 27) {
                    shapeYUnitsPerUnitBase[i - 26] = structuredFieldData[i];
                } else if (i <= 31) {
                    outlinePatternDataCount[i - 28] = structuredFieldData[i];
                } else if (i == 35) {
                    fnnGroupLength  = structuredFieldData[i]; 
                } else if (i <= 39) {
                    fnnDataCount[i - 36] = structuredFieldData[i];
                } else if (i <= 41) {
                    fnnNameCount[i - 40] = structuredFieldData[i];
                }
            }
        }

        /***
           * FNM
           */

        structuredFieldData = readStructuredField(resourceIS, FNM);
        fontPatterns = new ArrayList();
        // fnmGroupLength from FNC sizes each pattern group. Patterns are kept in file order, and a
        // trailing partial group is dropped.
        fnmData = new byte[fnmGroupLength];
        int processed = 0;
        for (int i = 0; i < structuredFieldData.length; i++) {
            int index = i - fnmGroupLength * processed;
            fnmData[index] = structuredFieldData[i];
            if (index == fnmGroupLength - 1) {
                FontPatternData fontPattern = new FontPatternData();
                fontPattern.parse(fnmData);
                fontPatterns.add(fontPattern);
                fnmData = new byte[fnmGroupLength];
                processed++;
            }
        }
        fnmData = null;
        
        /***
         * FNO
         * Assumes only a single FNO field will be found in the input stream.
         */

        structuredFieldData = readStructuredField(resourceIS, FNO);
        // Orientations are keyed by the rotation that parse returns. A repeated rotation replaces
        // the map entry, while orderedGroups still holds every group in file order.
        fontOrientations = new HashMap();
        // FNP and FNI use this list, not the map, so they match orientations by position rather
        // than by rotation.
        ArrayList orderedGroups = new ArrayList();
        fnoData = new byte[fnoGroupLength];
        processed = 0;
        for (int i = 0; i < structuredFieldData.length; i++) {
            // For example, with an FNO length of 26, byte 60 after two groups lands at offset 60 -
            // 52 = 8.
            int index = i - fnoGroupLength * processed;
            fnoData[index] = structuredFieldData[i];
            if (index == fnoGroupLength - 1) {
                FontOrientationData fontOrientation = new FontOrientationData();
                Short rotation = fontOrientation.parse(fnoData);
                fontOrientations.put(rotation, fontOrientation);
                orderedGroups.add(fontOrientation);
                fnoData = new byte[fnoGroupLength];
                processed++;
            }
        }
        fnoData = null;

        /***
         * FNP
         * Assumes processed == orderedGroups.size(). FNO and FNP fields must
         * be in sync.
         */

        structuredFieldData = readStructuredField(resourceIS, FNP);
        fnpData = new byte[fnpGroupLength];
        processed = 0;
        for (int i = 0; i < structuredFieldData.length; i++) {
            int index = i - fnpGroupLength * processed;
            fnpData[index] = structuredFieldData[i];
            if (index == fnpGroupLength - 1) {
                // The n-th FNP group goes to the n-th FNO group. More FNP groups than FNO groups
                // makes get throw IndexOutOfBoundsException, and fewer leave the later
                // orientations without position data.
                FontOrientationData fontOrientation = (FontOrientationData)orderedGroups.get(processed);
                fontOrientation.parseFontPosition(fnpData);
                fnpData = new byte[fnpGroupLength];
                processed++;
            }
        }
        fnoData = null;

        /***
         * FNI
         * Assumes processed == orderedGroups.size(). FNO, FNP and FNI fields must
         * be in sync.
         */
        for(int i = 0; i < orderedGroups.size(); i ++){
	        // One FNI field is read per orientation, in FNO order, and each is parsed whole with
	        // fniGroupLength. With no orientations, no FNI field is read.
	        structuredFieldData = readStructuredField(resourceIS, FNI);
            FontOrientationData fontOrientation = (FontOrientationData)orderedGroups.get(i);
            fontOrientation.parseFontIndex(structuredFieldData, fniGroupLength,getEncoding());
        }
        orderedGroups = null;
        structuredFieldData = null;
    }
}
