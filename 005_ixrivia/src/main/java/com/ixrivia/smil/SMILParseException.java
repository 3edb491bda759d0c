package com.ixrivia.smil;

/**
 * Thrown for a SMIL attribute value that cannot be parsed.
 */
public class SMILParseException extends Exception
 {
  public SMILParseException (String s)
   {
    super (s);
   }
 }
