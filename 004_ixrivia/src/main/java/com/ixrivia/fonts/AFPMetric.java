/*
 * Builds font metrics for an AFP font from two streams, a font character set and a code page, each
 * parsed by its own loader after the optional encoding is set. The constructor copies the names,
 * weight, italic flag and bounding box from the character set. It then reads orientation 0 for
 * word spacing, pitch and vertical measures, and passes each font index entry to putGlyphMetrics.
 * putGlyphMetrics keys glyph metrics by the Unicode characters that the code page maps to that
 * glyph's global ID. Finally the space glyph becomes the missing-glyph fallback and the base class
 * data check runs.
 */
package com.ixrivia.fonts;

import com.ixrivia.fonts.afp.CodePage;
import com.ixrivia.fonts.afp.FontCharacterSet;
import com.ixrivia.fonts.afp.FontIndexData;
import com.ixrivia.fonts.afp.FontOrientationData;
import com.ixrivia.fonts.afp.FontPositionData;
import com.ixrivia.fonts.afp.FontResourceObject;
import com.ixrivia.util.UnicodeTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AFPMetric extends Metric {
    /**
     * Applied negated, so an italic face gets an angle of -17.5 and any other face gets 0.
     */
    public float ITALIC_ANGLE = 17.5f;
    public String codepageName;
    public String charsetName;
    public int wordSpacing;
    public String encoding;

    public AFPMetric(InputStream charSetIS, InputStream codePageIS, String encoding, String charsetName, String codepageName) throws IOException, FontFileFormatError {
        this.codepageName = codepageName;
        this.charsetName = charsetName;
        this.encoding = encoding;
        isAFP = true;

        // Each loader gets the encoding before load parses its stream; a null encoding means
        // setEncoding is never called, so the loader keeps its own default.
        FontCharacterSet fontCharacterSet = new FontCharacterSet();
        if (encoding != null) {
            fontCharacterSet.setEncoding(encoding);
        }
        fontCharacterSet.load(charSetIS);

        CodePage codePage = new CodePage();
        if (encoding != null) {
            codePage.setEncoding(encoding);
        }
        codePage.load(codePageIS);

        fontName = fontCharacterSet.getName();
        fullName = fontCharacterSet.getTypefaceDescription();
        family = fontCharacterSet.getTypefaceDescription();
        weight = fontCharacterSet.getWeightClassName();

        // Bit 0 of the design flags, as split by byteToBits, is the only input that decides
        // whether the face is italic.
        boolean isItalic = FontResourceObject.byteToBits(fontCharacterSet.getDesignFlags())[0];
        italicAngle = (isItalic ? -ITALIC_ANGLE : 0f);

        // The box is anchored at the origin: left and bottom are fixed at 0, and right and top
        // come from the maximum character box width and height.
        fontBBox = new float[]{0f, 0f,
                FontResourceObject.bytesToScaledSize(fontCharacterSet.getMaxCharacterBoxWidth()),
                FontResourceObject.bytesToScaledSize(fontCharacterSet.getMaxCharacterBoxHeight())
        };

        HashMap fontOrientations = fontCharacterSet.getFontOrientations();
        if (fontOrientations != null) {
            // Only orientation 0 is used; when the map has no such entry, word spacing, glyph
            // metrics and the position values below are all left unset.
            FontOrientationData fontOrientationData = (FontOrientationData) fontOrientations.get(new Short((short) 0));
            if (fontOrientationData != null) {
                wordSpacing = FontResourceObject.bytesToScaledSize(fontOrientationData.getSpaceCharacterIncrement());
            }
            if (fontOrientationData != null) {
                ArrayList fontIndex = fontOrientationData.getFontIndex();
                int fontIndexSize = fontIndex.size();
                numGlyphs = fontIndexSize;
                // Fixed pitch holds if bit 7 of the control flags is set, or after the loop if
                // every index entry has the same scaled increment. For example, increments 500,
                // 500, 500 give fixed pitch and 500, 600 do not; an empty index also counts as
                // uniform.
                isFixedPitch = FontResourceObject.byteToBits(fontOrientationData.getControlFlags())[7];
                boolean isUniformCharIncrement = true;
                int characterIncrement = 0;
                for (int i = 0; i < fontIndexSize; i++) {
                    FontIndexData fontIndexData = (FontIndexData) fontIndex.get(i);
                    if (isUniformCharIncrement) {
                        if (i == 0) {
                            characterIncrement = FontResourceObject.bytesToScaledSize(fontIndexData.getCharacterIncrement());
                        } else {
                            if (characterIncrement != FontResourceObject.bytesToScaledSize(fontIndexData.getCharacterIncrement())) {
                                isUniformCharIncrement = false;
                            }
                        }
                    }
                    putGlyphMetrics(fontIndexData, codePage);
                }
                isFixedPitch = isFixedPitch || isUniformCharIncrement;
            }
            FontPositionData fontPositionData = fontOrientationData != null ? fontOrientationData.getFontPositionData() : null;
            if (fontPositionData != null) {
                underlineThickness = FontResourceObject.bytesToScaledSize(fontPositionData.getUnderscoreWidth());
                underlinePosition = FontResourceObject.bytesToScaledSize(fontPositionData.getUnderscorePosition());
                // A non-negative underline position is moved by half the thickness, so position
                // 100 with thickness 50 becomes 125; a negative position is kept as read.
                if (underlinePosition >= 0f) {
                    underlinePosition += underlineThickness / 2f;
                }
                capHeight = FontResourceObject.bytesToScaledSize(fontPositionData.getCapMHeight());
                xHeight = FontResourceObject.bytesToScaledSize(fontPositionData.getLowercaseHeight());
                ascender = FontResourceObject.bytesToScaledSize(fontPositionData.getMaximumAscender());
                descender = FontResourceObject.bytesToScaledSize(fontPositionData.getMaximumDescender());
                // The standard stem widths take the maximum character increment and the maximum
                // baseline extent, and they are set only when position data exists.
                wx = FontResourceObject.bytesToScaledSize(fontOrientationData.getMaxCharacterIncrement());
                wy = FontResourceObject.bytesToScaledSize(fontOrientationData.getMaxBaselineExtent());
                stdHW = wx;
                stdVW = wy;
            }
        }
        // Whatever ucm returns for the space character is used as the missing glyph.
        missingGlyph = ucm(' ');
        super.checkData();
        fontCharacterSet = null;
        codePage = null;
    }

    /**
     * Adds one CharMetrics for each Unicode character the code page assigns to this glyph's global
     * ID, so a glyph shared by several code points gets an entry for each; a glyph with no mapped
     * character adds nothing.
     */
    private void putGlyphMetrics(FontIndexData fontIndexData, CodePage codePage) {
        char[] keys = codePage.getCharactersByGcgid(fontIndexData.getCharacterGlobalID());
        if (keys.length == 0) {
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            CharMetrics charMetrics = new CharMetrics();
            charMetrics.wx = FontResourceObject.bytesToScaledSize(fontIndexData.getCharacterIncrement());
            // Vertical width is ascender plus descender, and the box spans 0 to the increment
            // horizontally and -descender to ascender vertically; for example, ascender 700 and
            // descender 200 give wy 900 and box [0, -200, wx, 700].
            charMetrics.wy = FontResourceObject.bytesToScaledSize(fontIndexData.getCharacterAscender()) + FontResourceObject.bytesToScaledSize(fontIndexData.getCharacterDescender());
            charMetrics.b = new float[]{
                    0f, -FontResourceObject.bytesToScaledSize(fontIndexData.getCharacterDescender()),
                    charMetrics.wx, FontResourceObject.bytesToScaledSize(fontIndexData.getCharacterAscender())
            };
            // A-space plus C-space gives the total side bearing; for example, -30 and 10 sum to
            // -20, which is stored as a kern pair of the character with itself.
            int xKern = FontResourceObject.bytesToScaledSize(fontIndexData.getASpace()) + FontResourceObject.bytesToScaledSize(fontIndexData.getCSpace());
            charMetrics.uc = keys[i];
            if (xKern < 0) {   // negative side bearings stored as self-kerning
                charMetrics.kernTable = new UnicodeTable();
                KernVector kv = new KernVector();
                kv.X = xKern;
                charMetrics.kernTable.put(keys[i], kv);
            }
            uniTable.put(keys[i], charMetrics);
        }
    }

    public void dump(PrintStream os) {
        super.dump(os);
    }
}
