/*
 * Parses an AFM file line by line into the font-wide fields inherited from Metric and one
 * CharMetrics per C or CH line. Named glyphs are indexed by name, mapped to Unicode through the
 * glyph list and, when their code is 0 to 255, entered in the built-in encoding. Kerning pairs
 * count only when both of their glyphs were read before them. Reading stops at EndFontMetrics or
 * at end of input, and then checkData runs.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.LineEnumerator;
import com.ixrivia.util.UnicodeTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Font metric read from an Adobe Font Metrics (AFM) file. Glyph names are mapped to Unicode
 * through a glyph list: the one given, else the default list.
 */
public class AFMMetric extends Metric {
    /**
     * The font's own encoding: the codes of the C entries.
     */
    public Encoding builtinEncoding = new Encoding();

    /**
     * The EncodingScheme entry, such as "AdobeStandardEncoding"; "" if absent.
     */
    public String encodingScheme = "";

    private final GlyphList glyphList;
    /** Maps glyph names to their CharMetrics, for the kerning pairs. */
    private final Hashtable names = new Hashtable();

    public AFMMetric(InputStream afm) throws IOException, FontFileFormatError {
        this(afm, null);
    }

    public AFMMetric(InputStream afm, GlyphList gl) throws IOException, FontFileFormatError {
        // A null list falls back to GlyphList.dflt, and GlyphList.init() is called just before
        // that field is read.
        if (gl == null) {
            GlyphList.init();
            gl = GlyphList.dflt;
        }
        glyphList = gl;
        LineEnumerator lines = new LineEnumerator(afm);
        // Only the first line is checked, and only by prefix; an empty stream fails the same way.
        if (!lines.hasMoreLines() || !lines.nextLine().startsWith("StartFontMetrics")) {
            throw new FontFileFormatError("Not an AFM file: StartFontMetrics missing");
        }
        int lineno = 1;
        while (lines.hasMoreLines()) {
            String line = lines.nextLine().trim();
            lineno++;
            // The key is the text before the first space; a bare key gets the empty value.
            int sp = line.indexOf(' ');
            String key = sp == -1 ? line : line.substring(0, sp);
            String value = sp == -1 ? "" : line.substring(sp + 1).trim();
            try {
                // C lines are passed whole, as their fields are split by semicolons.
                if (key.equals("C") || key.equals("CH")) {
                    readCharMetrics(line);
                } else if (key.equals("KPX") || key.equals("KP") || key.equals("KPY")) {
                    readKernPair(key, value);
                } else if (key.equals("FontName")) {
                    fontName = value;
                } else if (key.equals("FullName")) {
                    fullName = value;
                } else if (key.equals("FamilyName")) {
                    family = value;
                } else if (key.equals("Weight")) {
                    weight = value;
                } else if (key.equals("ItalicAngle")) {
                    italicAngle = Float.parseFloat(value);
                } else if (key.equals("IsFixedPitch")) {
                    isFixedPitch = value.equals("true");
                } else if (key.equals("FontBBox")) {
                    fontBBox = readNumbers(value, 4);
                } else if (key.equals("UnderlinePosition")) {
                    underlinePosition = Float.parseFloat(value);
                } else if (key.equals("UnderlineThickness")) {
                    underlineThickness = Float.parseFloat(value);
                } else if (key.equals("Version")) {
                    version = value;
                } else if (key.equals("Notice")) {
                    notice = value;
                } else if (key.equals("EncodingScheme")) {
                    encodingScheme = value;
                } else if (key.equals("CapHeight")) {
                    capHeight = Float.parseFloat(value);
                } else if (key.equals("XHeight")) {
                    xHeight = Float.parseFloat(value);
                } else if (key.equals("Ascender")) {
                    ascender = Float.parseFloat(value);
                } else if (key.equals("Descender")) {
                    descender = Float.parseFloat(value);
                } else if (key.equals("StdHW")) {
                    stdHW = Float.parseFloat(value);
                } else if (key.equals("StdVW")) {
                    stdVW = Float.parseFloat(value);
                } else if (key.equals("EndFontMetrics")) {
                    // Later lines are not read; lines with unknown keys are ignored.
                    break;
                }
            } catch (RuntimeException e) {
                // Bad numbers, missing tokens or a malformed CH code become a format error quoting
                // the line number and text.
                throw new FontFileFormatError("[Line " + lineno + "]: cannot parse '" + line + "': " + e);
            }
        }
        // the codes of the builtin encoding are fixed; none can be added
        builtinEncoding.nextCode = 256;
        checkData();
    }

    /**
     * Reads "C 65 ; WX 667 ; N A ; B 17 0 653 729 ;" (CH gives the code in hex, as in "&lt;41&gt;").
     */
    private void readCharMetrics(String line) {
        CharMetrics cm = new CharMetrics();
        // Splitting on semicolons gives items such as "WX 667"; each item's key is its text before
        // the first space.
        StringTokenizer st = new StringTokenizer(line, ";");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            int sp = item.indexOf(' ');
            // Items without a space carry no value and are skipped.
            if (sp == -1) {
                continue;
            }
            String key = item.substring(0, sp);
            String value = item.substring(sp + 1).trim();
            if (key.equals("C")) {
                cm.c = Integer.parseInt(value);
            } else if (key.equals("CH")) {
                // A CH value "<41>" has its angle brackets stripped and is read as hex, giving 65.
                cm.c = Integer.parseInt(value.substring(1, value.length() - 1), 16);
            } else if (key.equals("WX") || key.equals("W0X")) {
                cm.wx = Float.parseFloat(value);
            } else if (key.equals("WY") || key.equals("W0Y")) {
                cm.wy = Float.parseFloat(value);
            } else if (key.equals("W") || key.equals("W0")) {
                float[] w = readNumbers(value, 2);
                cm.wx = w[0];
                cm.wy = w[1];
            } else if (key.equals("N")) {
                cm.n = value;
            } else if (key.equals("B")) {
                cm.b = readNumbers(value, 4);
            }
        }
        // A glyph without a B item gets a box of four zeros, so cm.b is never null afterwards.
        if (cm.b == null) {
            cm.b = new float[4];
        }
        // Every C line counts as a glyph, even an unnamed one that then enters no table.
        numGlyphs++;
        if (cm.n == null) {
            return;
        }
        names.put(cm.n, cm);
        // A name may map to several Unicode values: the first becomes cm.uc, and each value points
        // to this glyph unless an earlier glyph claimed it.
        char[] ucs = glyphList.getUnicodes(cm.n);
        if (ucs != null) {
            cm.uc = ucs[0];
            for (int i = 0; i < ucs.length; i++) {
                if (uniTable.get(ucs[i]) == null) {
                    uniTable.put(ucs[i], cm);
                }
            }
        }
        // Codes outside 0 to 255, such as -1, stay out of the built-in encoding.
        if (cm.c >= 0 && cm.c < 256) {
            builtinEncoding.table[cm.c] = cm;
            builtinEncoding.byte2uni[cm.c] = cm.uc;
            // When two codes share a Unicode value, uni2byte keeps the first; a glyph without a
            // Unicode value gets no reverse entry.
            if (cm.uc != 0 && builtinEncoding.getCode(cm.uc) == -1) {
                builtinEncoding.uni2byte.put(new Character(cm.uc), new Integer(cm.c));
            }
        }
    }

    /**
     * Reads "A y -50" (KPX), "A y -50 0" (KP) or "A y 0" (KPY) into the first glyph's kern table.
     */
    private void readKernPair(String key, String value) {
        StringTokenizer st = new StringTokenizer(value);
        // Only glyphs read so far are found; pairs with an unknown glyph or one lacking Unicode
        // are dropped.
        CharMetrics cm1 = (CharMetrics) names.get(st.nextToken());
        CharMetrics cm2 = (CharMetrics) names.get(st.nextToken());
        if (cm1 == null || cm2 == null || cm1.uc == 0 || cm2.uc == 0) {
            return;
        }
        KernVector kv = new KernVector();
        // KPX sets only X, KPY only Y and KP both: "A y -50" under KPX gives X = -50.
        if (key.equals("KPY")) {
            kv.Y = Float.parseFloat(st.nextToken());
        } else {
            kv.X = Float.parseFloat(st.nextToken());
            if (key.equals("KP")) {
                kv.Y = Float.parseFloat(st.nextToken());
            }
        }
        if (cm1.kernTable == null) {
            cm1.kernTable = new UnicodeTable();
        }
        // Every Unicode value of the second glyph gets the vector; a later pair for the same
        // glyphs replaces it.
        char[] ucs = glyphList.getUnicodes(cm2.n);
        for (int i = 0; i < ucs.length; i++) {
            cm1.kernTable.put(ucs[i], kv);
        }
    }

    /**
     * Extra tokens are ignored; too few throw NoSuchElementException, which the constructor
     * reports as a format error.
     */
    private static float[] readNumbers(String value, int count) {
        StringTokenizer st = new StringTokenizer(value);
        float[] numbers = new float[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = Float.parseFloat(st.nextToken());
        }
        return numbers;
    }
}
