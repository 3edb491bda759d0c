package com.ixrivia.fonts;

import com.ixrivia.util.Hashtable;

import java.nio.charset.Charset;

/**
 * A single-byte encoding of a font (one subfont): up to 256 codes, each mapped to a Unicode
 * character and to the metrics of the glyph it shows.
 */
public class Encoding {
    /**
     * 0 custom, 1 the font's builtin (standard) encoding, 2 WinAnsi, 3 MacRoman, 4 MacExpert.
     */
    public int encoding_type = 0;

    /**
     * Unicode character of each code; '\0' marks a code that is not assigned.
     */
    public char[] byte2uni = new char[256];

    /**
     * Maps a Character to the Integer code it is encoded with.
     */
    public Hashtable uni2byte = new Hashtable();

    /**
     * Metrics of the glyph each code shows; null where the code has no glyph.
     */
    public CharMetrics[] table = new CharMetrics[256];

    /**
     * The next code assignCode hands out.
     */
    int nextCode = 0;

    /**
     * Code to Unicode tables of the predefined encodings; 0 where a code is undefined.
     */
    public static final char[] LATIN1 = new char[256];
    public static final char[] WINANSI = decode("Cp1252");
    public static final char[] MACROMAN;
    public static final char[] MACEXPERT;

    /**
     * Glyph names of PDF's MacRomanEncoding, by code; "" where undefined. It differs from the Mac
     * OS Roman character set: currency at 0xDB, no mathematical signs.
     */
    private static final String[] MACROMAN_NAMES = {
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quotesingle",
        "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "at", "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W",
        "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum", "underscore",
        "grave", "a", "b", "c", "d", "e", "f", "g",
        "h", "i", "j", "k", "l", "m", "n", "o",
        "p", "q", "r", "s", "t", "u", "v", "w",
        "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde", "",
        "Adieresis", "Aring", "Ccedilla", "Eacute", "Ntilde", "Odieresis", "Udieresis", "aacute",
        "agrave", "acircumflex", "adieresis", "atilde", "aring", "ccedilla", "eacute", "egrave",
        "ecircumflex", "edieresis", "iacute", "igrave", "icircumflex", "idieresis", "ntilde", "oacute",
        "ograve", "ocircumflex", "odieresis", "otilde", "uacute", "ugrave", "ucircumflex", "udieresis",
        "dagger", "degree", "cent", "sterling", "section", "bullet", "paragraph", "germandbls",
        "registered", "copyright", "trademark", "acute", "dieresis", "", "AE", "Oslash",
        "", "plusminus", "", "", "yen", "mu", "", "",
        "", "", "", "ordfeminine", "ordmasculine", "", "ae", "oslash",
        "questiondown", "exclamdown", "logicalnot", "", "florin", "", "", "guillemotleft",
        "guillemotright", "ellipsis", "space", "Agrave", "Atilde", "Otilde", "OE", "oe",
        "endash", "emdash", "quotedblleft", "quotedblright", "quoteleft", "quoteright", "divide", "",
        "ydieresis", "Ydieresis", "fraction", "currency", "guilsinglleft", "guilsinglright", "fi", "fl",
        "daggerdbl", "periodcentered", "quotesinglbase", "quotedblbase", "perthousand", "Acircumflex", "Ecircumflex", "Aacute",
        "Edieresis", "Egrave", "Iacute", "Icircumflex", "Idieresis", "Igrave", "Oacute", "Ocircumflex",
        "", "Ograve", "Uacute", "Ucircumflex", "Ugrave", "dotlessi", "circumflex", "tilde",
        "macron", "breve", "dotaccent", "ring", "cedilla", "hungarumlaut", "ogonek", "caron"
    };

    /**
     * Glyph names of MacExpertEncoding, by code; "" where undefined.
     */
    private static final String[] MACEXPERT_NAMES = {
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "space", "exclamsmall", "Hungarumlautsmall", "centoldstyle", "dollaroldstyle", "dollarsuperior", "ampersandsmall", "Acutesmall",
        "parenleftsuperior", "parenrightsuperior", "twodotenleader", "onedotenleader", "comma", "hyphen", "period", "fraction",
        "zerooldstyle", "oneoldstyle", "twooldstyle", "threeoldstyle", "fouroldstyle", "fiveoldstyle", "sixoldstyle", "sevenoldstyle",
        "eightoldstyle", "nineoldstyle", "colon", "semicolon", "", "threequartersemdash", "", "questionsmall",
        "", "", "", "", "Ethsmall", "", "", "onequarter",
        "onehalf", "threequarters", "oneeighth", "threeeighths", "fiveeighths", "seveneighths", "onethird", "twothirds",
        "", "", "", "", "", "", "ff", "fi",
        "fl", "ffi", "ffl", "parenleftinferior", "", "parenrightinferior", "Circumflexsmall", "hypheninferior",
        "Gravesmall", "Asmall", "Bsmall", "Csmall", "Dsmall", "Esmall", "Fsmall", "Gsmall",
        "Hsmall", "Ismall", "Jsmall", "Ksmall", "Lsmall", "Msmall", "Nsmall", "Osmall",
        "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall", "Usmall", "Vsmall", "Wsmall",
        "Xsmall", "Ysmall", "Zsmall", "colonmonetary", "onefitted", "rupiah", "Tildesmall", "",
        "", "asuperior", "centsuperior", "", "", "", "", "Aacutesmall",
        "Agravesmall", "Acircumflexsmall", "Adieresissmall", "Atildesmall", "Aringsmall", "Ccedillasmall", "Eacutesmall", "Egravesmall",
        "Ecircumflexsmall", "Edieresissmall", "Iacutesmall", "Igravesmall", "Icircumflexsmall", "Idieresissmall", "Ntildesmall", "Oacutesmall",
        "Ogravesmall", "Ocircumflexsmall", "Odieresissmall", "Otildesmall", "Uacutesmall", "Ugravesmall", "Ucircumflexsmall", "Udieresissmall",
        "", "eightsuperior", "fourinferior", "threeinferior", "sixinferior", "eightinferior", "seveninferior", "Scaronsmall",
        "", "centinferior", "twoinferior", "", "Dieresissmall", "", "Caronsmall", "osuperior",
        "fiveinferior", "", "commainferior", "periodinferior", "Yacutesmall", "", "dollarinferior", "",
        "", "Thornsmall", "", "nineinferior", "zeroinferior", "Zcaronsmall", "AEsmall", "Oslashsmall",
        "questiondownsmall", "oneinferior", "Lslashsmall", "", "", "", "", "",
        "", "Cedillasmall", "", "", "", "", "", "OEsmall",
        "figuredash", "hyphensuperior", "", "", "", "", "exclamdownsmall", "",
        "Ydieresissmall", "", "onesuperior", "twosuperior", "threesuperior", "foursuperior", "fivesuperior", "sixsuperior",
        "sevensuperior", "ninesuperior", "zerosuperior", "", "esuperior", "rsuperior", "tsuperior", "",
        "", "isuperior", "ssuperior", "dsuperior", "", "", "", "",
        "", "lsuperior", "Ogoneksmall", "Brevesmall", "Macronsmall", "bsuperior", "nsuperior", "msuperior",
        "commasuperior", "periodsuperior", "Dotaccentsmall", "Ringsmall", "", "", "", ""
    };

    static {
        for (int i = 0; i < 256; i++) {
            LATIN1[i] = (char) i;
        }
        GlyphList.init();
        MACROMAN = names2unicode(MACROMAN_NAMES);
        MACEXPERT = names2unicode(MACEXPERT_NAMES);
    }

    /**
     * Decodes the codes 32 to 255 (less 127) with a Java charset; undefined codes give 0.
     */
    private static char[] decode(String charset) {
        byte[] bytes = new byte[256];
        for (int i = 0; i < 256; i++) {
            bytes[i] = (byte) i;
        }
        char[] chars = new String(bytes, Charset.forName(charset)).toCharArray();
        for (int i = 0; i < 256; i++) {
            if (i < 32 || i == 127 || chars[i] == '\uFFFD') {
                chars[i] = 0;
            }
        }
        return chars;
    }

    /**
     * Maps each glyph name to its Unicode character through the default glyph list.
     */
    private static char[] names2unicode(String[] names) {
        char[] chars = new char[256];
        for (int i = 0; i < 256; i++) {
            char[] uc = names[i].length() == 0 ? null : GlyphList.dflt.getUnicodes(names[i]);
            chars[i] = uc == null ? 0 : uc[0];
        }
        return chars;
    }

    /**
     * Gives the next free code to a character. The code is taken even when the font has no glyph
     * for the character (cm null); a character already encoded keeps its first code in uni2byte.
     * Code 32 is left to the space: word spacing (PDF's Tw, PostScript's widthshow) widens it.
     *
     * @return the code assigned, or -1 if all 256 codes are taken.
     */
    public int assignCode(char uc, CharMetrics cm) {
        if (!hasRoom()) {
            return -1;
        }
        int code;
        if (uc == ' ' && byte2uni[32] == 0) {
            code = 32;
        } else {
            if (nextCode == 32) {
                nextCode++;
            }
            code = nextCode++;
        }
        byte2uni[code] = uc;
        table[code] = cm;
        Character key = new Character(uc);
        if (uc != 0 && uni2byte.get(key) == null) {
            uni2byte.put(key, new Integer(code));
        }
        return code;
    }

    /**
     * @return the code of a character, or -1 if it is not encoded.
     */
    public int getCode(char uc) {
        Integer code = (Integer) uni2byte.get(new Character(uc));
        return code == null ? -1 : code.intValue();
    }

    /**
     * @return whether assignCode has codes left.
     */
    public boolean hasRoom() {
        return nextCode < 256;
    }

    /**
     * @return the first code that has a glyph, or -1 if none has.
     */
    public int getFirstCode() {
        for (int i = 0; i < 256; i++) {
            if (table[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the last code that has a glyph, or -1 if none has.
     */
    public int getLastCode() {
        for (int i = 255; i >= 0; i--) {
            if (table[i] != null) {
                return i;
            }
        }
        return -1;
    }
}
