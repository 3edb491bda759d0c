/*
 * Holds a PDF stream's dictionary with its raw bytes, undoes the encoding filters named in filters
 * by rewriting array in place, and writes the stream back out. decompress() walks filters, which
 * is a single name or an array of names, and hands each name to decompress(String), which picks
 * one decoder. Each decoder reads the current array and replaces it with its output, so filters
 * take effect in the order listed. minFilter reports the filter names that remain once Flate is
 * dropped, and write sends array through the output's compressed-stream section.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/** Class for Stream object of PDF documents. */
public class PDFStream extends PDFDictionary  {

	
	
	/**
	 * Both positions start at -1 and are not changed by the code here.
	 */
	public long streamOffset = -1;	// offset in stream 
	public long streamLength = -1;

	 PDFElement filters;
	 byte array[];
    /**
     * The new stream shares d's dictionary object rather than a copy; filters and array are left
     * unset.
     */
    public PDFStream(PDFDictionary d) {
		this.dict=d.dict;
    }

    /**
     * Set by write to how much the output grew from just before startCompressedStream to just
     * after finishCompressedStream.
     */
    public long stream_size;

    void write(com.ixrivia.pdflib.PDFOutputStream out, PDFInstance ResourceLookup, int id) throws IOException {
    	writeDict(out,ResourceLookup);
	
    	out.println("stream"); 
    	// The key for this object id is generated before any stream bytes are printed, and
    	// startSize is sampled just before the compressed section so stream_size counts only that
    	// section.
    	out.generateCurrentKey(id);
    	long startSize=out.size();
    	out.startCompressedStream();
    	out.print(array);
    	out.finishCompressedStream();
    	stream_size=out.size()-startSize;
    	out.print("endstream");
    }
    
    /**
     * Concatenates the filter names with /FlateDecode dropped: [/ASCII85Decode /FlateDecode] gives
     * "/ASCII85Decode", while /FlateDecode alone or no filters gives the empty string. Any filters
     * value other than a name or an array raises an IOException.
     */
    String minFilter() throws IOException{
    	if(filters == null)
	    return "";
    	if(filters instanceof PDFName) {
    	    String val=((PDFName)filters).value;
    	    return uncompressTill(val);
    	} else  if(filters instanceof PDFArray) {
    	    String val="";
    	    for(int i=0;i<((PDFArray)filters).array.length();i++) {
    		val+=uncompressTill(((PDFName)(((PDFArray)filters).array.get(i))).value);
    	    }
    	    return val;	    
    	} else throw new IOException("Broken filter for page");
	
    }
    String uncompressTill(String name){
	if(name.equals("/FlateDecode"))
	    return "";
	return name;
        
    }
    void decompress() throws IOException{
	if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("<decompress>");
	if(filters == null) {
	    if (PDFOutputStream.dump != null) PDFOutputStream.dumpprintln("</decompress>");
	    return ;
	}
	if(filters instanceof PDFName) {
	    String val=((PDFName)filters).value;
	    decompress(val);
	    if (PDFOutputStream.dump != null) {
			PDFOutputStream.dumpprintln("</decompress>");
	    }
	} else  if(filters instanceof PDFArray) {
	    // The loop body is empty: the condition itself applies each filter in array order and
	    // stops at the first name for which decompress(String) returns false, leaving later
	    // filters unapplied.
	    for(int i=0;i<((PDFArray)filters).array.length() &&
		    decompress(((PDFName)(((PDFArray)filters).array.get(i))).value);
		i++);
	    if (PDFOutputStream.dump != null) {
		PDFOutputStream.dumpprintln("</decompress>");
	    }
	} else {
		throw new IOException("Broken filter for page");
	}
    }

    /**
     * Returns false only for a name it does not recognise, which ends the array walk above; only
     * the ASCIIHex name is matched ignoring case.
     */
    boolean decompress(String name) throws IOException{
    	if (PDFOutputStream.dump != null) {
	    PDFOutputStream.dumpprintln("<filter name=\"" + name + "\"/>");
    	}
    	if(name.equals("/FlateDecode")) {
    	    decompressFlate();
    	} else if(name.equalsIgnoreCase("/ASCIIHEXDecode")) {
	    decompressASCIIHEX();
    	} else if(name.equals("/ASCII85Decode")) {
	    decompressASCII85();
    	} else if(name.equals("/RunLengthDecode")) {
	    decompressRunLength();
    	} else if(name.equals("/LZWDecode")) {
	} else return false;
    	return true;
    }

    void decompressFlate() throws IOException{
    	ByteArrayInputStream  bis=new ByteArrayInputStream ( this.array);
    	InflaterInputStream iis=new InflaterInputStream (bis);

    	ByteArrayOutputStream  baos=new ByteArrayOutputStream ();
    	byte [] buf=new byte[1024];
    	int count=0;
    	// read returns -1 at the end of the data, which ends the loop; each chunk of up to 1024
    	// bytes is appended in turn.
    	while((count=iis.read(buf))>0){
	    baos.write(buf,0,count);
    	}
    	iis.close();
    	this.array=baos.toByteArray();
    	baos.close();
    }

    void decompressASCIIHEX() throws IOException{

	ByteArrayOutputStream  bos=new ByteArrayOutputStream ();
	int hi=-1;
	// Characters that are not hex digits, such as spaces and the closing '>', are skipped; digits
	// pair up with the high nibble first, so "4 8 6>" gives 0x48 and then 0x60.
	for (int i=0;i<this.array.length;i++) {
	    int val;
	    if((val=hexval((char)this.array[i]))  != -1) {
		if(hi == -1) {
		hi=val;
		} else {
		    bos.write((hi<<4) + val);
		    hi=-1;
		}
	    }
	}
	// A lone trailing digit becomes the high nibble of a final byte: "6" gives 0x60.
	if(hi != -1) {
	    bos.write(hi<<4);
	}
	this.array=bos.toByteArray();
	bos.close();
    }
    /**
     * Maps a hex digit of either case to 0–15, for example 'c' to 12, and any other character to
     * -1.
     */
    private int hexval(char ch) {

	switch(ch) {
	    case 'a':
	    case 'b':
	    case 'c':
	    case 'd':
	    case 'e':
	    case 'f':
		return 10+(((int)ch)-((int)'a'));
	    case 'A':
	    case 'B':
	    case 'C':
	    case 'D':
	    case 'E':
	    case 'F':
		return 10+(((int)ch)-((int)'A'));
	    case '0':
	    case '1':
	    case '2':
	    case '3':
	    case '4':
	    case '5':
	    case '6':
	    case '7':
	    case '8':
	    case '9':
		return (((int)ch)-((int)'0'));
	}
	return -1;
    }

    /**
     * Maps '!'..'u' to the base-85 digits 0..84.
     */
    private int ascii85val(char ch) {
	if ( '!'<=ch && ch<='u' )
	    return (((int)ch)-((int)'!'));
	return -1;
    }
    /**
     * Digits are gathered five at a time in the local array, and each full group yields four
     * bytes; characters outside '!'..'u' are skipped.
     */
    void decompressASCII85() throws IOException {

	ByteArrayOutputStream  bos=new ByteArrayOutputStream ();
	int step=0;
	int [] array=new int [5];
	for (int i=0;i<this.array.length;i++) {
	    // '~' starts the end marker, so it and everything after it is ignored.
	    if(this.array[i] == '~') {
		break;
	    } else if(this.array[i] == 'z' && step == 0) {
		// 'z' stands for four zero bytes only at the start of a group; elsewhere it lies outside
		// '!'..'u' and is skipped.
		bos.write(0);
		bos.write(0);
		bos.write(0);
		bos.write(0);
	    } else {
		int val;
		if((val=ascii85val((char)this.array[i])) != -1) {
		    array[step]=val;
		    step++;
		    if(step == 5) {
			step = 0;
			int mn=0;
			// A valid group can exceed the int range and wrap, but the shifts below take only its
			// low 32 bits, which give the four bytes most significant first.
			for (int j=0;j<5;j++) {
			    mn=mn*85+array[j];
			}
			bos.write((byte)(mn>>24));
			bos.write((byte)(mn>>16));
			bos.write((byte)(mn>>8));
			bos.write((byte)mn);
		    }
		}
	    }
	}
	// A final partial group of n digits yields n-1 bytes, so a single leftover digit cannot be
	// decoded.
	if(step == 1) {
	    //broken stream
	    throw new IOException("Illegal length in ASCII85Decode.");
	}
	// Missing digits are padded with 84, the value of 'u', and only the first step-1 bytes of the
	// padded group are kept; with step 0 nothing more is written.
	for (int j=step;j<5;j++) {
	    array[j]='u'-'!';
	}
	int mn=0;
	for (int j=0;j<5;j++) {
	    mn=mn*85+array[j];
	}
	if(step == 2) {
	    bos.write((byte)(mn>>24&0xff));
	} else if(step == 3) {
	    bos.write((byte)(mn>>24&0xff));
	    bos.write((byte)(mn>>16&0xff));
	} else if(step == 4) {
	    bos.write((byte)(mn>>24&0xff));
	    bos.write((byte)(mn>>16&0xff));
	    bos.write((byte)(mn>>8&0xff));
	}
	this.array=bos.toByteArray();
	bos.close();
    }
    void decompressRunLength() throws IOException{
	ByteArrayOutputStream  bos=new ByteArrayOutputStream ();
	// A size of -1 means the next byte is a length byte.
	int size=-1;
	for (int i=0;i<this.array.length;i++) {
	    if(size == -1) {
		// The signed byte is read as a value from 0 to 255.
		size=(this.array[i]<0) ? 256+this.array[i] : this.array[i];
		// A length byte of 128 ends the data.
		if(size == 128)
		    break;
	    } else {
		if(size > 128) {
		    // repeat run: the next byte is copied 257-size times
		    size=257-size;
		    for (int j=0;j<size;j++) {
			bos.write(this.array[i]);
		    }
		    size=-1;
		} else {
		    // A length byte L below 128 copies the next L+1 bytes literally: size counts down from
		    // L and the run ends when it drops to -1.
		    bos.write(this.array[i]);
		    size--;
		}
	    }
	}
	this.array=bos.toByteArray();
	bos.close();


    }

}
