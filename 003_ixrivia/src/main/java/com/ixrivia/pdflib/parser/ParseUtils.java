/*
 * Static helpers for the PDF parser. Character tests classify ASCII digits, number characters,
 * whitespace and token-ending characters. A scanner pulls the first run of digits out of a string,
 * and two lookups turn an indirect object or a table entry into an int.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.util.Hashtable;

import java.io.IOException;

/**
* This class contains convenient static methods for parsing.
*/

class ParseUtils {

  public static boolean isDigit(char c) {
    if((c >= '0') && (c <= '9')){
      return true;
    }
    return false;
  }

  public static boolean isNumber(char c) {
    if( isDigit(c) || (c == '.') || (c == '+') || (c == '-') ){
      return true;
    }
    return false;
  }

  /**
   * Skips everything up to the first digit, then collects digits until the next non-digit, so "
   * 17 3" yields 17. A string with no digit, including an empty one, yields 0. A run too long for
   * a long makes the Long constructor throw NumberFormatException.
   */
  public static long readDigits(String s) {
    String sub = "";
    int i = 0;

    int l = s.length();

    char c = l > 0 ? s.charAt(0) : ' ';
    while( i < l && !isDigit(c) ) {
      i++;
      if(i < l) c = s.charAt(i);
    }
    while( i < l && isDigit(c) ) {
      sub += c;
      i++;
      if(i < l) c = s.charAt(i);
    }
    if(sub.length() == 0) return 0;
    return (new Long(sub)).longValue();
  }

  public static int getIntFromIndirectObject(PDFElement el) throws IOException, ImageFormatException {
    if(el instanceof PDFIndirectObject) {
      return ((PDFIndirectObject)el).intValue();
    } else {
      throw new ImageFormatException("Broken indicert object " + el.toString());
    }
  }

  public static int getIntFromHash(Hashtable hd, int key) {
    return ((Integer)hd.get( new Integer(key) )).intValue();
  }

  public static boolean isSpace(char c) {
    if((c == '\t') ||
       (c == '\n') ||
       (c == '\r') ||
       (c == ' ')
      ) {
      return true;
    }
    return false;
  }

  /**
   * A token boundary is whitespace or one of the delimiter characters listed, braces included.
   */
  public static boolean isTerminal(char c) {
    if(
      (c == '}') ||
      (c == '{') ||
      (c == '%') ||
      (c == '[') ||
      (c == ']') ||
      (c == '/') ||
      (c == '(') ||
      (c == '<') ||
      (c == '>')
      || ParseUtils.isSpace(c)
     )
    {
      return true;
    }
    return false;
  }

}
