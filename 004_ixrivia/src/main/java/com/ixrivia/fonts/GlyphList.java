package com.ixrivia.fonts;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.LineEnumerator;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.User;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

public final class GlyphList { 
	/* 
	This object represents a correspondence between glyphs and Unicode encodings. 

	The parser of glyph list file is written for any PS resource 
	which formatted as "Hex_Character_Code ; Glyph_Name".

	The class has also a static default table that corresponds to 
	the Adobe Glyph List. By default it is read from the JAR resource
	"resource:com/ixrivia/fonts/agl.txt".
	The URL can be defined by the property com.ixrivia.fonts.ADOBE_GLYPH_LIST.

	ALGORITHM

	Any suffix starting with '.' is stripped from the glyph name, then:
	    1. the glyph name is looked up in this instance's table,
	       then in the default table;
	    2. if the Glyph Name is of the format uniXXXX, where X's are 
	       hexadecimal digits, the XXXX is used to specify a character 
	       with hex code XXXX;
	    3. if glyph name is of the format uXXXX, where X's are 
	       hexadecimal digits, the XXXX is used to specify a character 
	       with hex code XXXX.
	**/

	private static final String ADOBE_GLYPH_LIST = "resource:com/ixrivia/fonts/agl.txt";
    /**
     * This table stays empty until init() has run.
     */
    public static final GlyphList dflt = new GlyphList();	// maps glyph names to Unicodes
	private Hashtable Name2Code = new Hashtable(); //property of instance

	private static boolean initialized = false;

	/**
	 * This runs at most once successfully. The property overrides the built-in resource, and a
	 * failure leaves initialized false so a later call retries.
	 */
	public static synchronized void init() {
		if (initialized) {
			return;
		}
		String glyphlist = null;
		try {
			glyphlist = User.getProperty("com.ixrivia.fonts.ADOBE_GLYPH_LIST");
			if (glyphlist == null) {
				glyphlist = ADOBE_GLYPH_LIST;
			}
			InputStream in = new URLSpec(glyphlist).openStream();
			try {
				dflt.readGlyphList(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("cannot parse " + glyphlist + ": " + e.toString());
		}
		initialized = true;
	}

	public GlyphList() {}

	/** 
	 * Construct a GlyphList from a stream.
	 * Construct and initialize a GlyphList from ascii stream.
	 * @param in the input stream to read from.
	 * @exception java.io.IOException on errors in reading from the input
	 * strem.
	 * @exception com.ixrivia.fonts.FontFileFormatError the stream is
	 * is not formatted according to the Adobe Glyph List format.
	 */
	public GlyphList(InputStream in) throws java.io.IOException, FontFileFormatError{
		this();
		readGlyphList(in);
	}

	/**
	 * Read a Glyph list from the stream.
	 * @param in the input stream to read from, which is assumed to be
	 * formated according to the Adobe Glyph List specfication.
	 * @exception java.io.IOException on errors reading from the stream.
	 * @exception com.ixrivia.fonts.FontFileFormatError if the format of the
	 * stream is wrong.
	 */
	public void readGlyphList(InputStream in) throws java.io.IOException, FontFileFormatError {
		LineEnumerator lineEnum = new LineEnumerator(in);
		int linecounter = 0;
		while (lineEnum.hasMoreLines()) {
			String line = lineEnum.nextLine();
			linecounter++;
			// Each line is "hexcode;name", and lines with fewer than two fields are skipped. The
			// char cast keeps only the low 16 bits, and a code of zero is rejected by
			// registerGlyph.
			if (line.startsWith("#", 0)) continue;
			StringTokenizer st = new StringTokenizer(line, ";");
			if (!st.hasMoreTokens()) continue;
			String code = st.nextToken().trim();
			if (!st.hasMoreTokens()) continue;
			String name = st.nextToken().trim();
			registerGlyph (name, (char) Integer.parseInt(code, 16), linecounter);
		}
	}

	/**
	 * Read a CMap from the stream.
	 * @param in the input stream to read from, which is assumed to be
	 * a CMap (CID map) file.
	 * @exception java.io.IOException on errors reading from the stream.
	 * @exception com.ixrivia.fonts.FontFileFormatError if the format of the
	 * stream is wrong.
	 */
	public void readCMap(InputStream in) throws java.io.IOException, FontFileFormatError {
		LineEnumerator lineEnum = new LineEnumerator(in);
		String line;
		if (!lineEnum.hasMoreLines()) {
			throw new FontFileFormatError("Empty file");
		}
		line = lineEnum.nextLine();
		// The first line must carry the PostScript header.
		if (!line.startsWith("%!PS-Adobe-3.0")) {
			throw new FontFileFormatError("File does not appear to be a CMap");
		}
		int linecounter = 1;
		// The state is 0 outside any block, 1 inside cidchar and 2 inside cidrange. Splitting on
		// angle brackets turns "<0041>" into "0041".
		int where = 0;
		String code = null;
		String codeLo = null, codeHi = null;
		while (lineEnum.hasMoreLines()) {
			line = lineEnum.nextLine();
			linecounter++;
			int idx = line.indexOf('%');
			if (idx != -1) {
				line = line.substring(0, idx);
			}
			StringTokenizer st = new StringTokenizer(line, " <>");
			while (st.hasMoreTokens()) {
				String tk = st.nextToken().trim();
				switch (where) {
				case 0:
					if ("begincidchar".equals(tk)) {
						where = 1;
						code = null;
					} else if ("begincidrange".equals(tk)) {
						where = 2;
						codeHi = codeLo = null;
					}
					break;
				case 1:
					if ("endcidchar".equals(tk)) {
						where = 0;
						break;
					}
					// cidchar entries come in pairs of a hex code and a CID, and the CID becomes
					// the glyph name.
					if (code == null) {
						code = tk;
					} else {
						char ch = (char) Integer.parseInt(code, 16);
						registerGlyph(tk, ch, linecounter);
						code = null;
					}
					break;
				case 2:
					if ("endcidrange".equals(tk)) {
						where = 0;
						break;
					}
					// cidrange entries are triples of low, high and a decimal first CID. For
					// example, "<0041> <0043> 10" registers "10", "11" and "12" as 0x41, 0x42 and
					// 0x43.
					if (codeLo == null) {
						codeLo = tk;
					} else if (codeHi == null) {
						codeHi = tk;
					} else {
						char chLo = (char) Integer.parseInt(codeLo, 16);
						char chHi = (char) Integer.parseInt(codeHi, 16);
						int cid = Integer.parseInt(tk, 10);
						while (chLo<=chHi) {
							String s = Integer.toString(cid++);
							char c = chLo++;
							registerGlyph(s, c, linecounter); 
							if (c == chHi) break;
						}
						codeLo = codeHi = null;
					}
					break;
				}
			}
		}
	}

	/**
	 * A zero character is rejected. A repeated name is prepended to, so defining the name with A
	 * and then B yields {B, A}.
	 */
	private void registerGlyph (String name, char ch, int lineno)  throws FontFileFormatError {
		if (ch == 0) {
			throw new FontFileFormatError ("[Line " + lineno + "]: glyph '" + name + "' has an invalid Unicode number");
		}
		char[] chobj = (char[]) Name2Code.get(name); //previous definition
		char[] newchobj = null;
		if (chobj != null) {
			newchobj = new char[chobj.length + 1];
			for(int i=0; i<chobj.length; i++) newchobj[i+1] = chobj[i];
		} else {
			newchobj = new char[1];
		}
		newchobj[0] = ch;
		Name2Code.put (name, newchobj); // add new char for that glyph
	}

	/**
	 * This looks only in this instance's table, with no suffix stripping.
	 */
	public char[] getUserUnicode(String glyph) {
		Object chobj = Name2Code.get(glyph);
		return (char[]) chobj;
	}

	public char[] getDfltUnicode(String glyph) {
		Object chobj = dflt.Name2Code.get(glyph);
		return (char[]) chobj;
	}

	/** 
	Return the Unicode encoding corresponding to the glyph.
	@param glyph the glyph whose Unicode encoding is desired.
	@return null if there is no Unicode encoding for the glyph.
	*/
	public char[] getUnicodes(String glyph) {
		// Everything from the first dot is cut, so "a.b.c" becomes "a".
		int pos = glyph.indexOf('.');
		if(pos != -1) glyph = glyph.substring(0, pos);

		char[] ch = getUserUnicode(glyph);
		if (ch !=  null)
			return ch;

		ch = getDfltUnicode(glyph);
		if (ch !=  null)
			return ch;


		// "uni" must be tested before "u", since it also starts with "u". After stripping, exactly
		// 4 hex digits are required: "u0041" gives 0x41, while "uniform" leaves "form" and returns
		// null.
		if (glyph.startsWith("uni")) {
			glyph = glyph.substring(3);
		} else if (glyph.startsWith("u")) {
			glyph = glyph.substring(1);
		} else {
			return null; //do nat recognize
		}
		
		if (glyph.length() != 4) 
			return null; // do not recognize

		// There is a 4 digit hex code
		try {
			return new char[] { (char) Integer.parseInt(glyph, 16) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Only the first code of each name is printed.
	 */
	public static void main (String args[]) throws Exception {
		// Print the default glyph list and the one read from the given file
		if (args.length == 0) {
			System.err.println("Usage: com.ixrivia.fonts.GlyphList [-cmap | -gl] glyph_list_file_name");
			System.exit(1);
		}

		GlyphList.init();

		System.err.println();        
		System.err.println("Default Glyph list:");
		System.err.println("-------------------");

		Enumeration e = GlyphList.dflt.Name2Code.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			char ch[] = (char[]) GlyphList.dflt.Name2Code.get(key);
			System.err.println(key + "   0x" + Integer.toHexString((int) ch[0]));
		}
		try
		{
			GlyphList gl = null;
			// A single argument reads a glyph list. With two arguments, "-cmap" selects CMap
			// parsing and any other flag selects the glyph list format.
			if (args.length == 1) {
				gl = new GlyphList (new FileInputStream(args[0]));
			} else {
				gl = new GlyphList ();
				if (args[0].equals("-cmap")) {
					gl.readCMap(new FileInputStream(args[1]));
				} else {
					gl.readGlyphList(new FileInputStream(args[1]));
				}
			}
			System.err.println();        
			System.err.println("Instance Glyph list:");
			System.err.println("--------------------");
			e = gl.Name2Code.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				char ch[] = (char[]) gl.Name2Code.get(key);
				System.err.println(key + "   0x" + Integer.toHexString((int) ch[0]));
			}
		} catch (IOException ioe) {
			System.err.println(ioe);
		} 

		System.exit(0);
	}
}
