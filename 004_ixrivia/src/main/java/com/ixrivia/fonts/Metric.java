package com.ixrivia.fonts;

import com.ixrivia.util.UnicodeTable;

import java.io.PrintStream;

/**
 * Base for font metric classes.
 */
public abstract class Metric
{
    /**
     * Marker for a metric value that has not been defined.
     */
    public static final float UNDEF = Float.MIN_VALUE;
    /**
     * Tried in order when no missing glyph is set: no-break space first, then space; the first one
     * the font maps is used.
     */
    private static final char missing_glyph_candidates[] = new char[] { (char)0xa0, (char)0x20};

    /**
     * Number of glyphs in this font.
     */
    public int numGlyphs = 0;

    /**
     * Maps Unicode characters to their CharMetrics.
     */
    public UnicodeTable uniTable = new UnicodeTable();

    /**
     * Font PostScript name.
     */
    public String fontName = null;

    /**
     * Font full name.
     */
    public String fullName = null;

    /**
     * Font family.
     */
    public String family = null;

    /**
     * Font family weight.
     */
    public String weight = "Roman";

    /**
     * Italic angle.
     */
    public float italicAngle = 0;

    /**
     * Is this a fixed pitch font.
     */
    public boolean isFixedPitch = false;

    /**
     * Is this a CID font.
     */
    public boolean isCIDFont = false;

    /**
     * Is this a TrueType font.
     */
    public boolean isTrueType = false;

    /**
     * Is this a CFF font.
     */
    public boolean isCFF = false;

    /**
     * Is this a TTC font.
     */
    public boolean isTTC = false;

    /**
     * Is this an AFP font.
     */
    public boolean isAFP = false;

    /**
     * Font bounding box.
     */
    public float[] fontBBox = null;

    /**
     * Position of underline.
     */
    public float underlinePosition = UNDEF;

    /**
     * Thickness of underline stem.
     */
    public float underlineThickness = UNDEF;

    /**
     * Font version string.
     */
    public String version = "";

    /**
     * Font copyright notice string.
     */
    public String notice = "";

    /**
     * Font CapHeight.
     */
    public float capHeight = UNDEF;

    /**
     * Font XHeight.
     */
    public float xHeight = UNDEF;

    /**
     * Font Ascender.
     */
    public float ascender = UNDEF;

    /**
     * Font Descender.
     */
    public float descender = UNDEF;

    /**
     * Distance moved in X axis direction after rendering glyph.
     */
    public float wx = UNDEF;

    /**
     * Distance moved in Y axis direction after rendering glyph.
     */
    public float wy = UNDEF;

    /**
     * Dominant horizontal stem thickness.
     */
    public float stdHW = UNDEF;

    /**
     * Dominant vertical stem thickness.
     */
    public float stdVW = UNDEF;

    /**
     * Metrics of glyph used when char requested is not found.
     */
    public CharMetrics missingGlyph = null;

    /**
     * Is font is embeddable?
     */
    public boolean embeddable()
    {
        return true;
    }

    /**
     * Is font is subsettable?
     */
    public boolean subsettable()
    {
        return true;
    }

    /**
     * Retrieve metrics of font unicode char
     * @param uc unicode char
     * @return metrics of font unicode char
     */
    public CharMetrics ucm(char uc)
    {
        return (CharMetrics) uniTable.get(uc);
    }

    /**
     * Whether a char in the font
     * @param uc unicode char
     * @return true if font has the specified char
     */
    public boolean exists(char uc)
    {
        return uniTable.get(uc) != null;
    }

    /**
     * Get kerning vector between a pair of characters.
     * @param uc1 The 1st character.
     * @param uc2 The 2nd character.
     * @return the kerning vector.
     */
    public KernVector kern(char uc1, char uc2)
    {
        // When there is no pair entry, a new empty KernVector is returned, so callers never get
        // null.
        CharMetrics cm = ucm(uc1);
        if (cm != null && cm.kernTable != null)
        {
            KernVector kv = (KernVector)(cm.kernTable.get(uc2));
            if (kv != null)
            {
                return kv;
            }
        }
        return new KernVector();
    }

    /**
     * Checks if font info has been fully, consistently defined.
     */
    protected void checkData() throws FontFileFormatError
    {
        // The font name is checked first because the full name and the family fall back to it
        // below.
        if (fontName == null)
        {
            throw new FontFileFormatError("font name missing");
        }
        if (fullName == null)
        {
            fullName = fontName;
        }
        if (family == null)
        {
            family = fontName;
        }
        // Everything derived below reads fontBBox[0..3], so a bounding box with at least four
        // entries is required.
        if (fontBBox == null)
        {
            throw new FontFileFormatError("bounding box missing");
        }
        if (ascender == UNDEF)
        {
            ascender = fontBBox[3];
        }
        if (descender == UNDEF)
        {
            descender = fontBBox[1];
        }
        // Default advance is the box width and height. For example, a box of -50 -200 1000 900
        // gives wx 1050 and wy 1100.
        if (wx == UNDEF)
        {
            wx = fontBBox[2] - fontBBox[0];
        }
        if (wy == UNDEF)
        {
            wy = fontBBox[3] - fontBBox[1];
        }
        // The order matters here: capHeight takes the ascender after its own default, and xHeight
        // then takes capHeight. So with nothing defined, both end up equal to fontBBox[3].
        if (capHeight == UNDEF)
        {
            capHeight = ascender;
        }
        if (xHeight == UNDEF)
        {
            xHeight = capHeight;
        }
        // The descender is always defined by this point, so the underline falls back to it and
        // never to UNDEF.
        if (underlinePosition == UNDEF)
        {
            underlinePosition = descender;
        }
        if (stdHW == UNDEF)
        {
            stdHW = 50f;
        }
        if (stdVW == UNDEF)
        {
            stdVW = 100f;
        }
        // This runs after the stdHW default, so an undefined thickness becomes 50 unless stdHW was
        // set.
        if (underlineThickness == UNDEF)
        {
            underlineThickness = stdHW;
        }
        if (missingGlyph == null)
        {
            for (int i = 0; i < missing_glyph_candidates.length; i++)
            {
                missingGlyph = ucm(missing_glyph_candidates[i]);
                if (missingGlyph != null)
                {
                    break;
                }
            }
        }
        // Char 0 is mapped to the missing glyph so that a lookup of U+0000 finds it. Nothing is
        // added when no candidate exists.
        if (missingGlyph != null)
        {
            uniTable.put((char)0, missingGlyph);
        }
    }

    /**
     * Dumps font info in a human readable format for debugging reasons.
     */
    public void dump(PrintStream os)
    {
        os.println("System name: " + fontName);
        os.println("Full name: " + fullName);
        os.println("Version: " + version);
        os.println("Notice: " + notice);
        os.println("Family: " + family);
        os.println("Weight: " + weight);
        os.println("Italic angle: " + italicAngle);
        os.println("Fixed pitch: " + (isFixedPitch? "yes" : "no"));
        os.println("CID font: " + (isCIDFont? "yes" : "no"));
        os.println("TrueType font: " + (isTrueType? "yes" : "no"));
        os.println("OpenType/CFF font: " + (isCFF? "yes" : "no"));
        // Expects fontBBox to be set, as checkData enforces.
        os.println("FontBBox: " + fontBBox[0] + " " + fontBBox[1] + " " + fontBBox[2] + " " + fontBBox[3]);
        os.println("Ascender: " + ascender);
        os.println("Descender: " + descender);
        os.println("CapHeight: " + capHeight);
        os.println("XHeight: " + xHeight);
        os.println("Default advance width - X axis: " + wx);
        os.println("Default advance width - Y axis: " + wy);
        os.println("Dominant horizontal stem thickness: " + stdHW);
        os.println("Dominant vertical stem thickness: " + stdVW);
        os.println("Underline thickness: " + underlineThickness);
        os.println("Underline position: " + underlinePosition);
        os.println("Missing glyph character: " + (missingGlyph == null? "none" : "U+" + Integer.toHexString((int)(missingGlyph.uc))));
        os.print("Policy: ");
        os.println(embeddable() ? (subsettable() ? "Embedding & subsetting enabled" : "Embedding enabled, subsetting disabled") : "Embedding disabled");
        os.println("Number of glyphs: " + numGlyphs);
        os.println();
        // Visits code points 0 through 0xFFFE.
        for (int i = 0; i < 65535; i++)
        {
            CharMetrics cm = ucm((char)i);
            if (cm != null)
            {
                // An entry whose own char differs is an alias, such as U+0000 for the missing
                // glyph. It is printed as a mapping so the target's metrics are not dumped twice.
                if (cm.uc != (char)i)
                {
                    os.println("[U+" + Integer.toHexString(i).toUpperCase() + "]" + " --> [U+" + Integer.toHexString(cm.uc).toUpperCase() + "]");
                }
                else
                {
                    cm.dump(os);
                }
            }
        }
    }

    /**
     * Converts this font metric object to a string for debugging reasons.
     */
    public String toString()
    {
        // Null until checkData has run or fullName has been assigned.
        return fullName;
    }
}
