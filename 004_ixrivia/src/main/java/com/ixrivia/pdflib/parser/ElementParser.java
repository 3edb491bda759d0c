/*
 * Builds one PDF element from the tokens of a Lexer, using a stack. Plain values become elements
 * and are pushed. '[' and '<<' are pushed as marker Tokens, and the matching ']' or '>>' pops back
 * to its marker and pushes one PDFArray or PDFDictionary. An R folds the two numbers below it into
 * a PDFIndirectObject. Reading stops at stream, startxref or endobj, and the top of the stack is
 * returned, wrapped in a PDFStream when stream ended it.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.Array;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.Stack;

import java.io.IOException;

class ElementParser {
    // One method to parse PDF element pointed by argument.
    public static PDFElement parse(Lexer l) throws IOException, ImageFormatException {
	if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<parse>");
	// Mixes finished PDFElements with raw '[' and '<<' Tokens, which the closing branches use as
	// stop markers.
	Stack stack = new Stack();
	PDFElement pe = null;
	Token t;
	// The element should start with NNN 0 obj << ... or with a string, name, number or simple value
        t = l.nextToken();
        // '>>', ']', R, startxref, stream and endobj cannot start an element
        if(t.type == 9 || t.type == 7 || t.type == 5 || t.type == 13 || t.type == 12 || t.type == 11) {
            throw new IOException("Wrong PDF file.");
        }
        try {
            // stop at stream, startxref or endobj
            while(t.type != 12 && t.type != 13) {
                if(t.type == 11) break;
                // The obj token is never pushed, so the object and generation numbers stay under
                // the body and are left behind when only the top is popped at the end.
                if(t.type == 10) {
                    // obj must be preceded by exactly the object and generation numbers
                    if(stack.length() != 2) {
                        stack.pop();
                        throw new ImageFormatException("Wrong PDF file: too many tokens before object "+stack.pop()+".");
                    }
                } else if(t.type == 2) {
                    if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<pushPDFString/>");
                    stack.push(new PDFString(t.value));
                } else if(t.type == 3) {
                    if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<pushPDFHexadecimalString/>");
                    stack.push(new PDFHexString(t.value));
                } else if(t.type == 1) {
                    if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<pushPDFName/>");
                    stack.push(new PDFName(t.value));
                } else if(t.type == 14) {
                    if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<pushPDFSimple/>");
                    stack.push(new PDFSimple(t.value));
                } else if(t.type == 4) {
                    if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<pushPDFNumeric/>");
                    // Only type-4 tokens, which hold digits alone after the first character,
                    // become PDFNumeric; other numbers arrive as type 14 and become PDFSimple
                    // above.
                    stack.push(new PDFNumeric(t.value, true));
                } else if(t.type == 5) {
                    if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<pushPDFIndirectObject/>");
                    // The top is the generation number and the one below it the object number: for
                    // 12 0 R the pops give 0, then 12, and the reference keeps only "12". A
                    // PDFSimple such as 1.5 here fails the cast.
                    PDFNumeric obj = (PDFNumeric)stack.pop();
                    PDFNumeric num = (PDFNumeric)stack.pop();
                    if(obj.isUnsignedInteger || num.isUnsignedInteger)
                        stack.push(new PDFIndirectObject(num.value));
                } else {
                    if(t.type == 7) {
                        // The pops stop at the '[' marker, which is dropped, so [] gives an empty
                        // PDFArray.
                        if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<pushPDFArray/>");
                        // PDFArray
                        Object c = stack.pop();
                        Array a = new Array();
                        int i = 0;
                        while(!(c instanceof Token)) {
                            a.put(i, (PDFElement) c);
                            c = stack.pop();
                            i++;
                        }
                        // a now contains the elements in reverse order
                        int alen = a.length();
                        for(int j = 0; j < alen; j++) {
                        }
                        PDFArray pa = new PDFArray();
                        pa.array = new Array(a.length());
                        // Since i equals alen, a.get(i-j-1) undoes the reversal: for [1 2 3] the
                        // pops fill a with 3 2 1, and j=0 takes a.get(2), which is 1.
                        for(int j = 0; j < alen; j++) {
                            pa.array.put(j, a.get(i-j-1));
                        }
                        stack.push(pa);
                    } else if(t.type == 9) {
                        if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<pushPDFDictionary/>");
                        // PDFDictionary
                        Object c = stack.pop();
                        PDFDictionary pd = new PDFDictionary();
                        // Each step pops a value and then its key, until the '<<' marker ends the
                        // loop. A key with no value puts the marker or a non-name where a PDFName
                        // is cast, which throws ClassCastException.
                        while(!(c instanceof Token)) {
                            PDFName name = (PDFName)stack.pop();
                            pd.dict.put(name.value, (PDFElement) c);
                            c = stack.pop();
                        }
                        stack.push(pd);
                    } else {
                        if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<push"+t+"/>");
                        // Only '[' (6) and '<<' (8) get here, since every other type the loop
                        // meets is handled above.
                        stack.push(t);
                    }
                }
                t = l.nextToken();
            }
            if(t.type == 12) {
                pe = (PDFElement)stack.pop(); // (PDFDictionary)
                // readTillTerminal consumed the CR, LF or CR LF after the stream keyword, so the
                // file pointer is at the first byte of stream data.
                pe = new PDFStream((PDFDictionary)pe);
                ((PDFStream)pe).streamOffset = l.raf.getFilePointer();
                stack.push(pe);
            }
            pe = (PDFElement)stack.pop();
        } catch(ClassCastException e) {
            // Any failed cast, whether a bad R operand, a stray marker or a non-dictionary before
            // stream, ends as this one IOException.
            e.printStackTrace();
            throw new IOException("Broken PDF file!");
        }
	if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("</parse>");
	return pe;
    }
    public static void main(String[] args) throws Exception {
	PDFElement e = ElementParser.parse(new Lexer(new SeekableFileInputStream(args[0])));
	System.out.println(e.toString());
    }
}
