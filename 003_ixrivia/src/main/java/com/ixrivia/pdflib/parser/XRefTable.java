/*
 * Builds a map from object number to byte offset by reading a PDF's cross-reference sections. The
 * constructor scans the last 1024 bytes backwards for the final %%EOF marker and reads the
 * startxref offset written just before it. readCrossTables then parses the xref section at that
 * offset and its trailer dictionary, and recursively each older section named by /Prev. Offsets
 * and root and info object numbers from newer sections take precedence, because those sections are
 * read first and their values are never overwritten. The nested Test class checks results against
 * expected-value resources.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.StringTokenizer;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
* This class reads cross reference table(s) from input stream.
* In result we have hashtable: integer (object number)
* to long (offset of object in stream).
*
*/

public class XRefTable {

  private static final int EOF_TAIL_SIZE = 1024;
  private static final byte[] EOF_MARKER = {'%','%','E','O','F'};

  /**
   * Zero means not yet set: readCrossTables assigns these only from the first trailer that names
   * /Root or /Info, which is the newest one, since the chain is walked backwards from startxref.
   */
  int root_id = 0;
  int info_id = 0;

  /**
   * Maps object number (Integer) to the byte offset (Long) of in-use entries; filled by
   * readCrossTables and read through getOffset.
   */
  public Hashtable obj_offset = new Hashtable();

  /**
   * Offsets (Integer) of xref sections already visited, so a /Prev chain that points back to a
   * visited section stops instead of recursing forever.
   */
  private final HashSet xref_offsets_read = new HashSet();

  public int getRoot() { return root_id; }
  public int getInfo() { return info_id; }

  /**
  * Adds leading cross reference tables into the hashtable.
  */
  public XRefTable(SeekableInput sd) throws IOException, ImageFormatException {
    // Finds where the last xref section starts; readCrossTables then fills the table from it and
    // from every section reachable through /Prev.
    int start_xref = getStartXref(sd);

    readCrossTables(start_xref, sd);
  }

  /**
  * Searches the buffer backwards for the %%EOF marker.
  * Returns the index of its first byte, or -1 if it is not found.
  */
  private int getEOFMarker(byte[] buf) {

    // curr_char_token is the buffer index aligned with the last marker byte, and curr_pos_token is
    // the marker byte being compared; the buffer byte compared sits (4 - curr_pos_token) before
    // curr_char_token. Scanning from the end finds the last %%EOF. For a buffer of length n ending
    // "...%%EOF\n", index n-1 fails, then index n-2 matches F, O, E, %, % back to n-6, which is
    // returned.
    int curr_char_token = buf.length-1;
    int curr_pos_token  = EOF_MARKER.length-1;

    while(true) {
      if(curr_char_token < 0) break;

      if(buf[curr_char_token-(EOF_MARKER.length-1-curr_pos_token)] != EOF_MARKER[curr_pos_token]) { // curr_char != EOF_MARKER[curr_token]
        // A partial match failed: move back past the bytes already matched and restart with the
        // last marker byte.
        if(curr_pos_token != (EOF_MARKER.length-1)) { // float token
          curr_char_token -= (EOF_MARKER.length-1-curr_pos_token);
          curr_pos_token = EOF_MARKER.length-1;
        } else {
          // With no partial match, step back one byte; when the marker is absent this ends the
          // loop at -1.
          curr_char_token--;
        }
      } else { // success
        if(curr_pos_token == 0){
          curr_char_token -= (EOF_MARKER.length-1);
          break;
        } else {
          curr_pos_token--;
        }
      }
    }//while
    return curr_char_token;
  }

  private int getStartXref(SeekableInput sd) throws IOException, ImageFormatException {
    long l = sd.length();
    // Only the last 1024 bytes are searched, or the whole file if it is shorter; bytes of buf that
    // the read does not fill stay zero and never match the marker.
    long start_read = (l<1024 ? 0 : l-1024);

    byte[] buf = new byte[1024];
    sd.seek(start_read);
    sd.read(buf);

    if( getEOFMarker(buf) == -1 ) throw new ImageFormatException("%%EOF marker has not been found");
      // Walks backwards from the byte before %%EOF: first it skips line breaks and other
      // non-digits, then it collects the startxref digits in reverse. For a tail
      // "startxref\n1234\n%%EOF" the digits come out as "4321" and are reversed to 1234. The
      // startxref keyword itself is not checked. If no digit precedes the marker, parsing the
      // empty string throws NumberFormatException.
      int curr_char = getEOFMarker(buf) - 1;//move to previous char

    //skip non digit characters
    while ( (curr_char >= 0) && ((buf[curr_char] < '0') || (buf[curr_char] > '9')) ) {
      curr_char--;
    }

    //parse digits
    StringBuffer sb = new StringBuffer();
    while( (curr_char >= 0) && (buf[curr_char] >= '0') && (buf[curr_char] <= '9') ) {
      sb.append((char)buf[curr_char]);
      curr_char--;
    }
    sb = sb.reverse();
    // Diagnostic trace written only when PDFOutputStream.dump is set; the same pattern recurs
    // below.
    if ( PDFOutputStream.dump != null ) PDFOutputStream.dumpprintln("<getStartXref value=\"" + sb.toString() +"\"/>");
    return Integer.parseInt(sb.toString());
  }

  /**
  * @param startxref offset of the 'xref' keyword in input stream
  * @param sd readable stream
  * @exception IOException, ImageFormatException
  */
  private void readCrossTables(int startxref, SeekableInput sd) throws IOException, ImageFormatException {
    if ( PDFOutputStream.dump != null ) PDFOutputStream.dumpprintln("<readCrossTable offset=\"" + startxref +"\">");
    xref_offsets_read.add(new Integer(startxref));
    sd.seek (startxref);
    String line = sd.readLine();

    // The line at startxref must be exactly "xref" as returned by readLine; anything else means
    // the offset does not point at an xref section.
    if ( !line.equals ("xref") )

      throw new ImageFormatException ("!Wrong xref offset " + startxref);

    String s;

    int obj_number   = 0;
    int obj_count    = 0;
    long obj_pos      = 0;
    int obj_gen      = 0;
    StringTokenizer st = null;

    while(true) {
      s = sd.readLine();
      if(s == null)
        throw new ImageFormatException ("Trailer not found after xref offset " + startxref);

      if(s.startsWith("trailer")) {
        break;
      } else {
          // Each line before "trailer" is a subsection header "first count", e.g. "0 6" gives
          // obj_number 0 and obj_count 6. It is followed by count entry lines "offset generation
          // type", where entry i describes object obj_number+i.
          obj_number = (int)ParseUtils.readDigits(s);
          obj_count = (int)ParseUtils.readDigits(s.substring(s.indexOf(" ")+1));
          for(int i = 0; i < obj_count; i++) {
          st  = new StringTokenizer(sd.readLine()," ");

          obj_pos   = ParseUtils.readDigits(st.nextToken());
          obj_gen   = (int)ParseUtils.readDigits(st.nextToken());
          // Only in-use ('n') entries are stored, and free ('f') entries are skipped. An existing
          // key is kept, so an offset from a newer section, read earlier, is not replaced by one
          // from an older section reached through /Prev.
          if((st.nextToken()).startsWith("n")) {

            // Put in the Tree
            if (!obj_offset.containsKey (new Integer(obj_number+i))) {
              obj_offset.put(new Integer(obj_number+i), new Long(obj_pos));
              if ( PDFOutputStream.dump != null ) PDFOutputStream.dumpprintln("<object number=\"" + (obj_number+i) + "\" offset=\"" + obj_pos + "\"/>");
            }
          }
        }
      }

    }//while

    // The trailer dictionary follows the "trailer" line, so it is parsed from the stream's current
    // position.
    PDFDictionary pd = (PDFDictionary)ElementParser.parse(new Lexer(sd));

    if(pd.dict.containsKey("/Encrypt"))
      throw new ImageFormatException ("Encrypted pdf files weren`t supported");

    if(pd.dict.containsKey("/Root")) {
      if(root_id == 0){
        root_id = ParseUtils.getIntFromIndirectObject((PDFElement)pd.dict.get("/Root"));
        if ( PDFOutputStream.dump != null ) PDFOutputStream.dumpprintln("<Root number=\"" + root_id +"\"/>");
      }
    }

    if(pd.dict.containsKey("/Info"))
      if(info_id == 0) {
        info_id = ParseUtils.getIntFromIndirectObject((PDFElement)pd.dict.get("/Info"));
        if ( PDFOutputStream.dump != null ) PDFOutputStream.dumpprintln("<Info number=\"" + info_id +"\"/>");
      }

    if(pd.dict.containsKey("/Prev")) {
      // /Prev holds the offset of the preceding xref section. It is followed recursively unless
      // already visited, so sections are read newest first.
      int prev_xref = new Integer(((PDFNumeric)pd.dict.get("/Prev")).value).intValue();
      if (!xref_offsets_read.contains(new Integer(prev_xref)))
        readCrossTables(prev_xref, sd);
    }
    if ( PDFOutputStream.dump != null ) PDFOutputStream.dumpprintln("</readCrossTable>");
  }

  /**
  * Gets hashtable value from hashtable by int key, converts it to long value.
  *
  * @param hd the hashtable, must not be null
  * @param key key
  * @return the value
  */
  public long getLongFromHash(Hashtable hd, int key) {
    return ((Long)hd.get( new Integer(key) )).longValue();
  }

  public long getOffset(String id) {
    // The id must be a decimal object number; otherwise the Integer constructor throws
    // NumberFormatException.
    int key = (new Integer(id)).intValue();
    return getOffset(key);
  }

  public long getOffset(int key) {
    return getLongFromHash(obj_offset, key);
  }

  public String toString() {
    String result = null;

    if(obj_offset == null) return null;

    result = "<xref>\n";
    Enumeration e = obj_offset.keys();

    while(e.hasMoreElements()) {
      Integer i = (Integer)e.nextElement();
      result += ("<object number=\"" + i + "\" offset=\"" + getOffset(i.intValue()) + "\">\n");
    }

    result += "</xref>\n";

    return result;
  }

  public static void main(String[] args) throws Exception {
    // Command-line check that prints the table read from the file named by the first argument.
    System.out.println(new XRefTable(new SeekableFileInputStream(args[0])));
  }

  // Unit test

  public static final class Test extends TestCase {
    
    protected void setUp(){}

    public void
    testOneXrefHashtable(){
      try{
        
        // Each test copies a classpath PDF to 1.tst in the working directory, builds the table
        // from it and compares the result with an expected-values resource; any exception fails
        // the test.
        resourceToFile("com/ixrivia/pdflib/parser/TEST_DATA/oneXRT.pdf", "1.tst");
        
        XRefTable xrt = new XRefTable(new SeekableFileInputStream("1.tst"));
        
        if(true){
          Assert.assertTrue((new IntegerHashtable("com/ixrivia/pdflib/parser/TEST_DATA/oneXRT.test")).equals(xrt.obj_offset));
        }
        
      }catch(Exception e){
        e.printStackTrace(System.err);
        Assert.assertTrue(false);
      }
    }

    public void
    testOneXrefRoot(){
      try{
        
        resourceToFile("com/ixrivia/pdflib/parser/TEST_DATA/oneXRT.pdf", "1.tst");
        
        XRefTable xrt = new XRefTable(new SeekableFileInputStream("1.tst"));
        
        if(true){
          Hashtable root = new Hashtable();
          root.put("Root", "" + xrt.getRoot());
          // The expected file holds a line "Root <number>", compared as strings against the root
          // object number.
          Assert.assertTrue((new NameHashtable("com/ixrivia/pdflib/parser/TEST_DATA/oneRoot.test")).equals(root));
        }
        
      }catch(Exception e){
        e.printStackTrace(System.err);
        Assert.assertTrue(false);
      }
    } 
  
    public void
    testManyXrefHashtable(){
      try{
        
        resourceToFile("com/ixrivia/pdflib/parser/TEST_DATA/manyXRT.pdf", "1.tst");
        
        XRefTable xrt = new XRefTable(new SeekableFileInputStream("1.tst"));
        
        if(true){
          Assert.assertTrue((new IntegerHashtable("com/ixrivia/pdflib/parser/TEST_DATA/manyXRT.test")).equals(xrt.obj_offset));
        }
        
      }catch(Exception e){
        e.printStackTrace(System.err);
        Assert.assertTrue(false);
      }
    }
    
    public void
    testGarbageAfterEOF(){
      try{
        
        // A PDF with trailing bytes after %%EOF must still yield the expected offsets, which
        // relies on the backward marker search.
        resourceToFile("com/ixrivia/pdflib/parser/TEST_DATA/garbageAfterEOF.pdf", "1.tst");
        
        XRefTable xrt = new XRefTable(new SeekableFileInputStream("1.tst"));
        
        if(true){
          Assert.assertTrue((new IntegerHashtable("com/ixrivia/pdflib/parser/TEST_DATA/garbageAfterEOF.test")).equals(xrt.obj_offset));
        }
        
      }catch(Exception e){
        e.printStackTrace(System.err);
        Assert.assertTrue(false);
      }
    } 
    
    // - - - - -
    
    private void
    resourceToFile(String rn, String fn) throws IOException{
      
      InputStream in = ClassLoader.getSystemResourceAsStream(rn);
      try{
      FileOutputStream out = new FileOutputStream(fn);
      try{
      byte buf[] = new byte[1024];
      int i = 0;
      // Copies in 1024-byte chunks until read returns -1; the nested finally blocks close the
      // output and then the input, even on failure.
      while( (i = in.read(buf, 0, buf.length)) >= 0){
        out.write(buf, 0, i);
        }
      }finally{
      out.close();
      }
      }finally{
      in.close();
      }
      
      }
  
    class  IntegerHashtable{
      Hashtable ht;
      IntegerHashtable(String fn) throws Exception{
        DataInputStream in = new DataInputStream(ClassLoader.getSystemResourceAsStream(fn));
        ht = new Hashtable();
        String s;
        while( (s = in.readLine()) != null){
          // Each expected line is "objectNumber offset", split at the first space.
          ht.put(new Integer(s.substring(0, s.indexOf(" "))), new Long(s.substring(s.indexOf(" ") + 1)));
          }
        in.close();
        }
      boolean equals(Hashtable arg){
        // Equal sizes plus every expected key being present means the key sets match exactly;
        // values are then compared as longs.
        if(ht.size() != arg.size()){return false;}
        Enumeration e = ht.keys();
        while(e.hasMoreElements()){
          Object k = e.nextElement();
          if(!arg.containsKey(k)){return false;}
          if(((Long)ht.get(k)).longValue() != ((Long)arg.get(k)).longValue()){return false;}
          }
        return true;
        }
      }
      
    class  NameHashtable{
      Hashtable ht;
      NameHashtable(String fn) throws Exception{
        DataInputStream in = new DataInputStream(ClassLoader.getSystemResourceAsStream(fn));
        ht = new Hashtable();
        String s;
        while( (s = in.readLine()) != null){
          ht.put(s.substring(0, s.indexOf(" ")), s.substring(s.indexOf(" ") + 1));
          }
        in.close();
        }
      boolean equals(Hashtable arg){
        if(ht.size() != arg.size()){return false;}
        Enumeration e = ht.keys();
        while(e.hasMoreElements()){
          Object k = e.nextElement();
          if(!arg.containsKey(k)){return false;}
          if(!((String)ht.get(k)).equals((String)arg.get(k))){return false;}
          }
        return true;
        }
      }
    
  }

}
