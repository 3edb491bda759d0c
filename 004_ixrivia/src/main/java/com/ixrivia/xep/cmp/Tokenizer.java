package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.AttList;

/**
 * Marks the line-break opportunities of a text with zero-width spaces (U+200B), which the
 * compiler then splits on. A break is allowed after a run of spaces, between ideographs, after
 * a hyphen that precedes a letter, and before a Thai leading vowel; none is made before closing
 * punctuation, after opening punctuation, or around no-break spaces.
 */
class Tokenizer {

    /**
     * The state left by the last character seen, carried from one text to the next: -1 forbids a
     * break before what follows, 0 allows none (start, or after a letter or an inline object),
     * and 1 and up allow one (1 after a space, 2 after an ideograph, 3 after a hyphen, 4 after
     * Thai).
     */
    int state = 0;

    private static final int SPACE = 1, IDEOGRAPH = 2, HYPHEN = 3, THAI = 4;
    private static final int OTHER = 5, OPEN = 6, CLOSE = 7, GLUE = 8, ZWSP = 9, THAI_LEAD = 10;

    private static int kind(char c) {
        switch (c) {
        case ' ':
            return SPACE;
        case '\u200B':
            return ZWSP;
        case '\u00A0': case '\u2007': case '\u202F': case '\u2060': case '\uFEFF':
            return GLUE;
        case '-': case '\u2010': case '\u2013':
            return HYPHEN;
        case '(': case '[': case '{': case '\u2018': case '\u201C':
        case '\u3008': case '\u300A': case '\u300C': case '\u300E': case '\u3010':
        case '\u3014': case '\u3016': case '\u3018': case '\u301A':
        case '\uFF08': case '\uFF3B': case '\uFF5B':
            return OPEN;
        case ')': case ']': case '}': case ',': case '.': case ';': case ':': case '!': case '?':
        case '\u2019': case '\u201D': case '\u3001': case '\u3002':
        case '\u3009': case '\u300B': case '\u300D': case '\u300F': case '\u3011':
        case '\u3015': case '\u3017': case '\u3019': case '\u301B':
        case '\uFF09': case '\uFF0C': case '\uFF0E': case '\uFF1A': case '\uFF1B':
        case '\uFF01': case '\uFF1F': case '\uFF3D': case '\uFF5D':
            return CLOSE;
        }
        if (c >= '\u0E40' && c <= '\u0E44')
            return THAI_LEAD;
        if (c >= '\u0E01' && c <= '\u0E5B')
            return THAI;
        if (c >= '\u2E80' && c <= '\u9FFF' || c >= '\uAC00' && c <= '\uD7A3'
            || c >= '\uF900' && c <= '\uFAFF' || c >= '\uFF01' && c <= '\uFF60')
            return IDEOGRAPH;
        return OTHER;
    }

    /**
     * @return whether a line may break between a character that left state prev and character
     * c of the given kind.
     */
    private static boolean breaks(int prev, int kind, char c) {
        if (kind == SPACE || kind == CLOSE || kind == ZWSP)
            return false;
        switch (prev) {
        case SPACE:
            return kind != GLUE;
        case IDEOGRAPH:
            return kind != GLUE;
        case HYPHEN:
            return kind == IDEOGRAPH || Character.isLetter(c);
        case THAI:
            return kind == THAI_LEAD || kind == IDEOGRAPH;
        case OTHER:
            return kind == IDEOGRAPH;
        default:
            return false;
        }
    }

    /**
     * Inserts U+200B at each break opportunity of text, including one before its first character
     * when the text that came before allows it. Thai text sets the block's Thai case.
     */
    String tokenize(AttList attlist, String text, Item.Block curBlock) {
        StringBuffer sb = new StringBuffer(text.length() + 8);
        int prev = state;
        for (int i = 0; i != text.length(); i++) {
            char c = text.charAt(i);
            int kind = kind(c);
            if (kind == THAI || kind == THAI_LEAD)
                curBlock.tt.thai_case = true;
            if (prev >= 1 && breaks(prev, kind, c))
                sb.append('\u200B');
            sb.append(c);
            switch (kind) {
            case CLOSE:
                // Ideographic closing punctuation lets the line break after it.
                prev = c >= '\u3000' ? IDEOGRAPH : OTHER;
                break;
            case OPEN:
            case GLUE:
            case ZWSP:
            case THAI_LEAD:
                prev = 0;
                break;
            default:
                prev = kind;
            }
        }
        if (text.length() != 0)
            state = prev == OTHER ? 0 : prev;
        return sb.toString();
    }
}
