/*
 * Turns the bytes of a SeekableInput into PDF tokens one at a time for ElementParser. curchar
 * holds one character of lookahead. needReadNext tells nextToken whether that character still
 * belongs to the next token or must be replaced by a fresh read. Names, numbers and keywords stop
 * on the first character after them, while strings, brackets and dictionary delimiters end on
 * their own closing character. Escapes in literal strings are expanded here, while hex strings
 * keep their raw digits.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;

import java.io.IOException;

/**
 * Class Lexer parses tokens of PDF stream
 * 
 */
public class Lexer {
    SeekableInput raf;
    char curchar;
    /**
     * False when the previous token stopped on a character it did not use, so nextToken must not
     * read past it.
     */
    boolean needReadNext;
    Lexer(SeekableInput raf_) throws IOException {
        raf = raf_;
        needReadNext = true;
    }
    public void seek(long pos) throws IOException {
        raf.seek(pos);
    }
    /**
     * Token types: 1 name, 2 literal string, 3 hex string, 4 digit-only number, 5 R, 6 '[', 7 ']',
     * 8 '<<', 9 '>>', 10 obj, 11 endobj, 12 stream, 13 startxref, 14 true, false, null or any
     * other number.
     */
    Token nextToken() throws IOException {
        if(needReadNext) read();
        skipSpaces();
        while(curchar == '%') {
            skipComment();
            if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<skipComment/>");
        }
        if(curchar == '/') {
            needReadNext = false;
            return readName();
        } else if(curchar == '(') {
            needReadNext = true;
            return readString();
        } else if(curchar == '[') {
            needReadNext = true;
            return new Token((byte) 6, null);
        } else if(curchar == ']') {
            needReadNext = true;
            return new Token((byte) 7, null);
        } else if(curchar == '>') {
            // A lone '>' is only valid as the first half of '>>'; readHEXString consumes its own
            // closing '>'.
            if(read() == '>') {
                needReadNext = true;
                return new Token((byte) 9, null);
            }
            else throw new IOException("Broken pdf file. Dictionary is not closed.");
        }
        else if(curchar == '<') {
            // A second '<' opens a dictionary. Any other byte is already the first character of a
            // hex string.
            read();
            if(curchar == '<') {
                needReadNext = true;
                return new Token((byte) 8, null);
            } else {
                needReadNext = true;
                return readHEXString();
            }
        }
        else if(ParseUtils.isNumber(curchar)) {
            needReadNext = false;
            return readNumeric();
        }
        // keywords: R, stream, startxref, endobj, true, false, null, obj
        needReadNext = false;
        // startsWith means a word that begins with a keyword counts as that keyword, so streamX
        // reads as stream; only R must match exactly. Any other word throws.
        String s = readTillTerminal();
        if(s.equals("R")) {
            return new Token((byte) 5, null);
        } else if(s.startsWith("stream")) {
            return new Token((byte) 12, null);
        } else if(s.startsWith("startxref")) {
            return new Token((byte) 13, null);
        } else if(s.startsWith("endobj")) {
            return new Token((byte) 11, null);
        } else if(s.startsWith("true")) {
            return new Token((byte) 14, s);
        } else if(s.startsWith("false")) {
            return new Token((byte) 14, s);
        } else if(s.startsWith("null")) {
            return new Token((byte) 14, s);
        } else if(s.startsWith("obj")) {
            return new Token((byte) 10, s);
        }
        throw new IOException("Broken pdf file. Wrong token '"+s+"'");
    }
    private Token readName() throws IOException {
        String s = "/";
        read(); // skip slash
        // '{', '}' and '%' do not end a name, and #xx sequences stay undecoded. The stopping
        // character stays in curchar.
        while(!ParseUtils.isSpace(curchar) && curchar != '/' && curchar != '[' && curchar != ']' && 
              curchar != '(' && curchar != '<' && curchar != '>') {
            s += curchar;
            curchar = read();
        }
	if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<readName value=\""+s+"\"/>");
        return new Token((byte) 1, s);
    }
    private String decodeString(String s) {
        char c;
        if(s == null) return null;
        if(s.length() == 0) return "";
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            // An unknown escaped character is kept without its backslash, and a backslash before
            // an end of line drops both.
            if(c == '\\') {
                i++;
                if(i == s.length()) {
                    // a trailing backslash is kept as is
                    sb.append(c); break;
                }
                c = s.charAt(i);
                switch(c) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case '(':
                case ')':
                case '\\': sb.append(c); break;
                case '\r':
                    if((i+1) < s.length() && s.charAt(i+1) == '\n') i++;
                    break;
                case '\n': break;
                case '0': case '1': case '2': case '3':
                case '4': case '5': case '6': case '7':
                    { 
                        // Up to three octal digits form one char, so \101 gives 65, 'A'. A
                        // non-octal character ends the run early, so \7x gives char 7 followed by
                        // x.
                        c -= '0';
                        int j = 0;
                        while(j < 2 && (i+1) < s.length())
                        {
                            char d = s.charAt(i+1);
                            if('0' <= d && d <= '7') 
                                c = (char)(c * 8 + d - '0');
                            else break;
                            i++;
                            j++;
                        }
                        sb.append(c);
                    }
                    break;
                default: sb.append(c); break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    private Token readString() throws IOException {
        // br is the parenthesis depth, starting at 1 for the opening '(', so balanced inner
        // parentheses stay in the text.
        int br = 1;
        String s = "";
        read();
        // predchar is the previous raw char, with 'z' meaning none. An escaped backslash resets
        // it, so in (a\\) the last ')' closes the string, while in (a\)) the first ')' is kept.
        char predchar = 'z';
        // The first character is checked here because the loop tests only the characters it reads
        // next; () ends at once with empty text.
        if(curchar == '(') br++;
        if(curchar == ')') br--;
        while(br > 0) {
            s += curchar;
            if(curchar == '\\' && predchar == '\\') predchar = 'z'; else predchar = curchar;
            read();
            if(curchar == '(' && predchar != '\\') br++;
            if(curchar == ')' && predchar != '\\') br--;
        }
	if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<readString value=\""+s+"\"/>");
        // The closing ')' is not in s; it stays in curchar and is discarded by the next read.
        s = decodeString(s);
        return new Token((byte) 2, s);
    }
    private int hexval(int cc) {
        switch(cc) {
        case '0': case '1': case '2': case '3':
        case '4': case '5': case '6': case '7':
        case '8': case '9': return cc - '0';
        case 'A': case 'B': case 'C':
        case 'D': case 'E': case 'F': return cc - 'A' + 10;
        case 'a': case 'b': case 'c':
        case 'd': case 'e': case 'f': return cc - 'a' + 10;
        }
        return -1;
    }
    /**
     * Expects curchar on the first character after '<'. Spaces are dropped and the digits are kept
     * unchecked as text, so <0A 1b> yields "0A1b".
     */
    public Token readHEXString() throws IOException {
        String hexstr = "";
        while(curchar != '>') {
            if(!ParseUtils.isSpace(curchar))
                hexstr += curchar;
            read();
        }
	if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<readHEXString value=\""+hexstr+"\"/>");
        return new Token((byte) 3, hexstr);
    }
    /**
     * Expects curchar on '%'. Reads to a CR or LF, then past any whitespace.
     */
    public void skipComment() throws IOException {
        read();
        while(!(curchar == '\n' || curchar == '\r')) read();
        skipSpaces();
    }
    public void skipSpaces() throws IOException {
        if(ParseUtils.isSpace(curchar))
            while(ParseUtils.isSpace(read()));
    }
    public void skipEndl() throws IOException {
        // Treats CR LF as one line end. A CR followed by another byte steps the input back one
        // byte and sets curchar to '\r' again, so that byte is read anew.
        if(curchar == '\r') {
            read();
            if(curchar == '\n') return;
            long curpos = raf.getFilePointer();
            raf.seek(curpos - 1);
            curchar = '\r';
        }
    }
    public Token readNumeric() throws IOException {
        // isDigit tests only the characters after the first, so 42 gives type 4 and 1.5 gives type
        // 14.
        String n = "" + curchar;
        boolean flag = true;
        read();
        while(!ParseUtils.isTerminal(curchar)) {
            if(!ParseUtils.isDigit(curchar)) flag = false;
            n += curchar;
            read();
        }
	if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<numeric value=\""+n+"\"/>");
        if(flag) return new Token((byte) 4, n);
        return new Token((byte) 14, n);
    }
    public String readTillTerminal() throws IOException {
        String s = ""+curchar;
        while(!ParseUtils.isTerminal(read())) {
            s += curchar;
        }
        skipEndl();
	if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<tillTerminal value=\""+s+"\"/>");
        return s;
    }
    char read() throws IOException {
        curchar = (char)raf.readUnsignedByte();
        return curchar;
    }
    public static void main(String[] args) throws Exception{
	Lexer l = new Lexer(new SeekableFileInputStream(args[0]));
	Token t;
	// print tokens up to endobj, stream or startxref
	while ((t = l.nextToken()).type < 11)
	    System.out.println(t);
	// Prints the token that ended the loop. Type 14 is also above 11, so true, false, null or a
	// non-integer number stops the listing as well.
	System.out.println(t);
    }
}
