package com.ixrivia.svg;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A simple lexical analyzer for SVG data in CSS style.
 */

public class Lexer {

    // common character tables

    public static final String blanks = " \t\r\n\f";

    /**
     * A '+' ends a word but '-' and '.' do not, so "10-5" stays one word and lexes as 10 with
     * suffix "-5".
     */
    public static final String token_delimiters = blanks + "\'\"+()[]{},/:;";

    public static final String single_chars = "()[]{},/:;";
    public static final String quotes = "'\"";
    public static final String digits = "0123456789";
    public static final String hexdigits = digits + "ABCDEFabcdef";

    /**
     * An empty constructor, to be used with <code>setSource()</code>.
     */

    public Lexer() {}

    /**
     * A convenience constructor passing a source string directly.
     *
     * @param s the string containing SVG data, in CSS style.
     */

    public Lexer(String s) {
        this();
        setSource(s);
    }

    /**
     * A convenience constructor passing a source character array directly.
     * <i>Note</i>: this array is not copied. If you plan
     * to modify (change, append, etc) the data in the character array,
     * make a copy of the source array before invoking this constructor.
     *
     * @param d the character array containing SVG data, in CSS style.
     */

    public Lexer(char[] d) {
        this();
        setSource(d);
    }

    private char[] data = null;
    private int length = 0;
    private int cursor = 0;

    /**
     * Assigns the source string.
     *
     * @param s the String containing SVG data in CSS syntax.
     * @see #setSource(char[])
     * @see #setSource(char[],int,int)
     */

    public void setSource(String s) {
        setSource(s.toCharArray());
    }

    /**
     * Assigns the source as a character array. The array is not copied.
     *
     * @param d the character array containing SVG data in CSS syntax.
     * @see #setSource(java.lang.String)
     * @see #setSource(char[],int,int)
     */

    public void setSource(char[] d) {
        setSource(d,0,d.length);
    }

    /**
     * Assigns the source as a part of character array. The array is not
     * copied. Only the specified part of the array is tokenized.
     *
     * @param d the character array containing SVG data in CSS syntax.
     * @param pos the starting position of the string within the array
     * @param len the length of the string counting from the given position
     * @see #setSource(java.lang.String)
     * @see #setSource(char[])
     */

    public void setSource(char[] d, int pos, int len) {
        data = d;
        cursor = pos;
        // length is an end index, not a count: pos=4, len=3 tokenizes indices 4 to 6.
        length = pos+len;
    }

    private void skip_whitespace() {
        while(cursor<length && blanks.indexOf(data[cursor])!=-1) cursor++;
    }

    /**
     * Extracts the next lexical token from the source. After the last
     * token is extracted by the caller, all subsequent calls will
     * return end-of-data tokens (type 1).
     *
     * @param t the placeholder for the token being extracted.
     * @return a constant representing the token type. The token is
     * also described by the <code>t</code> object.
     */

    public int nextToken(Token t)
    throws SVGParseException {

        // Reset first so no value from the previous token survives into this one.
        t.reset();
        skip_whitespace();

        if(cursor>=length) {
            // end of data
            t.type = 1;
            return 1;
        }

        // Each separator is a one-character token. The default branch cannot be reached while the
        // switch covers every character of single_chars.
        if(single_chars.indexOf(data[cursor])!=-1) {
            // separator characters: ( ) [ ] { } , / : ;
            switch(data[cursor++]) {
              case '(': t.type = 2;  return 2;
              case ')': t.type = 3;  return 3;
              case '{': t.type = 6;  return 6;
              case '}': t.type = 7;  return 7;
              case '[': t.type = 4;  return 4;
              case ']': t.type = 5;  return 5;
              case ',': t.type = 8;  return 8;
              case '/': t.type = 9;  return 9;
              case ':': t.type = 10; return 10;
              case ';': t.type = 11; return 11;
            default:
                throw new SVGParseException(
                    "Internal error: unrecognized separator character"
                );
            }
        }

        if(quotes.indexOf(data[cursor])!=-1) {
            // quoted string
            char quotesym = data[cursor];
            // startpos skips the opening quote. There is no escape handling, so the first matching
            // quote ends the string.
            int startpos = ++cursor;
            for(;;) {
                // Reaching the end of data before the matching quote is an error.
                if(cursor==length) {
                    throw new SVGParseException(
                        "Unterminated quoted string"
                    );
                }
                if(data[cursor++]==quotesym) break;
            }
            // The length drops the closing quote: for 'ab' this is cursor-startpos-1 = 3-1 = 2
            // characters.
            t.stringValue = new String(data,startpos,cursor-startpos-1);
            t.type = 14;
            return 14;
        }

        // a word (possibly unquoted) or number

        int startpos = cursor++;
        // The first character is taken unconditionally. Blanks, separators and quotes were handled
        // above, so a word can begin with '+' but with no other delimiter.
        while(cursor<length&&token_delimiters.indexOf(data[cursor])==-1) {
            cursor++;
        }

        // '#' with anything other than 3 or 6 hex digits falls through and becomes an identifier,
        // e.g. "#abcd".
        if(data[startpos]=='#') {

            // check for valid RGB value
            if(cursor-startpos==7
            && hexdigits.indexOf(data[startpos+1])!=-1
            && hexdigits.indexOf(data[startpos+2])!=-1
            && hexdigits.indexOf(data[startpos+3])!=-1
            && hexdigits.indexOf(data[startpos+4])!=-1
            && hexdigits.indexOf(data[startpos+5])!=-1
            && hexdigits.indexOf(data[startpos+6])!=-1) {
                int r = Integer.parseInt(new String(data,startpos+1,2),16);
                int g = Integer.parseInt(new String(data,startpos+3,2),16);
                int b = Integer.parseInt(new String(data,startpos+5,2),16);
                // Packed as 0xRRGGBB: #FF8000 gives 255<<16 + 128<<8 + 0 = 16744448.
                t.numValue = (r<<16) + (g<<8) + b;
                t.type = 12;
                return 12;
            }

            // check for valid short RGB value
            if(cursor-startpos==4
            && hexdigits.indexOf(data[startpos+1])!=-1
            && hexdigits.indexOf(data[startpos+2])!=-1
            && hexdigits.indexOf(data[startpos+3])!=-1) {
                // Multiplying by 17 doubles the digit, e.g. A = 10*17 = 170 = 0xAA, so #F80 equals
                // #FF8800.
                int r = Integer.parseInt(new String(data,startpos+1,1),16)*17;
                int g = Integer.parseInt(new String(data,startpos+2,1),16)*17;
                int b = Integer.parseInt(new String(data,startpos+3,1),16)*17;
                t.numValue = (r<<16) + (g<<8) + b;
                t.type = 12;
                return 12;
            }

        }

        int pos = startpos;
        int sign = +1;

        // The sign is skipped only in pos. startpos stays put, so a signed word that is not a
        // number keeps its sign, e.g. "-x".
        if(data[pos]=='-') {
            // numeric prefix
            pos++;
            sign = -1;
        } else if(data[pos]=='+') {
            pos++;
        }

        // A number needs a digit, or a '.' followed by a digit, so "." or "-" alone become
        // identifiers.
        if((pos<cursor&&digits.indexOf(data[pos])!=-1)
          || (pos<cursor-1&&data[pos]=='.'&&digits.indexOf(data[pos+1])!=-1)) {
            // a number
            boolean point_seen = false;
            double decimal_place = 1;
            t.numValue = 0;
            // A second '.' ends the number: "1.2.3" gives 1.2 with suffix ".3".
            for( ; pos<cursor; pos++) {
                if(digits.indexOf(data[pos])!=-1) {
                    int c = data[pos] - '0';
                    if(point_seen) {
                        decimal_place /= 10;
                        t.numValue += decimal_place*c;
                    } else {
                        t.numValue *= 10;
                        t.numValue += c;
                    }
                } else if(data[pos]=='.'&&!point_seen) {
                    point_seen = true;
                } else {
                    // anything else ends the number
                    break;
                }
            }
            t.numValue*=sign;

            // then possibly an E exponent
            if(pos<cursor && (data[pos]=='e' || data[pos]=='E') &&
            (
            (pos<cursor-1&&digits.indexOf(data[pos+1])!=-1) ||
            (pos<cursor-2&&(data[pos+1]=='+'||data[pos+1]=='-')&&
            digits.indexOf(data[pos+2])!=-1)
            ) ) {
                // The exponent is taken only if a digit or sign+digit follows, so in "1em" the
                // "em" stays a unit suffix.
                pos++;
                int expSign = +1;
                if(data[pos]=='-') {
                    // numeric prefix
                    pos++;
                    expSign = -1;
                } else if(data[pos]=='+') {
                    pos++;
                }
                int expValue = 0;
                for( ; pos<cursor; pos++) {
                    if(digits.indexOf(data[pos])!=-1) {
                        // expValue is an int; the compound assignment narrows the double product
                        // back to int.
                        expValue *= 10.0;
                        expValue += data[pos] - '0';
                    } else {
                        // anything else ends the exponent
                        break;
                    }
                }
                expValue *= expSign;
                // For example, "2.5e3" gives 2.5*10^3 = 2500.
                t.numValue *= Math.pow(10,expValue);
            }

            // Whatever remains of the word is kept as the unit, e.g. "12px" gives 12 and "px",
            // "50%" gives "%".
            if(pos!=cursor) {
                // trailing unit or other suffix
                t.stringValue = new String(data,pos,cursor-pos);
            }

            t.type = 15;
            return 15;
        }

        // identifier
        t.stringValue = new String(data,startpos,cursor-startpos);
        t.type = 13;
        return 13;
    }

    /**
     * Creates a new single token of text input.
     * The input must contain exactly one token.
     * @param text the string to parse, may use CSS-style quoted strings.
     * @throws SVGParseException if the string cannot be parsed into a
     * single token with no leftover data.
     * @return a lexer token from the specified string
     */

    public static Token getSingleToken(String text)
    throws SVGParseException {
        Lexer lexer = new Lexer(text);
        Token t = new Token();
        // Empty or all-blank input yields end of data at once and is rejected.
        if(lexer.nextToken(t)==1) {
            throw new SVGParseException("No meaningful data");
        }
        Token t1 = new Token();
        // A second token must be end of data, so "12 px" fails where "12px" succeeds.
        if(lexer.nextToken(t1)!=1) {
            throw new SVGParseException(
                "Extra tokens in \""+text.trim()+"\""
            );
        }
        return t;
    }

    /**
     * Reads standard input in chunks of up to 8192 chars and dumps tokens for each chunk
     * separately. A token split across two reads is lexed as two.
     */
    public static void main(String[] args) {

        char[] buf = new char[8192];
        int len = 0;
        Lexer lex = new Lexer();
        Token t = new Token();
        InputStreamReader in = new InputStreamReader(System.in);

        for(;;) {
            try {

                len = in.read(buf);

            } catch(IOException ioe) {
                System.err.println(ioe);
                System.exit(1);
            }
            if(len<0) System.exit(0);

            // Trimmed, so trailing newlines are dropped before lexing.
            lex.setSource(new String(buf,0,len).trim());
            try {
                do {
                    lex.nextToken(t);
                    t.dump(System.out);
                } while(t.type!=1);
            } catch(SVGParseException pe) {
                System.err.println(pe.toString());
            }
            System.out.println();
        }
    }
}
