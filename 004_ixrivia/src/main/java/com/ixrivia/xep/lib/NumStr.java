/*
 * Formats positive integers as counter labels from a spec such as "(a)" or "001.". The constructor
 * splits the spec into a prefix, one letter-or-digit token and a suffix, and the token's last
 * character picks a NumFormat. Positional formats write base-ten digits from their table, with
 * optional padding and digit grouping. Alphabetic formats count through a letter table that has no
 * zero. Two others map each decimal place to its own symbols. format() first normalises the number
 * to at least 1, then wraps the result in the prefix and suffix. An empty or unrecognised token
 * falls back to plain decimal.
 */
package com.ixrivia.xep.lib;

public class NumStr {

    private String prefix;
    private String suffix;
    private NumFormat nf;

    private static abstract class NumFormat {
        abstract String format(int i);
    }

    private static class DefaultFormat extends NumFormat {
        String format(int i) {
            return df.format(i);
        }

        /**
         * A group size of Integer.MIN_VALUE is never positive, so this default never inserts
         * separators, and the one-character token "1" gives no padding.
         */
        private static NumFormat df =  new WesternArabic("1",Integer.MIN_VALUE,"");
    }

    private static abstract class RadicalFormat extends NumFormat {
        private int gsize;
        private String gsep;
        private char[] digits;
        private String padding = null;

        /**
         * Every token character except the last becomes padding, so the token "001" pads with "00"
         * up to three characters.
         */
        RadicalFormat(String spec,int gsize,String gsep) {
            this.gsize = gsize;
            this.gsep = gsep;
            digits = setupDigits();
            if (spec.length() > 1) {
                padding = spec.substring(0,spec.length()-1);
            }
        }
        abstract char[] setupDigits();
        String format(int i) {
            // Digits are appended least significant first and the buffer is reversed at the end,
            // so padding and separators are also inserted back to front.
            StringBuffer sb = new StringBuffer();
            int dl = digits.length;
            do {
                sb.append(digits[i % dl]);
            }
            while ((i /= dl) != 0);
            // Padding is added only when the number is shorter than the token. With token "001"
            // and i=7, sb is "7", so two padding characters are appended reversed, giving "700",
            // which reverses to "007".
            if (padding != null && sb.length() < padding.length()+1) {
                sb.append(new StringBuffer(padding.substring(0,padding.length()+1-sb.length())).reverse());
            }
            if (gsize > 0 && gsep.length() > 0) {
                // i2 counts the original characters, while j tracks the insertion point as
                // separators lengthen the buffer. With gsize 3 and gsep ",", 1234567 is "7654321"
                // here, becomes "765,432,1", and reverses to "1,234,567".
                for (int i2=0, j=0, l=sb.length(); i2<l; i2++, j++) {
                    if (i2 > 0 && i2 % gsize == 0) {
                        sb.insert(j,gsep);
                        j += gsep.length();
                    }
                }
            }
            return sb.reverse().toString();
        }
    }

    private static class CanjiNumeric extends RadicalFormat {
        CanjiNumeric(String spec,int gsize,String gsep) {
            super(spec,gsize,gsep);
        }
        char[] setupDigits() {
            return "\u3007\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D".toCharArray();
        }
    }

    private static class ExtendedIndicArabic extends RadicalFormat {
        ExtendedIndicArabic(String spec,int gsize,String gsep) {
            super(spec,gsize,gsep);
        }
        char[] setupDigits() {
            return "\u06F0\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9".toCharArray();
        }
    }

    private static class IndicArabic extends RadicalFormat {
        IndicArabic(String spec,int gsize,String gsep) {
            super(spec,gsize,gsep);
        }
        char[] setupDigits() {
            return "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669".toCharArray();
        }
    }

    private static class WesternArabic extends RadicalFormat {
        WesternArabic(String spec,int gsize,String gsep) {
            super(spec,gsize,gsep);
        }
        char[] setupDigits() {
            return "0123456789".toCharArray();
        }
    }

    private abstract static class AlphabeticFormat extends NumFormat {
        private char[] letters;
        AlphabeticFormat(String spec) {
            // Only the token's last character is passed on; subclasses use it to pick a case table
            // or ignore it.
            this.letters = setupLetters(spec.charAt(spec.length()-1));
        }
        abstract char[] setupLetters(char last);
        /**
         * Counts in bijective base nl, where letters stand for 1 through nl and there is no zero
         * digit. With 26 letters and i=28, (27)%26 gives index 1 and i becomes 1; the next pass
         * gives index 0 and i becomes 0. The reversed result is "AB".
         */
        String format(int i) {
            int nl = letters.length;
            StringBuffer sb = new StringBuffer();
            do {
                sb.append(letters[(i-1) % nl]);
            }
            while ((i=(i-1)/nl) != 0);
            return sb.reverse().toString();
        }
    }

    private static class CyrillicAlphabetic extends AlphabeticFormat {
        CyrillicAlphabetic(String spec) {
            super(spec);
        }

        private static char[][] letters = {
            "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F".toCharArray(), //upper
            "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043A\u043B\u043C\u043D\u043E\u043F\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F".toCharArray() //lower
        };

        char[] setupLetters(char last) {
            return letters[last == '\u0410' ? 0 : 1];
        }
    }

    private static class HiraganaIroha extends AlphabeticFormat {

        HiraganaIroha(String spec) {
            super(spec);
        }

        private static char[] letters = "\u3044\u308D\u306F\u306B\u307B\u3078\u3068\u3061\u308A\u306C\u308B\u3092\u308F\u304B\u3088\u305F\u308C\u305D\u3064\u306D\u306A\u3089\u3080\u3046\u3090\u306E\u304A\u304F\u3084\u307E\u3051\u3075\u3053\u3048\u3066\u3042\u3055\u304D\u3086\u3081\u307F\u3057\u3091\u3072\u3082\u305B\u3059".toCharArray();

        char[] setupLetters(char last) {
            return letters;
        }
    }

    private static class HiraganaAlphabetic extends AlphabeticFormat {

        HiraganaAlphabetic(String spec) {
            super(spec);
        }

        private static char[] letters = "\u3042\u3044\u3046\u3048\u304A\u304B\u304D\u304F\u3051\u3053\u3055\u3057\u3059\u305B\u305D\u305F\u3061\u3064\u3066\u3068\u306A\u306B\u306C\u306D\u306E\u306F\u3072\u3075\u3078\u307B\u307E\u307F\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308A\u308B\u308C\u308D\u308F\u3092\u3093".toCharArray();

        char[] setupLetters(char last) {
            return letters;
        }
    }

    private static class KatakanaIroha extends AlphabeticFormat {

        KatakanaIroha(String spec) {
            super(spec);
        }

        private static char[] letters = "\u30A4\u30ED\u30CF\u30CB\u30DB\u30D8\u30C8\u30C1\u30EA\u30CC\u30EB\u30F2\u30EF\u30AB\u30E8\u30BF\u30EC\u30BD\u30C4\u30CD\u30CA\u30E9\u30E0\u30A6\u30F0\u30CE\u30AA\u30AF\u30E4\u30DE\u30B1\u30D5\u30B3\u30A8\u30C6\u30A2\u30B5\u30AD\u30E6\u30E1\u30DF\u30B7\u30F1\u30D2\u30E2\u30BB\u30B9".toCharArray();

        char[] setupLetters(char last) {
            return letters;
        }
    }

    private static class KatakanaAlphabetic extends AlphabeticFormat {

        KatakanaAlphabetic(String spec) {
            super(spec);
        }

        private static char[] letters = "\u30A2\u30A4\u30A6\u30A8\u30AA\u30AB\u30AD\u30AF\u30B1\u30B3\u30B5\u30B7\u30B9\u30BB\u30BD\u30BF\u30C1\u30C4\u30C6\u30C8\u30CA\u30CB\u30CC\u30CD\u30CE\u30CF\u30D2\u30D5\u30D8\u30DB\u30DE\u30DF\u30E0\u30E1\u30E2\u30E4\u30E6\u30E8\u30E9\u30EA\u30EB\u30EC\u30ED\u30EF\u30F2\u30F3".toCharArray();

        char[] setupLetters(char last) {
            return letters;
        }
    }

    private static class EnglishAlphabetic extends AlphabeticFormat {
        EnglishAlphabetic(String spec) {
            super(spec);
        }

        private static char[][] letters = {
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray(),
            "abcdefghijklmnopqrstuvwxyz".toCharArray()
        };

        char[] setupLetters(char last) {
            // 'A' selects the upper-case row; any other character, which in practice is 'a',
            // selects the lower-case row.
            return letters[last == 'A' ? 0 : 1];
        }
    }


    private static class ArmenianTraditional extends NumFormat {

        private ArmenianTraditional() {}

        /**
         * Each row holds the nine symbols for one decimal place, units in row 0 up to thousands in
         * row 3, which is why format caps the value at 9999.
         */
        private static char[][] registers = {
            "\u0531\u0532\u0533\u0534\u0535\u0536\u0537\u0538\u0539".toCharArray(),
            "\u053A\u053B\u053C\u053D\u053E\u053F\u0540\u0541\u0542".toCharArray(),
            "\u0543\u0544\u0545\u0546\u0547\u0548\u0549\u054A\u054B".toCharArray(),
            "\u054C\u054D\u054E\u054F\u0550\u0551\u0552\u0553\u0554".toCharArray()
        };

        String format(int i) {
            if (i > 9999) i = 9999;
            StringBuffer sb = new StringBuffer();
            int reg = 0;
            for (;;) {
                // A non-zero digit appends that place's symbol and stops once no higher digits
                // remain; a zero digit only advances the place. For 205: 5 gives registers[0][4],
                // the 0 skips row 1, 2 gives registers[2][1], and the reversal puts the hundreds
                // symbol first.
                if (i % 10 != 0) {
                    sb.append(registers[reg++][i % 10 - 1]);
                    if ((i /= 10) <= 0) break;
                }
                else {
                    i /= 10;
                    reg++;
                }
            }
            return sb.reverse().toString();
        }
    }

    private static class EnglishTraditional extends NumFormat {
        EnglishTraditional(String spec) {
            // Lower case is chosen only when the token ends in 'i'.
            lcase = (spec.charAt(spec.length()-1) == 'i');
        }

          String format(int i) {
              // In pass n, RDIG[2n] is the one-symbol of the place being counted. After unit drops
              // a place, RDIG[2n+2] and RDIG[2n+1] are the one-symbol and five-symbol of the lower
              // place, used in the 9, 5 and 4 cases.
              char[] RDIG = { 'M','D','C','L','X','V','I' };
            int n = 0;
            int unit = 1000;
            StringBuffer sb = new StringBuffer();
            // Tracing 1994: one 'M' leaves 994. Then 900 gives "CM" and leaves 94, and n=1. 90
            // gives "XC" and leaves 4, and n=2. 4 gives "IV" and leaves 0, ending with "MCMXCIV".
            for (;;) {
                int base = unit;
                if (i >= base) {
                    // Repeats the one-symbol i/base times, so thousands are not limited and 4000
                    // gives "MMMM". At base 1 this writes the remaining units as repeated 'I' and
                    // the loop ends.
                    for (int j=0; j != i/base; j++) {
                        sb.append(RDIG[2*n]);
                    }
                    if (base == 1) {
                        break;
                    }
                    i = i%base;
                }
                unit /= 10;
                if (i >= (base=9*unit)) {
                    sb.append(RDIG[2*n+2]).append(RDIG[2*n]);
                    i = i%base;
                }
                if (i >= (base=5*unit)) {
                    sb.append(RDIG[2*n+1]);
                    i = i%base;
                }
                if (i >= (base=4*unit)) {
                    sb.append(RDIG[2*n+2]).append(RDIG[2*n+1]);
                    i = i%base;
                }
                if (i == 0) {
                    break;
                }
                n++;
            }
            String s = sb.toString();
            if (lcase) s = s.toLowerCase();
            return s;
        }

        private boolean lcase;
    }


    public NumStr(String spec, int gsize, String gsep) {
        char[] sc = spec.toCharArray();
        int j;
        for (j=0; j != sc.length; j++) {
            // Leading non-alphanumeric characters form the prefix. The token is the following run
            // of letters or digits, and everything after it, including any later token, becomes
            // the suffix. "(a)" gives prefix "(", token "a" and suffix ")".
            if (Character.isLetterOrDigit(sc[j])) {
                break;
            }
        }
        prefix = spec.substring(0,j);
        int ifmt = j;
        for (; j != sc.length; j++) {
            if (!Character.isLetterOrDigit(sc[j])) {
                break;
            }
        }
        suffix = spec.substring(j,sc.length);

        String fmt = spec.substring(ifmt,j);
        if (fmt.length() > 0) {

            // the last character of the format token selects the numbering system
            switch (fmt.charAt(fmt.length()-1)) {
            case '1':
                nf = new WesternArabic(fmt,gsize,gsep);
                break;
            case '\u0661':
                nf = new IndicArabic(fmt,gsize,gsep);
                break;
            case '\u06F1':
                nf = new ExtendedIndicArabic(fmt,gsize,gsep);
                break;
            case '\u4E00':
                nf = new CanjiNumeric(fmt,gsize,gsep);
                break;
            case 'A':
            case 'a':
                nf = new EnglishAlphabetic(fmt);
                break;
            case 'I':
            case 'i':
                nf = new EnglishTraditional(fmt);
                break;
            case '\u0531':
                nf = new ArmenianTraditional();
                break;
            case '\u30A2':
                nf = new KatakanaAlphabetic(fmt);
                break;
            case '\u30A4':
                nf = new KatakanaIroha(fmt);
                break;
            case '\u3042':
                nf = new HiraganaAlphabetic(fmt);
                break;
            case '\u3044':
                nf = new HiraganaIroha(fmt);
                break;
            case '\u0410':
            case '\u0430':
                nf = new CyrillicAlphabetic(fmt);
                break;
            // An unlisted final character leaves nf null, so the decimal default below is used.
            default:
                break;
            }
        }

        if (nf == null) {
            nf = new DefaultFormat();
        }
    }

    public String format(int i) {
        // Negatives are formatted by magnitude and zero becomes 1. Alphabetic formats have no
        // symbol for zero, and ArmenianTraditional's loop only ends after a non-zero digit.
        if (i < 0) {
            i = -i;
        }
        if (i == 0) {
            i = 1;
        }
        return prefix + nf.format(i) + suffix;
    }
}
