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
import java.util.StringTokenizer;

import junit.framework.Assert;
import junit.framework.TestCase;

/** Store the references of objects in the PDF document.
 *  These are the offsets of objects. The
 *  XRefTable can return the offset for a given object id.
 */
public class XRefTable {
	/**
	 * Only this many trailing bytes are searched for %%EOF and the startxref number, so a longer
	 * tail after the marker makes the marker unfindable.
	 */
	private static final int EOF_TAIL_SIZE = 1024;
	private static final byte EOF_MARKER[] = {'%', '%', 'E', 'O', 'F'};

	/**
	 * Held the Hashtable with objects: obj_id --> Offset (position in a pdf file)
	 */
	public Hashtable obj_offset;

	/**
	 * Held root object id.
	 */
	int root_id = 0;

	/**
	 * Held info object id.
	 */
	int info_id = 0;

	/**
	 * Offsets of the cross tables already read.
	 */
	private Hashtable xref_offsets = new Hashtable();

	/**
	 * Create a XrefTable from the trailer of the RandomAccessFile.
	 */
	public XRefTable(SeekableInput raf) throws IOException,ImageFormatException{
	  obj_offset=new Hashtable();
		readCrossTables(getStartXref(raf),raf);
	}

	/**
	 * Return root object id.
	 */
	public int getRoot() {
		return root_id;
	}

	/**
	 * Return info object id.
	 */
	public int getInfo() {
		return info_id;
	}

	/**
	 * Return the offset of an object in the random access file.
	 */
	public long getOffset(String nobj) {
		// The id must be a decimal string; otherwise NumberFormatException is thrown.
		return getOffset(new Integer(nobj).intValue());
	}

	/**
	 * Return the offset of an object in the random access file.
	 */
	public long getOffset(int nobj) {
		return getLongFromHash(obj_offset,nobj);
	}

	/** searches the backward character sequence '%%EOF' */
	private int getEOFMarker(byte[] buf) {

		// Scans backward so the last %%EOF in the buffer wins; returns the index of its first '%',
		// or -1 when there is none.
		int find            = buf.length-1;
		int eof_marker_pos  = EOF_MARKER.length-1;

		while (find >= 0) {
			// find stays on the candidate 'F' position; the byte compared lies as many places
			// before it as characters have already matched.
			if (buf[find - (EOF_MARKER.length-1 - eof_marker_pos)] == EOF_MARKER[eof_marker_pos]) { // characters equal
				if (eof_marker_pos == 0) { // matching EOF_MARKER sequence completely found
					find -= EOF_MARKER.length-1;
					break;
				}
				eof_marker_pos--; // step backward for matching string
			} else { // characters not equal
				if (eof_marker_pos != EOF_MARKER.length-1) {
					// partial pattern matched, shift carriage to the position where the pattern starts to match
					find -= EOF_MARKER.length-1-eof_marker_pos;
					eof_marker_pos = EOF_MARKER.length-1;
				} else { // we should need to shift only one char
					find--;
				}
			}
		}
		return find;
	}

	/**
	 * Return the offset from the startxref tag.
	 */
	private int getStartXref(SeekableInput raf) throws IOException, ImageFormatException {
		long len = raf.length();
		// Reads the whole file when it is shorter than the tail size.
		long pos = len < EOF_TAIL_SIZE ? 0 : len - EOF_TAIL_SIZE;
		byte buf[] = new byte[EOF_TAIL_SIZE];
		raf.seek(pos);
		// For short files the rest of buf keeps its initial zero bytes, which match neither the
		// marker nor a digit.
		raf.read(buf);

		// find %%EOF tag
		if(getEOFMarker(buf) == -1) {
			throw new ImageFormatException("%%EOF marker has not been found");
		}
		int i = getEOFMarker(buf) - 1; // index points to the byte before %%EOF

		// skip non-digit characters before %%EOF
		while (i>=0 && (buf[i] < '0' || buf[i] > '9')) {
			i--;
		}

		// get position of StartXref
		StringBuffer xref_offset = new StringBuffer();
		// Digits are collected backward, so "1234" is gathered as "4321" and reversed below.
		while (i>=0 && buf[i] >= '0' && buf[i] <= '9') {
			xref_offset.append((char)buf[i]);
			i--;
		}
		// return StartXref
		xref_offset = xref_offset.reverse();
		if (PDFOutputStream.dump!=null) {
			PDFOutputStream.dumpprintln("<getStartXref value=\"" + xref_offset.toString() + "\"/>");
		}
		// Throws NumberFormatException when no digits precede the marker or the offset exceeds the
		// int range.
		return Integer.parseInt(xref_offset.toString());
	}

	/**
	 * Read the cross table starting with the given offset,
	 * and add object position to obj_offset.
	 */
	private void readCrossTables(int offset, SeekableInput raf) throws IOException, ImageFormatException{

		// Each table offset may be read once; this stops a /Prev chain that loops from recursing
		// forever.
		if (xref_offsets.containsKey(new Integer(offset))) {
			throw new ImageFormatException("Cross table at offset "+offset+" is referenced more than once");
		}
		xref_offsets.put(new Integer(offset), new Integer(offset));

		if (PDFOutputStream.dump!=null) {
			PDFOutputStream.dumpprintln("<readCrossTable offset=\""+offset+"\">");
		}
		raf.seek((long)offset);

		// The line at the offset must be exactly "xref"; anything else is rejected.
		if(!raf.readLine().equals("xref")){
			//something wrong
			throw new ImageFormatException("!Wrong xref offset "+offset);
		}else{

			String line=null;

			// Each subsection header is "start count", e.g. "0 6" means entries for objects 0 to 5
			// follow, one per line.
			while((line=raf.readLine())==null || !line.startsWith("trailer")){
				if(line==null){
					throw new ImageFormatException("Trailer not found after xref offset "+offset);
				}

				int startobj=(int)ParseUtils.readDigits(line);
				int numobjs=(int)ParseUtils.readDigits(line.substring(line.indexOf(" ")+1));

				for(int k=0;k<numobjs;k++){

					// An entry reads "offset generation type", e.g. "0000000017 00000 n".
					String text=raf.readLine();
					StringTokenizer st=new StringTokenizer(text," ");
					long localoffset=ParseUtils.readDigits(st.nextToken());
					int vsi = (int) ParseUtils.readDigits(st.nextToken()); //just to validate
					String vss = st.nextToken();                           //just to validate
					// Only in-use ('n') entries are stored, and an id already present is kept; the
					// table startxref points to is read first, so its offsets win over older /Prev
					// tables.
					if(vss.startsWith("n") && !obj_offset.containsKey(new Integer(startobj+k))){
						obj_offset.put(new Integer(startobj+k), new Long(localoffset));
						if (PDFOutputStream.dump!=null) {
							PDFOutputStream.dumpprintln("<object number=\""+(startobj+k)+"\" offset=\""+localoffset+"\"/>");
						}
					}

				}

			}

			// The trailer dictionary is parsed from the position right after the "trailer" line.
			PDFDictionary h = (PDFDictionary) ElementParser.parse(new Lexer(raf));

			// Rejects the document as soon as any trailer in the chain has /Encrypt.
			if(h.dict.containsKey("/Encrypt")){
				throw new ImageFormatException("Encrypted pdf files weren`t supported");
			}

			// root_id 0 means unset, so the first trailer read supplies /Root and older ones
			// cannot replace it.
			if(h.dict.containsKey("/Root") && root_id==0){
				root_id = ParseUtils.getIntFromIndirectObject((PDFElement)h.dict.get("/Root"));
				if (PDFOutputStream.dump!=null) {
					PDFOutputStream.dumpprintln("<Root number=\""+root_id+"\"/>");
				}
			}

			if(h.dict.containsKey("/Info") && info_id==0){
				info_id = ParseUtils.getIntFromIndirectObject((PDFElement)h.dict.get("/Info"));
				if (PDFOutputStream.dump!=null) {
					PDFOutputStream.dumpprintln("<Info number=\""+info_id+"\"/>");
				}
			}

			// /Prev is followed only after this table's entries are stored, keeping the
			// first-read-wins rule.
			if(h.dict.containsKey("/Prev")){
				readCrossTables(new Integer(((PDFNumeric)h.dict.get("/Prev")).value),raf);
			}

		}

		if (PDFOutputStream.dump!=null) {
			PDFOutputStream.dumpprintln("</readCrossTable>");
		}

	}

	/**
	 * Get a long from the hastable.
	 */
	public long getLongFromHash(Hashtable h,int i) {
		// Free ('f') entries are never stored, so their ids have no offset here.
		return ((Long)h.get(new Integer(i))).longValue();
	}

	/**
	 * return XRefTable contents
	 */
	public String toString() {
		String s=null;
		if (obj_offset==null) return null;
		s="<xref>\n";
		Enumeration keys=obj_offset.keys();
		while (keys.hasMoreElements()) {
			Integer k = (Integer) keys.nextElement();
			s+="<object number=\""+k+"\" offset=\""+getOffset(k.intValue())+"\">\n";
		}
		s+="</xref>\n";
		return s;
	}

	////////////////////////
	// simple test driver
	////////////////////////

	/**
	 * for debug only
	 */
	public static void main(String argv[]) throws Exception {
		System.out.println(new XRefTable(new SeekableFileInputStream(argv[0])));
	}

	////////////////////////
	// test cases
	////////////////////////

	public static final class Test extends TestCase {

    	/**
    	 * Each resource line is "key value", split at the first space.
    	 */
    	class NameHashtable {
    		Hashtable       ht;
      	NameHashtable(String path) throws Exception {
      		DataInputStream f = new DataInputStream(ClassLoader.getSystemResourceAsStream(path));
      		String s;
      		ht = new Hashtable();
      		while((s=f.readLine()) != null) {
      			ht.put(s.substring(0,s.indexOf(" ")),s.substring(s.indexOf(" ")+1));
      		}
      		f.close();
      	}
      	boolean equals(Hashtable h) {
      		// Size is compared first so extra keys in h also fail.
      		if(ht.size() != h.size()) return false;
      		Enumeration keys = ht.keys();
      		while(keys.hasMoreElements()) {
      			String key = (String)keys.nextElement();
      			if(!h.containsKey(key)) return false;
      			String value = (String)ht.get(key);
      			String value2 = (String)h.get(key);
      			if(!value.equals(value2)) return false;
      		}
      		return true;
      	}
    	}

    	class IntegerHashtable {
    		Hashtable       ht;
    		IntegerHashtable(String path) throws Exception {
    			DataInputStream f = new DataInputStream(ClassLoader.getSystemResourceAsStream(path));
    			String s; // substring(0,s.indexOf(" "))
    			ht = new Hashtable();
    			while((s=f.readLine()) != null) {
    				ht.put(new Integer(s.substring(0,s.indexOf(" "))),new Long(s.substring(s.indexOf(" ")+1)));
    			}
    			f.close();
    		}
    		boolean equals(Hashtable h) {
    			if(ht.size() != h.size()) return false;
    			Enumeration keys = ht.keys();
    			while(keys.hasMoreElements()) {
    				Integer key = (Integer)keys.nextElement();
    				if(!h.containsKey(key)) return false;
    				Long value = (Long)ht.get(key);
    				Long value2 = (Long)h.get(key);
    				if(value.longValue() != value2.longValue()) return false;
    			}
    			return true;
    		}
    	}

    	protected void setUp() {

    	}

    	/** Test to setup a right object hashtable. */
    	public void testOneXrefHashtable(){
    		try {
    			// All tests copy their input to the same "1.tst" in the working directory and
    			// overwrite it.
    			resourceToFile("com/ixrivia/pdflib/parser/TEST_DATA/oneXRT.pdf","1.tst");
    			XRefTable xrt = new XRefTable(new SeekableFileInputStream("1.tst"));
    			IntegerHashtable ht = new IntegerHashtable("com/ixrivia/pdflib/parser/TEST_DATA/oneXRT.test");
    			Assert.assertTrue(ht.equals(xrt.obj_offset));
    			xrt=null;
    		} catch(Exception e) {
    			e.printStackTrace(System.err);
    			Assert.assertTrue(false);
    		}
    	}

    	/** Test to setup a root object. */
    	public void testOneXrefRoot(){
    		try {
    			resourceToFile("com/ixrivia/pdflib/parser/TEST_DATA/oneXRT.pdf","1.tst");
    			XRefTable xrt = new XRefTable(new SeekableFileInputStream("1.tst"));
    			NameHashtable nh = new NameHashtable("com/ixrivia/pdflib/parser/TEST_DATA/oneRoot.test");
    			Hashtable h = new Hashtable();
    			h.put("Root",""+xrt.getRoot());
    			Assert.assertTrue(nh.equals(h));
    			xrt=null;
    		} catch(Exception e) {
    			e.printStackTrace(System.err);
    			Assert.assertTrue(false);
    		}
    	}

    	/** Test to setup a right object hashtable. */
    	public void testManyXrefHashtable(){
    		try {
    			resourceToFile("com/ixrivia/pdflib/parser/TEST_DATA/manyXRT.pdf","1.tst");
    			XRefTable xrt = new XRefTable(new SeekableFileInputStream("1.tst"));
    			IntegerHashtable ht = new IntegerHashtable("com/ixrivia/pdflib/parser/TEST_DATA/manyXRT.test");
    			Assert.assertTrue(ht.equals(xrt.obj_offset));
    			xrt=null;
    		} catch(Exception e) {
    			e.printStackTrace(System.err);
    			Assert.assertTrue(false);
    		}
    	}

    	/** Test to setup a right object hashtable. */
    	public void testGarbageAfterEOF(){
    		try {
    			resourceToFile("com/ixrivia/pdflib/parser/TEST_DATA/garbageAfterEOF.pdf","1.tst");
    			XRefTable xrt = new XRefTable(new SeekableFileInputStream("1.tst"));
    			IntegerHashtable ht = new IntegerHashtable("com/ixrivia/pdflib/parser/TEST_DATA/garbageAfterEOF.test");
    			Assert.assertTrue(ht.equals(xrt.obj_offset));
    			xrt=null;
    		} catch(Exception e) {
    			e.printStackTrace(System.err);
    			Assert.assertTrue(false);
    		}
    	}

      /**
       *  Copy data from the resource to the file.
       *  It means that the constructor providing a file name of an input PDF can
       *  be tested.
       */
      private void resourceToFile(String r,String f) throws IOException {
      	InputStream is = ClassLoader.getSystemResourceAsStream(r);
      	try {
      	FileOutputStream fos = new FileOutputStream(f);
      	try {
      	byte buf[] = new byte[1024];
      	int read;
      	// read returns -1 at end of stream, which ends the copy.
      	while ((read=is.read(buf,0,buf.length))>=0)
      		fos.write(buf,0,read);
      	} finally {
      	fos.close();
      	}
      	} finally {
      		is.close();
      	}
      }

    }

}
