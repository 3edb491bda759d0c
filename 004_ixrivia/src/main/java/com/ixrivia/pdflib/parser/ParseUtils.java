/*
 * Static helpers for the parser: character tests for digits, whitespace and token delimiters,
 * digit scanning, and typed reads from indirect objects and integer-keyed tables.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.util.Hashtable;

import java.io.IOException;

class ParseUtils {

    public static boolean isDigit(char lastchar) {
	if(lastchar >= '0' && lastchar <= '9'){
	    return true;
	}
	return false;
    }

    /**
     * Accepts any character that may appear in a numeric token, so a lone '.' or '-' also passes.
     */
    public static boolean isNumber(char lastchar) {
	if(isDigit(lastchar) || lastchar == '.' || lastchar == '+' || lastchar == '-') {
	    return true;
	}
	return false;
    }
   /**
    * Skips everything before the first digit and returns that first run of digits: "ab12c34" gives
    * 12 and "-5" gives 5. With no digits the result is 0, and a run too long for a long makes the
    * Long constructor throw NumberFormatException.
    */
   public static long readDigits(String val) {
       String strnum="";
       int j=0;
       int strlen= val.length();
       char rc=strlen > 0 ? val.charAt(0) : ' ';
       for (; j<strlen && !isDigit(rc);j++, rc=(j<strlen ? val.charAt(j) : ' '));
      while( j<strlen && (isDigit(rc))) {
        strnum += rc;
        if(++j < strlen )
            rc=val.charAt(j);
      }
      if(strnum.length() == 0)
          return 0;
      return new Long(strnum);
    }
    public static int getIntFromIndirectObject(PDFElement el) throws IOException, ImageFormatException {
	if(el instanceof PDFIndirectObject) {
	    return ((PDFIndirectObject)el).intValue();
	} else {
	    throw new ImageFormatException("Broken indicert object "+el.toString());
	}
    }
    public static int getIntFromHash(Hashtable dict, int key) {
	return ((Integer)dict.get(new Integer(key))).intValue();
    }
    public static boolean isSpace(char lastchar) {
	// Only these four characters count as whitespace here.
	if(lastchar == '\t' || lastchar == '\n' || lastchar == '\r' || lastchar == ' ') {
	    return true;
	}
	return false;
    }
    /**
     * True for whitespace and for the delimiter characters that end a name or number token.
     */
    public static boolean isTerminal(char lastchar) {
	if(lastchar == '}' || lastchar == '{' || lastchar == '%' || lastchar =='[' || lastchar == ']'
	   || lastchar == '/' || lastchar == '(' || lastchar == '<' || lastchar == '>' || isSpace(lastchar)) {
	    return true;
	}
	return false;
    }
}
