/*
 * Splits an attribute value into tokens, writing a type code and, for operands, an Attr value into
 * a Token. expectUnaryOp tracks whether an operand is due next, which decides whether '+' and '-'
 * are unary or binary; in shorthand mode they are always unary and div and mod are not recognised.
 * Numbers with units become lengths in thousandths of a point, ems, percentages, angles, ratios or
 * counts; #rgb and #rrggbb become colors, and url(...) is collected as raw text into one word.
 * setSource must be called before nextToken, and main reads standard input in chunks and dumps
 * each chunk's tokens.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.xep.lib.InternalException;

import java.io.IOException;
import java.io.InputStreamReader;

/** An XML attribute value lexer configured for CSS2 acceptable grammar */

public class AttributeLexer {
    public static final String blanks=" \t\r\n";
    /**
     * '-' and '.' are not delimiters, so "sans-serif" or "10-5" stays one token; a '-' becomes its
     * own token only where a token starts.
     */
    public static final String token_delimiters=" \t\r\n'\"()+,*/";
    public static final String single_chars="-()+,*/";
    public static final String quotes="'\"";
    public static final String digits="0123456789";
    public static final String hexdigits="0123456789ABCDEFabcdef";

    public AttributeLexer() { isShorthand=false; }
    public AttributeLexer(boolean shorthand) { isShorthand=shorthand; }
    public AttributeLexer(String str, boolean shorthand) {
        this(shorthand);
        setSource(str);
    }
    public AttributeLexer(char[] str, boolean shorthand) {
        this(shorthand);
        setSource(str);
    }

    public void setSource(String str) { setSource(str.toCharArray()); }
    public void setSource(char[] str) { setSource(str, 0, str.length); }
    /**
     * length is an absolute end index, position plus count. Resetting expectUnaryOp makes a
     * leading '-' unary.
     */
    public void setSource(char[] str, int position, int _length) {
        data=str;
        cursor=position;
        length=position+_length;
        expectUnaryOp=true;
    }

    public Token nextToken() throws ParserException {
        Token t=new Token();
        nextToken(t);
        return t;
   }

    // Token types: 1 end of input, 2 '(', 4 ')', 8 ',', 16 '+', 32 '-', 64 '*', 128 '/',
    // 256 div, 512 mod, 1024 unary '+', 2048 unary '-', 4096 function name, 8192 word or number
    public int nextToken(Token t) throws ParserException {
        skip_whitespace();
        t.value=null;
        // Once the input is used up, every further call returns type 1 again.
        if(cursor>=length) return (t.type=1);
        if(single_chars.indexOf(data[cursor])!=-1) {
            switch(data[cursor++]) {
                case '(':           t.type=2; break;
                case ')':           t.type=4; break;
                case '*':           t.type=64; break;
                // In "3 - 2" the number before sets expectUnaryOp false, so '-' is binary 32; in
                // "( -2" it follows '(' and is unary 2048.
                case '-':           t.type=(expectUnaryOp||isShorthand)? 2048: 32; break;
                case '+':           t.type=(expectUnaryOp||isShorthand)? 1024: 16; break;
                case '/':           t.type=128; break;
                case ',':           t.type=8; break;
                default:            throw new InternalException("Lexer internal error: unhandled single-char token "+data[cursor-1]);
            }
            // Only ')' ends an operand; after any other single character an operand is expected
            // next.
            expectUnaryOp=t.type!=4; 
            return t.type;
        }
        // A word, number or quoted string has been read, so a following '+' or '-' is binary.
        expectUnaryOp=false;
        t.type=8192;
        if(quotes.indexOf(data[cursor])!=-1) {        // quoted string
            char quotesym=data[cursor];
            int startpos=++cursor;
            while(true) {
                // There is no escape; the string ends at the first matching quote, and reaching
                // the end first is an error.
                if(cursor==length) throw new ParserException("Unterminated quoted string");
                if(data[cursor++]==quotesym) break;
            }
            // The value excludes both quotes: cursor has passed the closing quote, hence the extra
            // -1.
            t.value=Attr.Word.create(new String(data, startpos, cursor-startpos-1));
            return t.type;
        }
        int startpos=cursor;
        while((cursor<length) && (token_delimiters.indexOf(data[cursor])==-1)) cursor++;

        if(data[startpos]=='#') { // hex color spec
            // "#ff0000" gives r=255, g=0, b=0 and an RGB color (1,0,0); equal components give a
            // grayscale. A '#' token of any other shape is returned as a plain word.
            if(cursor-startpos==7 && 
                hexdigits.indexOf(data[startpos+1])!=-1 && hexdigits.indexOf(data[startpos+2])!=-1 &&
                hexdigits.indexOf(data[startpos+3])!=-1 && hexdigits.indexOf(data[startpos+4])!=-1 &&
                hexdigits.indexOf(data[startpos+5])!=-1 && hexdigits.indexOf(data[startpos+6])!=-1) {
                int r=Integer.parseInt(new String(data, startpos+1, 2), 16);
                int g=Integer.parseInt(new String(data, startpos+3, 2), 16);
                int b=Integer.parseInt(new String(data, startpos+5, 2), 16);
                if(r==g && g==b) t.value=Attr.Color.Grayscale.create(g/255.0);
                else t.value=Attr.Color.RGB.create(r/255.0, g/255.0, b/255.0);
                return t.type;
           }
            if(cursor-startpos==4 && 
                hexdigits.indexOf(data[startpos+1])!=-1 && hexdigits.indexOf(data[startpos+2])!=-1 &&
                hexdigits.indexOf(data[startpos+3])!=-1) {
                // Multiplying by 17 repeats the hex digit: 'a' is 10, and 10*17=170, the same as
                // "aa".
                int r=Integer.parseInt(new String(data, startpos+1, 1), 16)*17;
                int g=Integer.parseInt(new String(data, startpos+2, 1), 16)*17;
                int b=Integer.parseInt(new String(data, startpos+3, 1), 16)*17;
                if(r==g && g==b) t.value=Attr.Color.Grayscale.create(g/255.0);
                else t.value=Attr.Color.RGB.create(r/255.0, g/255.0, b/255.0);
                return t.type;
           }
        }

        // A token is a word unless it starts with a digit, or with '.' followed by a digit; the
        // length check keeps startpos+1 inside the array.
        if(digits.indexOf(data[startpos])==-1 && (data[startpos]!='.' || startpos>=length-1 
            || digits.indexOf(data[startpos+1])==-1)) {
            // div and mod must be exactly three characters, so "divide" is an ordinary word.
            if(cursor-startpos==3) { 
                if(data[startpos]=='d' && data[startpos+1]=='i' && data[startpos+2]=='v' && !isShorthand) {
                    expectUnaryOp=true;
                    return (t.type=256); 
                } else if(data[startpos]=='m' && data[startpos+1]=='o' && data[startpos+2]=='d' && !isShorthand) {
                    expectUnaryOp=true;
                    return (t.type=512); 
                } else if(data[startpos]=='u' && data[startpos+1]=='r' && data[startpos+2]=='l') {
                    // Whitespace may sit between "url" and '('; without a '(' the cursor is
                    // restored and "url" is read as a plain word.
                    int saved_cursor=cursor;
                    skip_whitespace();
                    if(cursor<length && data[cursor++]=='(') {
                        skip_whitespace();
                        startpos=cursor;
                        int endpos=cursor;
                        Token next_t=new Token();

                        while(true) {
                            // Tokens are consumed until ')'; each other token moves endpos past
                            // itself, trimming trailing blanks. A quoted string is one token, so a
                            // ')' inside quotes does not close the URI.
                            switch(nextRawToken(next_t)) {
                                default: {
                                    endpos=cursor;
                                    while(endpos>startpos && blanks.indexOf(data[endpos-1])!=-1) endpos--;
                                    break;
                                }
                                case 1: {
                                    throw new ParserException("Unclosed bracket in an URI specifier");
                                }
                                case 4: {
                                    // Matching outer quotes are removed: url('a.png') yields the
                                    // word "url(a.png)".
                                    if(quotes.indexOf(data[startpos])!=-1 && endpos>startpos+1 && data[startpos]==data[endpos-1]) { // Check for quoted URL
                                        startpos++;
                                        endpos--;
                                    }
                                    t.value=Attr.Word.create("url("+(new String(data, startpos, endpos-startpos))+")");                            
                                    return t.type;
                                }
                            }
                        }
                    } 
                    else cursor=saved_cursor;
                } 
            }
            // Whitespace after the word is skipped; if '(' follows, the bracket is consumed and
            // the word becomes a function name (4096) whose first argument may take a unary sign.
            t.value=Attr.Word.create(new String(data, startpos, cursor-startpos));
            skip_whitespace();
            if(cursor<length && data[cursor]=='(') {    // function followed by left bracket
                cursor++; // skip left bracket
                expectUnaryOp=true;
                return (t.type=4096);
            }
            return t.type;
        }

        int unitpos=startpos;
        boolean point_seen=false;
        double decimal_place=1,realValue=0;
        int intValue=0;

        // Reads digits and at most one '.'; intValue holds the integer part and realValue the full
        // number. For "1.5pt" it stops at 'p' with intValue 1 and realValue 1.5; a second '.' ends
        // the scan and becomes part of the unit.
        while(unitpos<cursor) {
            if(digits.indexOf(data[unitpos])!=-1) {
                int c=data[unitpos]-'0';
                if(point_seen) {
                    decimal_place/=10;
                    realValue+=decimal_place*c;
                } else {
                    intValue*=10.0; 
                    intValue+=c;
                    realValue=intValue;
                }
            } else if(data[unitpos]=='.' && !point_seen) {
                point_seen=true;
            } else break;
            unitpos++;
        }

        // The length of the remaining unit text selects the group of units to check; an unknown
        // unit breaks out to the exception below.
        switch(cursor-unitpos) {
            case 0: 
            {
                // "2." gives a Ratio of 2.0, while "12" gives a Count of 12.
                if(point_seen) t.value=Attr.Ratio.create(realValue);
                else t.value=Attr.Count.create(intValue);
                return t.type;
            }
            case 1:
            {
                // The percentage keeps the written number, so "50%" stores 50, not 0.5.
                if(data[unitpos]=='%') t.value=Attr.Percentage.create(realValue);
                else break;
                return t.type;
            } 
            case 2:
            {
                // Lengths are stored in thousandths of a point: "1.5pt" is 1500, 1in is 72000, 1pc
                // is 12000, 1px is 600, and 1cm is round(28346.46), which is 28346.
                if(data[unitpos]=='e' && data[unitpos+1]=='m') 
                    t.value=Attr.EMLength.create(realValue);
                else if(data[unitpos]=='p' && data[unitpos+1]=='t') 
                     t.value=Attr.Length.create((int)Math.round(realValue*1000));
                else if(data[unitpos]=='i' && data[unitpos+1]=='n') 
                     t.value=Attr.Length.create((int)Math.round(realValue*72*1000));
                else if(data[unitpos]=='p' && data[unitpos+1]=='c') 
                    t.value=Attr.Length.create((int)Math.round(realValue*12*1000));
                else if(data[unitpos]=='p' && data[unitpos+1]=='x') 
                    t.value=Attr.Length.create((int)Math.round(realValue*0.6*1000));
                else if(data[unitpos]=='c' && data[unitpos+1]=='m') 
                    t.value=Attr.Length.create((int)Math.round(realValue*(72/2.54)*1000));
                else if(data[unitpos]=='m' && data[unitpos+1]=='m') 
                    t.value=Attr.Length.create((int)Math.round(realValue*(72/25.4)*1000));
                else break;
                return t.type;
            }
            case 3:
            {
                // Angles are kept in degrees: rad is multiplied by 180/pi, and grad by 0.9, so
                // 100grad gives 90.
                if(data[unitpos]=='d' && data[unitpos+1]=='e' && data[unitpos+2]=='g') 
                    t.value=Attr.Angle.create(realValue);
                else if(data[unitpos]=='r' && data[unitpos+1]=='a' && data[unitpos+2]=='d') 
                    t.value=Attr.Angle.create(realValue*180/3.14159265);
                else break;
                return t.type;
            }
            case 4:
            {
                if(data[unitpos]=='g' && data[unitpos+1]=='r' && data[unitpos+2]=='a' && data[unitpos+3]=='d') 
                    t.value=Attr.Angle.create(realValue*0.9);
                else break;
                return t.type;
            }
        }
        // Reached for a number with an unknown unit, such as "12zz" or "1.2.3".
        throw new ParserException("Incorrect structure of a numeric token: "+(new String(data, startpos, cursor-startpos)));
    }

    private void skip_whitespace() {
        while ((cursor<length) && (blanks.indexOf(data[cursor])!=-1)) cursor++;
    }

    // Inside a URI the original text is kept, so a token that does not parse as a value is raw text.
    private int nextRawToken(Token t) {
        // A token that fails to parse, such as "12zz", is taken as raw text rather than ending the
        // URI.
        try {
            return nextToken(t);
        } catch(ParserException pe) {
            return (t.type=8192);
        }
    }

    /**
     * cursor is the index of the next unread character and length is the exclusive end of the
     * input.
     */
    private char[] data=null;
    private int length=0;
    private int cursor=0;
    private boolean isShorthand=false;
    private boolean expectUnaryOp=true;

    /**
     * Each read of up to 8192 characters is tokenized on its own, so a token split between reads
     * is seen as two. Exits with 0 at end of input and 1 on a read error.
     */
    public static void main(String[] args) {
        Attr.init();
        char[] buf=new char[8192];
        int len=0;
        AttributeLexer lex=new AttributeLexer();
        Token t=new Token();
        InputStreamReader in = new InputStreamReader(System.in);
        while(true) {
            try { 
                len=in.read(buf);
            } catch (IOException ioe) {
                System.err.println(ioe);
                System.exit(1);
            }
            if(len<0) System.exit(0);
            lex.setSource(buf, 0, len);
            try {
                do {
                    lex.nextToken(t); 
                    // The end token is dumped too before the loop stops; on an error the rest of
                    // the chunk is skipped.
                    t.Dump(System.out);
                } while(t.type!=1);
            } catch(ParserException pe) {
                System.err.println(pe.toString());
            } catch(InternalException ie) {
                System.err.println(ie.toString());
            }
            System.out.println();
        }
    }
}
