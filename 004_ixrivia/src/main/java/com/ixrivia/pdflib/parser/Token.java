/*
 * One lexer token: a type code from the constants below plus its text value. toString gives a
 * readable label for each code and "WRONG!" for any other byte.
 */
package com.ixrivia.pdflib.parser;

public class Token{
    public final static byte T_NOTDEF= 0;
    public final static byte T_NAME= 1;
    public final static byte T_STRING= 2;
    public final static byte T_HEX_STRING= 3;
    public final static byte T_UNSIGNED_INTEGER= 4;
    public final static byte T_R_MARKER= 5;
    public final static byte T_START_ARRAY_DELIMITER= 6;
    public final static byte T_END_ARRAY_DELIMITER= 7;
    public final static byte T_START_DICT_DELIMITER= 8;
    public final static byte T_END_DICT_DELIMITER= 9;
    public final static byte T_OBJ_MARKER= 10;
    public final static byte T_ENDOBJ_MARKER= 11;
    public final static byte T_STREAM_MARKER= 12;
    public final static byte T_STARTXREF_MARKER= 13;
    public final static byte T_SIMPLE= 14;
    
    /**
     * New tokens default to T_NOTDEF with a null value.
     */
    public byte type=T_NOTDEF;
    public String value=null;
    

    /**
     * Copies type and value, so both tokens refer to the same String.
     */
    public Token(Token src){
	type=src.type;
	value=src.value;
    }
    public Token(byte t, String v){
	type=t;
	value=v;
    } 
    
    /**
     * Marker and delimiter codes print only their kind. Name, string, hex string, simple and
     * unsigned integer codes also show value in quotes.
     */
    public String toString(){
	switch (this.type){
	    case T_NAME:       return "Name '"+value+"'";
	    case T_STRING: return "String '"+value+"'";
	    case T_HEX_STRING: return "HexString '"+value+"'";
	    case T_SIMPLE:  return "Simple '"+value+"'";
	    case T_R_MARKER:return "RMarker";
	    case T_OBJ_MARKER:return "StartObjMarker";
	    case T_ENDOBJ_MARKER:return "EndObjMarker";
	    case T_STREAM_MARKER:return "StreamMarker";
	    case T_START_DICT_DELIMITER:   return "StartDictDelimiter";
	    case T_END_DICT_DELIMITER:     return "EndDictDelimiter";
	    case T_START_ARRAY_DELIMITER:  return "StartArrayDelimiter";
	    case T_END_ARRAY_DELIMITER:    return "EndArrayDelimiter";
	    case T_STARTXREF_MARKER:return "StartXrefMarker";
	    case T_UNSIGNED_INTEGER: return "UnsignetInteger '"+value+"'";
	    case T_NOTDEF: return "notdef";
	}
	
	return "WRONG!";
    }
}
