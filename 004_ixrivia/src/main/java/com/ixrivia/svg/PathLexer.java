package com.ixrivia.svg;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A simple lexical analyzer for SVG path data.
 */

public class PathLexer {

    // common character tables

    public static final String blanks = " \t\r\n\f,";

    /**
     * 'e' and 'E' are not commands, so they can only appear as exponents.
     */
    public static final String commands = "MmZzLlHhVvCcSsQqTtAa";
    public static final String digits = "0123456789";

    /**
     * An empty constructor, to be used with <code>setSource()</code>.
     */

    public PathLexer() {}

    /**
     * A convenience constructor passing a source string directly.
     *
     * @param s the string containing SVG path data.
     */

    public PathLexer(String s) {
        this();
        setSource(s);
    }

    /**
     * A convenience constructor passing a source character array directly.
     * <i>Note</i>: this array is not copied. If you plan
     * to modify (change, append, etc) the data in the character array,
     * make a copy of the source array before invoking this constructor.
     *
     * @param d the character array containing SVG path data.
     */

    public PathLexer(char[] d) {
        this();
        setSource(d);
    }

    private char[] data = null;
    private int length = 0;
    private int cursor = 0;

    /**
     * Assigns the source string.
     *
     * @param s the String containing SVG path data.
     * @see #setSource(char[])
     * @see #setSource(char[],int,int)
     */

    public void setSource(String s) {
        setSource(s.toCharArray());
    }

    /**
     * Assigns the source as a character array. The array is not copied.
     *
     * @param d the character array containing SVG path data.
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
     * @param d the character array containing SVG path data.
     * @param pos the starting position of the string within the array
     * @param len the length of the string counting from the given position
     * @see #setSource(java.lang.String)
     * @see #setSource(char[])
     */

    public void setSource(char[] d, int pos, int len) {
        data = d;
        cursor = pos;
        length = pos+len;
    }

    /**
     * Commas count as blanks here, so "10,20" and "10 20" lex alike.
     */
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

        t.reset();
        skip_whitespace();

        if(cursor>=length) {
            // end of data
            t.type = 1;
            return 1;
        }

        // A command letter is always a single token, even when joined to numbers: "M10" gives "M"
        // then 10.
        if(commands.indexOf(data[cursor])!=-1) {
            // path command as identifier
            t.stringValue = ""+data[cursor++];
            t.type = 13;
            return 13;
        }

        int sign = +1;

        // Unlike Lexer, the sign is consumed from cursor. A sign not followed by a number is an
        // error, not part of an identifier.
        if(data[cursor]=='-') {
            // numeric prefix
            cursor++;
            sign = -1;
        } else if(data[cursor]=='+') {
            cursor++;
        }

        // A trailing lone '+' or '-' ends here.
        if(cursor>=length) {
            throw new SVGParseException("Premature end of data");
        }

        if(digits.indexOf(data[cursor])!=-1
          || (cursor<length-1&&data[cursor]=='.'&&digits.indexOf(data[cursor+1])!=-1)) {
            // a number
            boolean point_seen = false;
            double decimal_place = 1;
            t.numValue = 0;
            // A '-' or a second '.' ends the number, which allows packed path data: "10-5" gives
            // 10 and -5, "0.5.5" gives 0.5 and 0.5.
            for( ; cursor<length; cursor++) {
                if(digits.indexOf(data[cursor])!=-1) {
                    int c = data[cursor] - '0';
                    if(point_seen) {
                        decimal_place /= 10;
                        t.numValue += decimal_place*c;
                    } else {
                        t.numValue *= 10;
                        t.numValue += c;
                    }
                } else if(data[cursor]=='.'&&!point_seen) {
                    point_seen = true;
                } else {
                    // anything else ends the number
                    break;
                }
            }
            t.numValue*=sign;

            // then possibly an E exponent
            if(cursor<length&&(data[cursor]=='e'||data[cursor]=='E')) {
                cursor++;
                if(cursor>=length) {
                    throw new SVGParseException("Premature end of data");
                }
                int expSign = +1;
                if(data[cursor]=='-') {
                    // numeric prefix
                    cursor++;
                    expSign = -1;
                } else if(data[cursor]=='+') {
                    cursor++;
                }
                if(cursor>=length) {
                    throw new SVGParseException("Premature end of data");
                }
                if(digits.indexOf(data[cursor])==-1) {
                    throw new SVGParseException("Invalid data: digit expected");
                }
                int expValue = 0;
                for( ; cursor<length; cursor++) {
                    if(digits.indexOf(data[cursor])!=-1) {
                        // expValue is an int; the compound assignment narrows the double product
                        // back to int.
                        expValue *= 10.0;
                        expValue += data[cursor] - '0';
                    } else {
                        // anything else ends the exponent
                        break;
                    }
                }
                expValue *= expSign;
                t.numValue *= Math.pow(10,expValue);
            }

            t.type = 15;
            return 15;
        }

        // Any other character, including a sign followed by a non-digit, is rejected.
        throw new SVGParseException("Invalid data: command character or digit expected");
    }

    public static void main(String[] args) {

        char[] buf = new char[8192];
        int len = 0;
        PathLexer lex = new PathLexer();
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

            lex.setSource(buf,0,len);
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
