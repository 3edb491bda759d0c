/*
 * Identifies MP4 video, MP4 audio and QuickTime files from their leading atoms and reads the
 * displayed pixel size from a track header inside the moov atom, without decoding any media.
 * parse() checks the first atom type against the QuickTime table, or else the next four bytes
 * against the brand tables. It then uses goToAtom to reach moov, scans its trak children and
 * decodes tkhd values with readFixed16_16. It fills the inherited pxWidth and pxHeight before
 * setDimensions runs. copyData streams the raw bytes unchanged.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>QuickMP4</code> is an implementation of the generic
 * <code>Media</code> class for the MP4/Quicktime image format.
 * Instances of this class provide the MIME type and pixel size;
 * the media data itself is not decoded.
 */

public class QuickMP4 extends Media {
	/**
	 * Lookup sets keyed by lower-case four-character codes; only the keys are tested, so the
	 * mapped values never affect the result.
	 */
	private static final Hashtable boxTypes = new Hashtable(), boxTypesAudio, atomTypes;
	
	static {
		boxTypes.put("avc1", "avc1");		boxTypes.put("f4v ", "F4V ");		boxTypes.put("f4p ", "F4P ");		boxTypes.put("iso2", "iso2");		boxTypes.put("isom", "isom");
		boxTypes.put("m4v ", "M4V ");		boxTypes.put("m4vh", "M4VH");		boxTypes.put("mmp4", "mmp4");		boxTypes.put("m4vp", "M4VP");		boxTypes.put("mp41", "mp41");
		boxTypes.put("mp42", "mp42");		boxTypes.put("ndsc", "NDSC");		boxTypes.put("ndsh", "NDSH");		boxTypes.put("ndsm", "NDSM");		boxTypes.put("ndsp", "NDSP");
		boxTypes.put("ndss", "NDSS");		boxTypes.put("ndxc", "NDXC");		boxTypes.put("ndxh", "NDXH");		boxTypes.put("ndxm", "NDXM");		boxTypes.put("ndxp", "NDXP");
		boxTypes.put("ndxs", "NDXS");		boxTypes.put("3g2a", "3g2a");		boxTypes.put("3g2b", "3g2b");		boxTypes.put("3g2c", "3g2c");		boxTypes.put("3ge6", "3ge6");
		boxTypes.put("3ge7", "3ge7");		boxTypes.put("3gg6", "3gg6");		boxTypes.put("3gp1", "3gp1");		boxTypes.put("3gp2", "3gp2");		boxTypes.put("3gp3", "3gp3");
		boxTypes.put("3gp4", "3gp4");		boxTypes.put("3gp5", "3gp5");		boxTypes.put("3gp6", "3gp6");		boxTypes.put("3gs7", "3gs7");
		boxTypes.put("caep", "CAEP");		boxTypes.put("caqv", "caqv");		boxTypes.put("cdes", "CDes");		boxTypes.put("da0a", "da0a");		boxTypes.put("da0b", "da0b");
		boxTypes.put("da1a", "da1a");		boxTypes.put("da1b", "da1b");		boxTypes.put("da2a", "da2a");		boxTypes.put("da2b", "da2b");		boxTypes.put("da3a", "da3a");
		boxTypes.put("da3b", "da3b");		boxTypes.put("dmb1", "dmb1");		boxTypes.put("dmpf", "dmpf");		boxTypes.put("drc1", "drc1");		boxTypes.put("dv1a", "dv1a");
		boxTypes.put("dv1b", "dv1b");		boxTypes.put("dv2a", "dv2a");		boxTypes.put("dv2b", "dv2b");		boxTypes.put("dv3a", "dv3a");		boxTypes.put("dv3b", "dv3b");
		boxTypes.put("dvr1", "dvr1");		boxTypes.put("dvt1", "dvt1");		boxTypes.put("isc2", "isc2");		boxTypes.put("jp2 ", "jp2 ");		boxTypes.put("jp20", "jp20");
		boxTypes.put("jpm ", "jpm ");		boxTypes.put("jpx ", "jpx ");		boxTypes.put("kddi", "KDDI");		boxTypes.put("mj2s", "mj2s");		boxTypes.put("mjp2", "mjp2");
		boxTypes.put("mp21", "mp21");		boxTypes.put("mp71", "mp71");		boxTypes.put("mppi", "mppi");		boxTypes.put("mqt ", "mqt ");		boxTypes.put("odcf", "odcf");
		boxTypes.put("opf2", "opf2");		boxTypes.put("opx2", "opx2");		boxTypes.put("pana", "pana");		boxTypes.put("qt  ", "qt  ");		boxTypes.put("ross", "ROSS");
		boxTypes.put("sdv ", "sdv ");		boxTypes.put("ssc1", "ssc1");		boxTypes.put("ssc2", "ssc2");


		boxTypesAudio = new Hashtable();
		boxTypesAudio.put("f4a ", "F4A ");
		boxTypesAudio.put("f4b ", "F4B ");
		boxTypesAudio.put("m4a ", "M4A ");
		boxTypesAudio.put("m4b ", "M4B ");
		boxTypesAudio.put("m4p ", "M4P ");
		boxTypesAudio.put("msnv", "MSNV");
		boxTypesAudio.put("ndas", "NDAS");

		atomTypes = new Hashtable();
		atomTypes.put("mdat", "mdat");
		atomTypes.put("moov", "moov");
		atomTypes.put("free", "free");
		atomTypes.put("skip", "skip");
		atomTypes.put("pnot", "pnot");
	}

    /**
     * Constructs a MP4/Quicktime media object.
     */
    public QuickMP4 () {
        // Default until parse() sets the type from the file signature.
        mimetype = "video/mp4";
    }

    public void parse () throws IOException, ImageFormatException {
        canCopyData = true;
		SeekableInput input = openSeekableImageStream();
		
		try {
			int atomSize = input.readInt();
			byte[] fourcc = new byte[4];
			input.readFully(fourcc);
			String atomType = new String(fourcc);
			// A QuickTime file starts directly with a known atom such as moov or mdat; the type is
			// lower-cased before lookup, so matching ignores case.
			if (atomTypes.containsKey(atomType.toLowerCase())) mimetype="video/quicktime";
			else {
				fourcc = new byte[4];
				// Otherwise the first atom is taken as ftyp, whose payload starts with the major
				// brand: "isom" gives video/mp4 and "M4A " gives audio/mp4.
				input.readFully(fourcc);
				atomType = new String(fourcc);
				if (boxTypes.containsKey(atomType.toLowerCase())) mimetype="video/mp4";
				else if (boxTypesAudio.containsKey(atomType.toLowerCase())) mimetype="audio/mp4";
				else throw new ImageFormatException ("Invalid MP4/Quicktime signature in file '" + this.toDisplayString() + "'");
			}
			if(mimetype.endsWith("mp4")) {
				input.seek(0);		//Move back to start for mp4 since its first atom will be 'ftyp'
				// Skipping the first atom's declared size from offset 0 lands on the second atom
				// header; a negative size is clamped to 0.
				input.skipBytes(Math.max(atomSize, 0));
				atomSize = input.readInt();			//Go forward to the second atom
				fourcc = new byte[4];
				input.readFully(fourcc);
				atomType = new String(fourcc);
			}
			// On return the stream sits just past the moov header and atomSize holds moov's size.
			if (!atomType.equals("moov")) atomSize = goToAtom(input,atomSize, "moov");
			//QuickTime 'moov' atom found
			long dest = input.getFilePointer() - 8 + atomSize;
			while(input.getFilePointer() < dest) {
				atomSize = input.readInt();
				fourcc = new byte[4];
				input.readFully(fourcc);
				atomType = new String(fourcc);
				
				if(atomType.equals("trak")) {
					float a = 0, b = 0, c = 1, d = 0, e = 0, x = 1, y = 0, z = 0;
					int width = 0, height = 0;
					long dest2 = input.getFilePointer() - 8 + atomSize;
					// The scan stops once either dimension is nonzero, so a tkhd with a 0 x 0 size
					// leaves the search open for later tracks.
					while(input.getFilePointer() < dest2 && pxWidth == 0 && pxHeight == 0) {	//Search within track for dimensions
						atomSize = input.readInt();											//Looks for the first dimensions available
						fourcc = new byte[4];
						input.readFully(fourcc);
						atomType = new String(fourcc);
						
						if(atomType.equals("tkhd")) {
							// Skips the version-0 tkhd fields that come before the transformation
							// matrix.
							input.skipBytes(40);
							a = this.readFixed16_16(input);
							b = this.readFixed16_16(input);
							// The third entry of each matrix row is read only to advance the
							// stream. x and e are the translation entries, and y and z end up as
							// the track width and height.
							atomSize = input.readInt();
							c = this.readFixed16_16(input);
							d = this.readFixed16_16(input);
							atomSize = input.readInt();
							x = this.readFixed16_16(input);
							e = this.readFixed16_16(input);
							atomSize = input.readInt();
							y = this.readFixed16_16(input);
							z = this.readFixed16_16(input);
							// Bounding box of the track size after the matrix is applied: a
							// 90-degree matrix a=0, b=1, c=-1, d=0 on 1920 x 1080 gives 0 + 1080 =
							// 1080 wide and 1920 + 0 = 1920 high.
							pxWidth = Math.round(Math.abs(y*a) + Math.abs(z*c));
							pxHeight = Math.round(Math.abs(y*b) + Math.abs(z*d));
						} else input.skipBytes(Math.max(atomSize - 8, 0));
					}					
					
				} else input.skipBytes(Math.max(atomSize - 8, 0));
			}
			
		} catch (EOFException eof) {
            // Any short read, including one inside goToAtom or readFixed16_16, becomes a format
            // error carrying the type detected so far.
            throw new ImageFormatException ("Premature end of file or corrupt data in MP4/Quicktime media " +
                this.toDisplayString(), mimetype);
        }
		finally {
			input.close();
		}
		setDimensions();
	}
	
	
	/**
	 * Starts just after an 8-byte header whose size is atomSize and skips atoms until one of type
	 * atomName is read. It returns that atom's size, with the stream past its header. It ends with
	 * EOFException if no such atom exists.
	 */
	int goToAtom(SeekableInput input, int atomSize, String atomName) throws IOException {
		byte[] fourcc;
		String atomType = "";
		
		while(!atomType.equals(atomName)) {
			long start = input.getFilePointer() - 8;
			// The size field is unsigned, so int -1 becomes 4294967295; a value of 1 means a
			// 64-bit size follows the header.
			long size = atomSize & 0xFFFFFFFFL;
			if (size == 1) size = ((long)input.readInt() << 32) | (input.readInt() & 0xFFFFFFFFL);
			// The seek never goes backwards, and each pass reads a new 8-byte header, so a size of
			// 0 or one below 8 still makes progress.
			input.seek(Math.max(start + size, input.getFilePointer()));
			atomSize = input.readInt();
			fourcc = new byte[4];
			input.readFully(fourcc);
			atomType = new String(fourcc);
		}
		return atomSize;
	}
	
    /**
     * Reads a big-endian signed 16.16 fixed-point value; 00 01 80 00 gives 1.5.
     */
    public float readFixed16_16(SeekableInput input) throws IOException {
	    int ch1 = input.read();
        int ch2 = input.read();
		int ch3 = input.read();
        int ch4 = input.read();
		
        if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
		
		int neg = (ch1 << 8) + ch2;
		// Sign-extends the integer part: FF FF becomes -1, so FF FF 80 00 gives -1 + 0.5 = -0.5.
		if ((neg >> 15) != 0) neg = -(((~neg)&0x7FFF)+1);
        float i = (float)((ch3 << 8) + ch4);
        return (float)(neg + (i/65536));
    }

    public void copyData (OutputStream output, ObjectRecordCoordinator oha) throws IOException, ImageFormatException {
        // copies a QuickMP4 media object directly

        InputStream in = openImageStream();
        try {
            // Chunks match the coordinator's record length, so each read is framed as one record
            // with its actual length. Without a coordinator, 8192-byte chunks are used.
            byte[] buffer = new byte[(oha != null) ? oha.getRecordLength () : 8192];
            int ll;
            while ((ll = in.read (buffer)) != -1) {
                if (oha != null) oha.beginRecord (output, ll);
                output.write (buffer, 0, ll);
                if (oha != null) oha.endRecord (output, ll);
            }
        } finally {
            in.close ();
        }
    }
}
