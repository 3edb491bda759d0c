package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;

import java.io.IOException;

/**
 * Reads the Compact Font Format (CFF) table of an OpenType font: where its charstrings, private
 * data and subroutines lie, and the name or CID of each glyph. All offsets are counted from the
 * start of the CFF data.
 */
public class CFFMetric {
    /** Charstring format: 1 (Type 1) or 2 (Type 2). */
    public int charstringType = 2;
    /** Offset of the CharStrings INDEX. */
    public long charstringsOffset = -1;
    /** Offset of the Private DICT (of a name-keyed font). */
    public long privateDictOffset = -1;
    /** Offset of the local Subrs INDEX, counted from the Private DICT; -1 if there is none. */
    public long localSubrsOffset = -1;
    /** Whether the font is CID-keyed (its Top DICT has the ROS operator). */
    public boolean isCIDFont = false;
    /** The global subroutines, as byte arrays. */
    public Array globalSubrs = new Array();
    /** Character collection of a CID-keyed font. */
    public String registry = "Adobe";
    public String ordering = "Identity";
    public int supplement = 0;

    /** The String INDEX. */
    private Array strings = new Array();
    /** The SID (name-keyed font) or CID of each glyph, from the charset. */
    private int[] charset;
    /** Maps glyph names to glyph indices (name-keyed font). */
    private final Hashtable glyphIndex = new Hashtable();

    /** Bias for subroutine numbers below 1240, 33900 and above. */
    private static final int[] SUBR_BIAS = { 107, 1131, 32768 };

    /** The 391 standard strings that SIDs below 391 stand for. */
    private static final String[] STANDARD_STRINGS = {
        ".notdef", "space", "exclam", "quotedbl", "numbersign", "dollar",
        "percent", "ampersand", "quoteright", "parenleft", "parenright", "asterisk",
        "plus", "comma", "hyphen", "period", "slash", "zero",
        "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "colon", "semicolon", "less",
        "equal", "greater", "question", "at", "A", "B",
        "C", "D", "E", "F", "G", "H",
        "I", "J", "K", "L", "M", "N",
        "O", "P", "Q", "R", "S", "T",
        "U", "V", "W", "X", "Y", "Z",
        "bracketleft", "backslash", "bracketright", "asciicircum", "underscore", "quoteleft",
        "a", "b", "c", "d", "e", "f",
        "g", "h", "i", "j", "k", "l",
        "m", "n", "o", "p", "q", "r",
        "s", "t", "u", "v", "w", "x",
        "y", "z", "braceleft", "bar", "braceright", "asciitilde",
        "exclamdown", "cent", "sterling", "fraction", "yen", "florin",
        "section", "currency", "quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft",
        "guilsinglright", "fi", "fl", "endash", "dagger", "daggerdbl",
        "periodcentered", "paragraph", "bullet", "quotesinglbase", "quotedblbase", "quotedblright",
        "guillemotright", "ellipsis", "perthousand", "questiondown", "grave", "acute",
        "circumflex", "tilde", "macron", "breve", "dotaccent", "dieresis",
        "ring", "cedilla", "hungarumlaut", "ogonek", "caron", "emdash",
        "AE", "ordfeminine", "Lslash", "Oslash", "OE", "ordmasculine",
        "ae", "dotlessi", "lslash", "oslash", "oe", "germandbls",
        "onesuperior", "logicalnot", "mu", "trademark", "Eth", "onehalf",
        "plusminus", "Thorn", "onequarter", "divide", "brokenbar", "degree",
        "thorn", "threequarters", "twosuperior", "registered", "minus", "eth",
        "multiply", "threesuperior", "copyright", "Aacute", "Acircumflex", "Adieresis",
        "Agrave", "Aring", "Atilde", "Ccedilla", "Eacute", "Ecircumflex",
        "Edieresis", "Egrave", "Iacute", "Icircumflex", "Idieresis", "Igrave",
        "Ntilde", "Oacute", "Ocircumflex", "Odieresis", "Ograve", "Otilde",
        "Scaron", "Uacute", "Ucircumflex", "Udieresis", "Ugrave", "Yacute",
        "Ydieresis", "Zcaron", "aacute", "acircumflex", "adieresis", "agrave",
        "aring", "atilde", "ccedilla", "eacute", "ecircumflex", "edieresis",
        "egrave", "iacute", "icircumflex", "idieresis", "igrave", "ntilde",
        "oacute", "ocircumflex", "odieresis", "ograve", "otilde", "scaron",
        "uacute", "ucircumflex", "udieresis", "ugrave", "yacute", "ydieresis",
        "zcaron", "exclamsmall", "Hungarumlautsmall", "dollaroldstyle", "dollarsuperior", "ampersandsmall",
        "Acutesmall", "parenleftsuperior", "parenrightsuperior", "twodotenleader", "onedotenleader", "zerooldstyle",
        "oneoldstyle", "twooldstyle", "threeoldstyle", "fouroldstyle", "fiveoldstyle", "sixoldstyle",
        "sevenoldstyle", "eightoldstyle", "nineoldstyle", "commasuperior", "threequartersemdash", "periodsuperior",
        "questionsmall", "asuperior", "bsuperior", "centsuperior", "dsuperior", "esuperior",
        "isuperior", "lsuperior", "msuperior", "nsuperior", "osuperior", "rsuperior",
        "ssuperior", "tsuperior", "ff", "ffi", "ffl", "parenleftinferior",
        "parenrightinferior", "Circumflexsmall", "hyphensuperior", "Gravesmall", "Asmall", "Bsmall",
        "Csmall", "Dsmall", "Esmall", "Fsmall", "Gsmall", "Hsmall",
        "Ismall", "Jsmall", "Ksmall", "Lsmall", "Msmall", "Nsmall",
        "Osmall", "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall",
        "Usmall", "Vsmall", "Wsmall", "Xsmall", "Ysmall", "Zsmall",
        "colonmonetary", "onefitted", "rupiah", "Tildesmall", "exclamdownsmall", "centoldstyle",
        "Lslashsmall", "Scaronsmall", "Zcaronsmall", "Dieresissmall", "Brevesmall", "Caronsmall",
        "Dotaccentsmall", "Macronsmall", "figuredash", "hypheninferior", "Ogoneksmall", "Ringsmall",
        "Cedillasmall", "questiondownsmall", "oneeighth", "threeeighths", "fiveeighths", "seveneighths",
        "onethird", "twothirds", "zerosuperior", "foursuperior", "fivesuperior", "sixsuperior",
        "sevensuperior", "eightsuperior", "ninesuperior", "zeroinferior", "oneinferior", "twoinferior",
        "threeinferior", "fourinferior", "fiveinferior", "sixinferior", "seveninferior", "eightinferior",
        "nineinferior", "centinferior", "dollarinferior", "periodinferior", "commainferior", "Agravesmall",
        "Aacutesmall", "Acircumflexsmall", "Atildesmall", "Adieresissmall", "Aringsmall", "AEsmall",
        "Ccedillasmall", "Egravesmall", "Eacutesmall", "Ecircumflexsmall", "Edieresissmall", "Igravesmall",
        "Iacutesmall", "Icircumflexsmall", "Idieresissmall", "Ethsmall", "Ntildesmall", "Ogravesmall",
        "Oacutesmall", "Ocircumflexsmall", "Otildesmall", "Odieresissmall", "OEsmall", "Oslashsmall",
        "Ugravesmall", "Uacutesmall", "Ucircumflexsmall", "Udieresissmall", "Yacutesmall", "Thornsmall",
        "Ydieresissmall", "001.000", "001.001", "001.002", "001.003", "Black",
        "Bold", "Book", "Light", "Medium", "Regular", "Roman",
        "Semibold"
    };

    /**
     * Reads the CFF data. When a parent metric is given, its glyphs (whose code is the glyph
     * index) get their CFF glyph names, or their CIDs as codes in a CID-keyed font.
     *
     * @param in the input, positioned at the start of the CFF data
     * @param parent the metric of the OpenType font, or null
     */
    public CFFMetric(SeekableInput in, Metric parent) throws IOException, FontFileFormatError {
        int major = in.readUnsignedByte();
        in.readUnsignedByte();
        int hdrSize = in.readUnsignedByte();
        if (major != 1) {
            throw new FontFileFormatError("Unsupported CFF version " + major);
        }
        in.seek(hdrSize);
        readINDEXData(in); // font names
        Array topDicts = readINDEXData(in);
        strings = readINDEXData(in);
        globalSubrs = readINDEXData(in);
        if (topDicts.length() == 0) {
            throw new FontFileFormatError("CFF data holds no font");
        }
        Hashtable top = readDict((byte[]) topDicts.get(0));

        double[] v = (double[]) top.get(new Integer(17));
        if (v == null) {
            throw new FontFileFormatError("CFF font without CharStrings");
        }
        charstringsOffset = (long) v[0];
        v = (double[]) top.get(new Integer(1206));
        if (v != null) {
            charstringType = (int) v[0];
        }
        v = (double[]) top.get(new Integer(1230));
        if (v != null) {
            isCIDFont = true;
            registry = getString((int) v[0]);
            ordering = getString((int) v[1]);
            supplement = (int) v[2];
        }
        v = (double[]) top.get(new Integer(18));
        if (v != null) {
            privateDictOffset = (long) v[1];
            byte[] priv = new byte[(int) v[0]];
            in.seek(privateDictOffset);
            in.readFully(priv);
            double[] subrs = (double[]) readDict(priv).get(new Integer(19));
            if (subrs != null) {
                localSubrsOffset = (long) subrs[0];
            }
        }

        in.seek(charstringsOffset);
        int numGlyphs = readINDEXElementsCount(in);
        v = (double[]) top.get(new Integer(15));
        if (v == null || v[0] <= 2) {
            throw new FontFileFormatError("Support for OpenType/CFF fonts with predefined charset not implemented yet");
        }
        readCharset(in, (long) v[0], numGlyphs);

        if (parent != null) {
            parent.isCIDFont = isCIDFont;
            for (int uc = 1; uc < 0x10000; uc++) {
                CharMetrics cm = parent.ucm((char) uc);
                // each glyph is visited once: under the character it was first mapped from
                if (cm == null || cm.uc != uc || cm.c < 0 || cm.c >= numGlyphs) {
                    continue;
                }
                if (isCIDFont) {
                    cm.c = charset[cm.c];
                } else {
                    cm.n = getString(charset[cm.c]);
                }
            }
        }
    }

    private void readCharset(SeekableInput in, long offset, int numGlyphs) throws IOException, FontFileFormatError {
        charset = new int[numGlyphs];
        in.seek(offset);
        int format = in.readUnsignedByte();
        for (int gid = 1; gid < numGlyphs; ) {
            if (format == 0) {
                charset[gid++] = in.readUnsignedShort();
                continue;
            }
            if (format != 1 && format != 2) {
                throw new FontFileFormatError("Unknown CFF charset format " + format);
            }
            int first = in.readUnsignedShort();
            int left = format == 1 ? in.readUnsignedByte() : in.readUnsignedShort();
            for (int i = 0; i <= left && gid < numGlyphs; i++) {
                charset[gid++] = first + i;
            }
        }
        if (!isCIDFont) {
            for (int gid = 0; gid < numGlyphs; gid++) {
                glyphIndex.put(getString(charset[gid]), new Integer(gid));
            }
        }
    }

    /**
     * @return the string a SID stands for.
     */
    private String getString(int sid) {
        if (sid < STANDARD_STRINGS.length) {
            return STANDARD_STRINGS[sid];
        }
        byte[] s = (byte[]) strings.get(sid - STANDARD_STRINGS.length);
        return s == null ? ".notdef" : new String(s, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a DICT: maps each operator (12 x as 1200 + x) to its operands.
     */
    private static Hashtable readDict(byte[] d) throws FontFileFormatError {
        Hashtable dict = new Hashtable();
        double[] operands = new double[48];
        int n = 0;
        for (int i = 0; i < d.length; ) {
            int b = d[i] & 255;
            if (b <= 21) {
                int op = b;
                i++;
                if (b == 12) {
                    op = 1200 + (d[i++] & 255);
                }
                double[] v = new double[n];
                System.arraycopy(operands, 0, v, 0, n);
                dict.put(new Integer(op), v);
                n = 0;
                continue;
            }
            if (n == operands.length) {
                throw new FontFileFormatError("Too many operands in CFF DICT");
            }
            if (b == 30) {
                // real number: nibbles 0-9, a point, E, E-, minus; 0xf ends it
                StringBuffer sb = new StringBuffer();
                boolean end = false;
                for (i++; !end && i < d.length; i++) {
                    for (int shift = 4; shift >= 0; shift -= 4) {
                        int nibble = (d[i] >> shift) & 15;
                        if (nibble <= 9) {
                            sb.append((char) ('0' + nibble));
                        } else if (nibble == 10) {
                            sb.append('.');
                        } else if (nibble == 11) {
                            sb.append('E');
                        } else if (nibble == 12) {
                            sb.append("E-");
                        } else if (nibble == 14) {
                            sb.append('-');
                        } else if (nibble == 15) {
                            end = true;
                            break;
                        }
                    }
                }
                operands[n++] = sb.length() == 0 ? 0 : Double.parseDouble(sb.toString());
            } else if (b == 28) {
                operands[n++] = (short) (((d[i + 1] & 255) << 8) | (d[i + 2] & 255));
                i += 3;
            } else if (b == 29) {
                operands[n++] = ((d[i + 1] & 255) << 24) | ((d[i + 2] & 255) << 16) | ((d[i + 3] & 255) << 8) | (d[i + 4] & 255);
                i += 5;
            } else if (b >= 32 && b <= 246) {
                operands[n++] = b - 139;
                i++;
            } else if (b >= 247 && b <= 250) {
                operands[n++] = (b - 247) * 256 + (d[i + 1] & 255) + 108;
                i += 2;
            } else if (b >= 251 && b <= 254) {
                operands[n++] = -(b - 251) * 256 - (d[i + 1] & 255) - 108;
                i += 2;
            } else {
                throw new FontFileFormatError("Invalid byte " + b + " in CFF DICT");
            }
        }
        return dict;
    }

    /**
     * Reads the INDEX at the current position.
     *
     * @return its elements as byte arrays
     */
    public Array readINDEXData(SeekableInput in) throws IOException {
        Array data = new Array();
        int count = readINDEXElementsCount(in);
        if (count == 0) {
            return data;
        }
        int offSize = readINDEXOffsetElementSize(in);
        long[] offsets = new long[count + 1];
        for (int i = 0; i <= count; i++) {
            long off = 0;
            for (int j = 0; j < offSize; j++) {
                off = (off << 8) | in.readUnsignedByte();
            }
            offsets[i] = off;
        }
        for (int i = 0; i < count; i++) {
            byte[] element = new byte[(int) (offsets[i + 1] - offsets[i])];
            in.readFully(element);
            data.put(i, element);
        }
        return data;
    }

    /**
     * Reads the element count of the INDEX at the current position.
     */
    public int readINDEXElementsCount(SeekableInput in) throws IOException {
        return in.readUnsignedShort();
    }

    /**
     * Reads the offset size of an INDEX, once its count has been read.
     */
    public int readINDEXOffsetElementSize(SeekableInput in) throws IOException {
        return in.readUnsignedByte();
    }

    /**
     * @return the CID of a glyph of a CID-keyed font; the glyph index itself otherwise.
     */
    public int getGlyphCID(int gid) {
        return isCIDFont && gid >= 0 && gid < charset.length ? charset[gid] : gid;
    }

    /**
     * Finds the components of an accented glyph that a Type 2 charstring builds by endchar with
     * four arguments (base and accent given by their standard encoding codes).
     *
     * @return the glyph indices of base and accent, or null if the glyph is not built so
     */
    public int[] composeGlyphs(byte[] charstring, Array localSubrs, Array globalSubrs) {
        if (isCIDFont || charstringType != 2) {
            return null;
        }
        Charstring cs = new Charstring();
        cs.run(charstring, localSubrs, globalSubrs, 0);
        if (cs.accent == null) {
            return null;
        }
        Integer base = (Integer) glyphIndex.get(StandardAdobeEncoding.getGlyphName(cs.accent[0]));
        Integer accent = (Integer) glyphIndex.get(StandardAdobeEncoding.getGlyphName(cs.accent[1]));
        if (base == null || accent == null) {
            return null;
        }
        return new int[] { base.intValue(), accent.intValue() };
    }

    /**
     * Follows a Type 2 charstring through its subroutines as far as its endchar, tracking only
     * the argument stack and the stem hints (which give the length of hintmask data).
     */
    private static class Charstring {
        double[] stack = new double[48];
        int sp = 0;
        int stems = 0;
        boolean done = false;
        int[] accent = null;

        void run(byte[] cs, Array lsubrs, Array gsubrs, int depth) {
            for (int i = 0; i < cs.length && !done; ) {
                int b = cs[i] & 255;
                if (b >= 32 || b == 28) {
                    double v;
                    if (b == 28) {
                        v = (short) (((cs[i + 1] & 255) << 8) | (cs[i + 2] & 255));
                        i += 3;
                    } else if (b <= 246) {
                        v = b - 139;
                        i++;
                    } else if (b <= 250) {
                        v = (b - 247) * 256 + (cs[i + 1] & 255) + 108;
                        i += 2;
                    } else if (b <= 254) {
                        v = -(b - 251) * 256 - (cs[i + 1] & 255) - 108;
                        i += 2;
                    } else {
                        v = (((cs[i + 1] & 255) << 24) | ((cs[i + 2] & 255) << 16) | ((cs[i + 3] & 255) << 8) | (cs[i + 4] & 255)) / 65536.0;
                        i += 5;
                    }
                    if (sp < stack.length) {
                        stack[sp++] = v;
                    }
                    continue;
                }
                i++;
                switch (b) {
                case 1: case 3: case 18: case 23: // stem hints
                    stems += sp / 2;
                    sp = 0;
                    break;
                case 19: case 20: // hintmask, cntrmask: arguments left are vertical stems
                    stems += sp / 2;
                    sp = 0;
                    i += (stems + 7) / 8;
                    break;
                case 10: case 29: { // callsubr, callgsubr
                    Array subrs = b == 10 ? lsubrs : gsubrs;
                    if (sp == 0 || subrs == null || depth > 10) {
                        done = true;
                        break;
                    }
                    int count = subrs.length();
                    int bias = SUBR_BIAS[count < 1240 ? 0 : count < 33900 ? 1 : 2];
                    byte[] subr = (byte[]) subrs.get((int) stack[--sp] + bias);
                    if (subr == null) {
                        done = true;
                        break;
                    }
                    run(subr, lsubrs, gsubrs, depth + 1);
                    break;
                }
                case 11: // return
                    return;
                case 14: // endchar
                    if (sp >= 4) {
                        accent = new int[] { (int) stack[sp - 2], (int) stack[sp - 1] };
                    }
                    done = true;
                    break;
                case 12: // two-byte operators
                    i++;
                    sp = 0;
                    break;
                default:
                    sp = 0;
                    break;
                }
            }
        }
    }
}
