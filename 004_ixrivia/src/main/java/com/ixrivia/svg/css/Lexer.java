/*
 * Splits a CSS text held in one String into tokens, one per nextToken call, giving each an integer
 * type and recording where its text starts so that getStringValue can return it. The cursor is
 * shared state: current holds the character at index parse - 1, or -1 past the end. Scanning moves
 * it through nextChar, or by shifting parse just before a nextChar call. nextIgnoreSpaces and
 * skipSpaces sit on top of nextToken and drop whitespace (17) and comment (18) tokens. The parsers
 * in this package read the type through getType and the text through getStringValue after each
 * advance.
 */
package com.ixrivia.svg.css;

import java.io.InputStreamReader;

import junit.framework.Assert;
import junit.framework.TestCase;

public class Lexer {

    /**
     * Look-ahead character: the char at index parse - 1, or -1 once the input is used up.
     */
    private int current;
    private String buffer;
    /**
     * Index of the next unread character, one past current's index; at the end it reaches
     * buffer.length() + 1, so parse - 1 is still a valid substring bound.
     */
    private int parse;
    /**
     * Type of the last token returned: -1 before the first call and for malformed input, 0 at end
     * of input.
     */
    private int type = -1;
    private int start;

    /**
     * Primes current with the first character so nextToken can dispatch on it; for an empty string
     * nextChar leaves current at -1 and parse at 1, so the first token is type 0 and
     * getStringValue gives substring(0, 0), an empty string.
     */
    public Lexer(String chain) {
        buffer = chain;
        parse = 0;
        start = 0;
        if (buffer.length() == 0) {
            nextChar();
        }
        else {
            current = nextChar();
        }
    }

    public int getType() {
        return type;
    }

    public int getStartPosition() {
        return start;
    }

    /**
     * At the end, parse is bumped once more to length + 1 and then stays there, so repeated calls
     * keep returning -1 without moving further.
     */
    private int nextChar() {
        if (parse < buffer.length()) {
            return current = buffer.charAt(parse++);
        }
        else if (parse == buffer.length()) {
            parse++;
        }
        return current = -1;
    }

    /**
     * Text from start up to but excluding the look-ahead character; e.g. after lexing "abcd",
     * start is 0 and parse is 5, giving substring(0, 4) = "abcd".
     */
    public String getStringValue() {
        return buffer.substring(start, parse - 1);
    }

    /**
     * Leaves current on the first character after the token; every branch except end of input
     * consumes at least one character, so repeated calls reach type 0.
     */
    public int nextToken() {
        int count = 0;

        start = parse - 1;
        switch (current) {
        case -1:
            type = 0;
            break;

        case 34:
        case 39:
            type = string((char) current);
            break;

        case 9:
        case 10:
        case 12:
        case 13:
        case 32:
            // A run of any isSpace characters collapses into one type 17 token.
            do {
                nextChar();
            } while (isSpace((char) current));
            type = 17;
            break;

        case 47:
            nextChar();
            // Without a following '*', the character is a type 10 token on its own; otherwise a
            // comment is scanned.
            if (current != '*') {
                type = 10;
            }
            else {
                nextChar();
                // The token restarts after the opener, so getStringValue on a comment returns its
                // body together with the closing delimiter.
                start = parse - 1;
                // scan until the closing "*/" or the end of input
                while (true) {
                    while ((current != -1) && (current != '*')) {
                        nextChar();
                    }
                    do {
                        nextChar();
                    } while ((current != -1) && (current == '*'));
                    if ((current == -1) || (current == '/')) {
                        if (current == -1) {
                            // An unterminated comment yields -1 with current already at end of
                            // input, so the following call returns 0.
                            return type = -1;
                        }
                        else {
                            nextChar();
                            type = 18;
                            return type;
                        }
                    }
                }
            }
            break;

        case 43:
            nextChar();
            type = 4;
            break;

        case 45:
            nextChar();
            type = 5;
            break;      

        case 44:
            nextChar();
            type = 6;
            break;

        case 46:
            nextChar();
            // A dot followed by a digit starts a number such as ".2" whose tail takes any isNotnum
            // characters; a second dot right after makes it invalid. A dot without a digit after
            // it is type 7.
            if ((current >= '0') && (current <= '9')) {
                while (isNotnum(current)) {
                    nextChar();
                }
                if (current == '.') {
                    nextChar();
                    return type = -1;
                }
                type = 51;
            }
            else {
                type = 7;
            }
            break;

        case 58:
            nextChar();
            type = 16;
            break;

        case 59:
            nextChar();
            type = 8;
            break;

        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            // Integer part first, then an optional fraction: a dot must be followed by a digit,
            // else the dot and that next character are consumed and -1 is returned. Then come a
            // suffix of isNotnum characters and a check for a further dot; e.g. "33.2" is type 51,
            // while "33.2.a" returns -1 after consuming "33.2.".
            nextChar();
            while ((current >= '0') && (current <= '9')) {
                nextChar();
            }
            if (current == '.') {
                nextChar();
                if ((current < '0') || (current > '9')) {
                    nextChar();
                    return type = -1;
                }
            }

            while (isNotnum(current)) {
                nextChar();
            }
            if (current == '.') {
                nextChar();
                return type = -1;
            }
            type = 51;
            break;

        case 40:
            nextChar();
            type = 14;
            break;

        case 41:
            nextChar();
            type = 15;
            break;

        case 35:
            nextChar();
            type = 27;
            break;

        case 123:
            nextChar();
            type = 1;
            break;

        case 125:
            nextChar();
            type = 2;
            break;

        case 61:
            nextChar();
            type = 3;
            break;

        case 33:
            nextChar();
            type = 23;
            break;
      
        case 64:
            nextChar();
            // The identifier at the look-ahead position is measured in place; only "import", in
            // any case, gives type 28, with parse moved onto its last character so the nextChar
            // below lands just past it, e.g. "@import url" leaves current on the space. Any other
            // word yields -1 with only its first character consumed.
            if (((count = isIdent(parse - 1)) > 0)
                && "import".equalsIgnoreCase(buffer.substring(parse - 1,
                                                              parse + count - 1))) {
                parse += count - 1;
                type = 28;
            }
            else {
                type = -1;
            }
            nextChar();
            break;            

        default:
            // Measures an identifier in place, moves parse onto its last character and reads past
            // it. An immediate '(' is folded into the token as type 52, so getStringValue then
            // returns e.g. "rgb(". A character that cannot start a name is consumed alone as -1.
            if ((count = isIdent(start)) > 0) {
                parse += count - 1;
                nextChar();
                if (current == '(') {
                    nextChar();
                    type = 52;
                    break;
                }
                type = 20;
            }
            else {
                nextChar();
                type = -1;
            }
        }
        return type;
    }

    /**
     * Calls nextToken until the result is neither whitespace (17) nor a comment (18), and returns
     * that type.
     */
    public int nextIgnoreSpaces() {
        boolean fl;

        for (fl = true; fl; ) {
            switch (nextToken()) {
            case 17:
            case 18:
                continue;
            default:
                fl = false;
            }
        }
        return type;
    }

    /**
     * Unlike nextIgnoreSpaces, this does not advance when the current token is already
     * significant; it moves on only from a whitespace or comment token.
     */
    public int skipSpaces() {
        if ((type == 17) || (type == 18)) {
            return nextIgnoreSpaces();
        }
        else {
            return type;
        }
    }

    /**
     * Length of the identifier at begin: a name-start character followed by any name characters,
     * or 0 if the first character cannot start a name; e.g. "abc-40 x" from index 0 gives 6.
     */
    private int isIdent(int begin) {
        if (begin >= buffer.length()) {
            return 0;
        }
        // The local parse shadows the field, so measuring here leaves the lexer's position
        // untouched.
        int parse = begin;
        int count = 0;

        if ((count = isNmstrt(parse)) > 0) {
            while ((count = isNmchar(++parse)) > 0) {
                parse += (count - 1);
            }
        }
        return parse - begin;
    }

    /**
     * Returns 1 for a letter in either case or a character in U+00A1..U+00FF; otherwise it returns
     * what isUnicode measures, which is 0 for anything but a backslash.
     */
    private int isNmstrt(int begin) {
        if (begin >= buffer.length()) {
            return 0;
        }
        int parse = begin;
        int count = 0;
        char ch = Character.toLowerCase(buffer.charAt(parse));

        if ((ch >= 'a' && ch <= 'z')
            || (ch >= '\u00a1' && ch <= '\u00ff')) { // FIXME W3C regexp
            parse++;
            return parse - begin;
        }
        if ((count = isUnicode(parse)) > 0) {
            parse += count;
        }
        return parse - begin;
    }

    /**
     * Same as isNmstrt but also accepts digits, '-' and '_'.
     */
    private int isNmchar(int begin) {
        if (begin >= buffer.length()) {
            return 0;
        }
        int parse = begin;
        int count = 0;
        char ch = Character.toLowerCase(buffer.charAt(parse));

        if ((ch >= 'a' && ch <= 'z')
            || (ch >= '0' && ch <= '9')
            || (ch >= '\u00a1' && ch <= '\u00ff')  // FIXME W3C regexp
            || ch == '-' || ch == '_') {
            parse++;
            return parse - begin;
        }
        if ((count = isUnicode(parse)) > 0) {
            parse += count;
        }
        return parse - begin;
    }

    /**
     * Counts the letters or digits directly after a backslash at begin, stopping at five; the
     * backslash itself is not counted.
     */
    private int isUnicode(int begin) {
        if (begin >= buffer.length()) {
            return 0;
        }
        int parse = begin;
        if (buffer.charAt(parse) == '\\') {
            while ((parse + 1 < buffer.length()) &&
                   (parse - begin < 5) &&
                   ((buffer.charAt(parse + 1) >= '0' && buffer.charAt(parse + 1) <= '9')
                    || (Character.toLowerCase(buffer.charAt(parse + 1)) >= 'a'
                        && Character.toLowerCase(buffer.charAt(parse + 1)) <= 'z'))) {
                parse++;
            }
        }
        return parse - begin;
    }

    /**
     * Characters allowed in a number's suffix: letters, digits, U+00A1..U+00FF, '-', '^' and '%';
     * the sign check rejects -1 at end of input.
     */
    private boolean isNotnum(int sym) {
        char ch = Character.toLowerCase((char) sym);
        if (sym < 0) {
            return false;
        }
        return ((ch >= 'a' && ch <= 'z')
                || (ch >= '0' && ch <= '9')
                || (ch >= '\u00a1' && ch <= '\u00ff')
                || ch == '-' || ch == '^' || ch == '%');  // FIXME W3C regexp
    }

    /**
     * Scans to the matching quote character, stepping over the character after each backslash so
     * an escaped character does not close the string. Reaching end of input first returns -1.
     */
    private int string(char quoted) {
        start = parse - 1;
        nextChar();
        for (;;) {
            if (quoted == current) {
                break;
            }
            switch (current) {
            case -1:
                return -1;
            case '\\':
                nextChar();
            }
            nextChar();
            if (quoted == current) {
                break;
            }
        }
        // Consumes the closing quote so that the token text includes both quotes.
        nextChar();
        return 19;
    }

    private static boolean isSpace(char c) {
        return (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f');
    }


    /**
     * JUnit checks of token types for identifiers, numbers, comments and strings, each run on a
     * fresh Lexer.
     */
    public final static class Test extends TestCase {

        public void testLexer() {
            Lexer lex;
      
            lex = new Lexer("abc abc a abc-40 a&");
            Assert.assertTrue(lex.nextToken() == 20);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == 20);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == 20);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == -1);

            lex = new Lexer("33 .2 33.2 33.% 33.2%pc 33a.2 33.2.a");
            Assert.assertTrue(lex.nextToken() == 51);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == 51);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == 51);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == 51);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == 51);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == -1);
            Assert.assertTrue(lex.nextToken() == 17);
            Assert.assertTrue(lex.nextToken() == -1);
      
            lex = new Lexer("/* 12345abcd */");
            Assert.assertTrue(lex.nextToken() == 18);
            lex = new Lexer("/* 12345abcd ");
            Assert.assertTrue(lex.nextToken() == -1);
      
            lex = new Lexer("\"abcd\\'dcba\"");
            Assert.assertTrue(lex.nextToken() == 19);
            lex = new Lexer("\"abcd'dcba\"");
            Assert.assertTrue(lex.nextToken() == -1);

            // getStringValue after the only token covers the whole input.
            lex = new Lexer("abcd");
            lex.nextToken();
            Assert.assertTrue(lex.getStringValue().equals("abcd"));
        }
    }

    /**
     * Reads standard input in chunks of up to 8192 chars and lexes each trimmed chunk on its own,
     * printing every token's type and text to standard error until type 0. A token split across
     * two reads is lexed as two pieces; the program exits at end of stream.
     */
    public static void main(String[] args) throws Exception {
        Lexer lexer;
        char[] buf = new char[8192];
        int len = 0;
        InputStreamReader in = new InputStreamReader(System.in);

        while (true) {
            if ((len = in.read(buf)) < 0) {
                System.exit(0);
            }
            lexer = new Lexer(new String(buf, 0, len).trim());
            while (true) {
                lexer.nextToken();
                if (lexer.getType() == 0) {
                    break;
                }
                System.err.println("[" + lexer.getType() + "] \""
                                   + lexer.getStringValue() + "\"");
            }
        }
    }
}
