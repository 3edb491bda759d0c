/*
 * Maps codes 0 to 255 of the Type 1 standard encoding to glyph names through one fixed 256-entry
 * table. getGlyphName is the only way in: it checks the range and empty entries first, so a caller
 * holding just a code gets either a real name or ".notdef".
 */
package com.ixrivia.fonts;

/**
 * The standard encoding of Type 1 fonts (StandardEncoding): the glyph name of each code, as the
 * accented-character operator (seac) refers to its base and accent glyphs by these codes.
 */
public class StandardAdobeEncoding {
    /**
     * Indexed directly by code with eight names a row, so row n holds codes 8n to 8n+7; codes
     * 0–31, 127 and 128–160 are all empty strings.
     */
    private static final String[] NAMES = {
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quoteright",
        "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "at", "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W",
        "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum", "underscore",
        "quoteleft", "a", "b", "c", "d", "e", "f", "g",
        "h", "i", "j", "k", "l", "m", "n", "o",
        "p", "q", "r", "s", "t", "u", "v", "w",
        "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section",
        "currency", "quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl",
        "", "endash", "dagger", "daggerdbl", "periodcentered", "", "paragraph", "bullet",
        "quotesinglbase", "quotedblbase", "quotedblright", "guillemotright", "ellipsis", "perthousand", "", "questiondown",
        "", "grave", "acute", "circumflex", "tilde", "macron", "breve", "dotaccent",
        "dieresis", "", "ring", "cedilla", "", "hungarumlaut", "ogonek", "caron",
        "emdash", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "AE", "", "ordfeminine", "", "", "", "",
        "Lslash", "Oslash", "OE", "ordmasculine", "", "", "", "",
        "", "ae", "", "", "", "dotlessi", "", "",
        "lslash", "oslash", "oe", "germandbls", "", "", "", ""
    };

    /**
     * @return the glyph name of the code, or ".notdef" for an undefined or out-of-range code.
     */
    public static String getGlyphName(int code) {
        // The range test comes first, so NAMES is only indexed with 0 to 255; code 300 or -1
        // returns ".notdef" without touching the array, and code 128 finds an empty entry and also
        // returns ".notdef".
        if (code < 0 || code > 255 || NAMES[code].length() == 0) {
            return ".notdef";
        }
        // Code 65 gives "A"; code 39 gives "quoteright", not the ASCII name "quotesingle", which
        // this encoding puts at 169.
        return NAMES[code];
    }
}
