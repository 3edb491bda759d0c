package com.ixrivia.fonts;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A representation of a Type 1 font
 * that supports subsetting
 */
public  final class PFxFont {

    /**
     * The PFB marker. Every segment in a PFB file has to start
     * with this byte.
     */
    private static final int PFB_SEGMENT_MARKER = 0x80;
    private boolean separated = false;
    private boolean subsetinprogress = false;

    /**
     * The eexec encryption key.
     */
    private static final int reexec_default = 55665;
    /**
     * 64 hex characters per row, which is 32 body bytes.
     */
    private static int charsPerRow = 64; // used when writing PFA

    /** The hex digits */
    protected static final char[] hd = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'};

    /** The cleartext head of the PFx file, up to and including
      * the eexec line.
      */
    public String head;

    /** The encrypted body of the PFx file, in binary.
      */
    public byte[] body;

    /** 
     * The decrypted body.
     */
    private byte[] bodye;

    /**
     * The part of the decrypted body that follows the charstrings.
     */
    public String bodytail;

    /**
     * New body. Created runtime.
     */
    public byte[] subsetbody;

    /**
     * The standard tail of PFx files, in ASCII
     */
    public String tail = new String(
            "0000000000000000000000000000000000000000000000000000000000000000\n" +
            "0000000000000000000000000000000000000000000000000000000000000000\n" +
            "0000000000000000000000000000000000000000000000000000000000000000\n" +
            "0000000000000000000000000000000000000000000000000000000000000000\n" +
            "0000000000000000000000000000000000000000000000000000000000000000\n" +
            "0000000000000000000000000000000000000000000000000000000000000000\n" +
            "0000000000000000000000000000000000000000000000000000000000000000\n" +
            "0000000000000000000000000000000000000000000000000000000000000000\n" +
            "cleartomark"
            );
    int privateDictLength;
    Vector subsetchars;
    /** The charstrings of the font file
     */
    Hashtable chars;

    /**
     * Default constructor - read a font file and detect if the file is
     * in PFA or PFB format. The parsing of file is done in the specialized methods.
     * @param in - the stream- a reference to the PFx file, as font
     */
    public PFxFont(SeekableInput in) throws IOException {
        separated = false;
        head = "";
        // A PFB file starts with the 0x80 segment marker. The seek back to 0 lets PFBdecode read
        // that marker again as part of its first segment.
        boolean isPFB = in.readUnsignedByte() == PFB_SEGMENT_MARKER;
        in.seek(0);
        if (isPFB) {
            PFBdecode(in);
        } else {
            PFAdecode(in);
        }
    }

    /**
     * PFA decoding
     * @param in the stream- a reference to the PFx file, as a SeekableInput, in PFA format
     */
    public void PFAdecode(SeekableInput in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("currentfile eexec")) {
                break;
            } else {
                head += line + "\n";
            }
        }
        if (line != null) { // "not EOF", there should be eexec string
            head += line + "\n";
        }
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream();
        // Hex pairs may be split across lines or by whitespace. An odd trailing nibble is dropped.
        int highhex = -1; // pending high nibble, or -1 if none

        String line1;
        while ((line1 = in.readLine()) != null) {
            // A line of zeros starts the cleartext trailer and ends the encrypted section.
            if (line1.startsWith("0000000000000000000")) {
                break;
            } else {
                // Lowercased because hexval only accepts the digits 0-9 and a-f.
                line1 = line1.toLowerCase();
                for (int i = 0; i < line1.length(); i++) {
                    int hex = hexval(line1.charAt(i));
                    if (hex != -1) { // ignore whitespaces and write all valid hex-data
                        if (highhex == -1) {
                            highhex = hex;
                        } else {
                            bufstream.write((highhex << 4) + hex);
                            highhex = -1;
                        }
                    }
                }
            }
        }

        body = bufstream.toByteArray();
        // skip the remaining lines of zeros
        while ((line1 = in.readLine()) != null && line1.startsWith("0000000000000000000")) {
        }
        int len = -1;
        byte[] buf = new byte[1024];
        bufstream = new ByteArrayOutputStream();
        while ((len = in.read(buf)) != -1) {
            bufstream.write(buf, 0, len);
        }
    }

    /* Convert a lowercase hex digit to its value, or -1 if not a hex digit */
    private static int hexval(int cc) {
        switch (cc) {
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
                return cc - '0';
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                return cc - 'a' + 10;
            default:
                return -1;
        }
    }

    /**
     * PFB decoding.
     * @param in InputStream in PFB format
     */
    public void PFBdecode(SeekableInput in) throws IOException {
        byte[] buf;
        ByteArrayOutputStream streambuf = new ByteArrayOutputStream();
        boolean isHeader = true;
        while (true) {
            // Any byte other than the marker ends the segment loop, as does a type 3 (EOF)
            // segment.
            int mark = in.readUnsignedByte();
            if (mark != PFB_SEGMENT_MARKER) {
                break;
            }
            byte type = in.readByte();
            if (type == 3) { // EOF segment
                break;
            }
            // The length is read as unsigned little-endian into an int. A top byte of 0x80 or more
            // overflows to a negative value, which is rejected.
            int len = readSegmentLength(in);
            if (len < 0) {
                throw new IOException("Broken PFB segment length");
            }
            int rlen = 0;
            ByteArrayOutputStream segment = new ByteArrayOutputStream();
            // The chunk is capped at 8192 bytes. A zero-length segment gives an empty chunk and
            // skips the read loop.
            byte[] chunk = new byte[Math.min(len, 8192)];
            while (len != 0) {
                rlen = in.read(chunk, 0, Math.min(len, chunk.length));
                // On end of input the segment is kept short rather than looping forever.
                if (rlen > len || rlen == -1) {
                    break; //to avoid deadlocks on broken fonts
                }
                segment.write(chunk, 0, rlen);
                len -= rlen;
            }
            buf = segment.toByteArray();
            // ASCII segments feed head only until the eexec line is found; later ones, such as the
            // zero trailer, are dropped. Binary segments are concatenated into body.
            if (type == 1) {
                if (isHeader) {
                    isHeader = fillPFBHeader(buf);
                }
            } else if (type == 2) {
                streambuf.write(buf);
            }
        }
        body = streambuf.toByteArray();
    }

    /**
     * In PFB files, the segment length is represented in four bytes, written
     * in 'least significant byte first order'
     * @param in the stream from which the segment length is read
     * @return int the length of segment
     */
    int readSegmentLength(SeekableInput in) throws IOException {
        // Bytes 10 27 00 00 (hex) give 0x2710, which is 10000.
        int length = 0;
        int order = 1;
        for (int i = 0; i < 4; ++i) {
            length += in.readUnsignedByte() * order;
            order *= (1 << 8);
        }
        return length;
    }

    /**
     * Append the bytes read to the head member, and return whether
     * there are more header bytes to read.
     */
    boolean fillPFBHeader(byte[] buf) throws IOException {
        boolean continueHeader = true;
        String segment = new String(buf, "ISO-8859-1");
        // Anything after "currentfile eexec" in this segment is discarded, and a newline is
        // appended.
        int offset = segment.lastIndexOf("currentfile eexec");
        if (offset != -1) {
            head += segment.substring(0, offset + "currentfile eexec".length()) + "\n";
            continueHeader = false;
        } else {
            head += segment;
        }
        return continueHeader;
    }

    /**
     * Decrypt the body into bodye and split out its charstrings
     * so that subsets can be built from them.
     * Does nothing if this has already been done.
     */
    void separateBody() throws IOException {
        if (separated) {
            return;
        }

        // Decrypted with the eexec key. The first 4 decrypted bytes are the standard random lead
        // bytes, so scanning starts at offset 4.
        bodye = Type1Encryption.decrypt(reexec_default, body);
        int s = 4;
        int numchars = 0;
        String vss = "";

        boolean flag = true;
        while (s < bodye.length && flag) {
            int i = s;
            while (i < bodye.length && bodye[i] != '\n') {
                ++i;
            }
            int vvalue = i - s;
                vss = new String(bodye, s, vvalue, "ISO-8859-1");
                if (vss.indexOf("/CharStrings") != -1) {
                    flag = false;
                } else {
                    s = i + 1;
                }
        }

        if (!flag) {
            // Moves s just past "/CharStrings" inside the found line. Everything before that point
            // is copied verbatim by endSubset. If the token is never found, privateDictLength
            // stays 0.
            s += vss.indexOf("/CharStrings") + (new String("/CharStrings")).length();
            privateDictLength = s;
        }
        s = skipSpace(s);
        int b = s;
        s = skipDigits(s);
        // A count that is not digits throws NumberFormatException. The rest of the line, e.g.
        // "dict dup begin", is skipped.
        numchars = new Integer(new String(bodye, b, s - b, "ISO-8859-1")).intValue();
        s = skipLine(s);
        chars = new Hashtable();
        boolean end = false;
        while (s < bodye.length && !end) {

            s = skipSpace(s);

            // An entry looks like "/name len RD <len binary bytes> ND". The delimiter words are
            // kept so they can be written back unchanged.
            if (bodye[s] == '/') {
                int lenchar = 0;
                s++;
                b = s;
                s = skipWord(s);
                String name = new String(bodye, b, s - b, "ISO-8859-1");
                b = skipSpace(s);
                s = skipDigits(b);
                lenchar = new Integer(new String(bodye, b, s - b, "ISO-8859-1")).intValue();

                s = skipSpace(s);
                b = s;
                s = skipWord(s);
                String firstDelimiter = new String(bodye, b, s - b, "ISO-8859-1");
                // Skips exactly the one separator byte. skipSpace must not be used here, since the
                // binary data may itself begin with whitespace bytes.
                s++;

                // Copy the charstring bytes
                if (lenchar < 0 || lenchar > bodye.length - s) {
                    throw new IOException("Broken font file body");
                }
                byte[] buf = new byte[lenchar];
                System.arraycopy(bodye, s, buf, 0, lenchar);
                s += lenchar;
                s = skipSpace(s);

                b = s;
                s = skipLine(s);
                String secondDelimiter = new String(bodye, b, s - b, "ISO-8859-1");
                CharString cd = new CharString(buf, firstDelimiter, secondDelimiter);
                chars.put(name, cd);

            } else if (bodye[s] == '%') {
                s = skipLine(s);
            } else { // Hopefully, 'end' comes next
                b = s;
                s = skipWord(s);
                String vvss = new String(bodye, b, s - b, "ISO-8859-1");
                if (vvss.startsWith("end")) {
                    end = true;
                    bodytail = new String(bodye, b, bodye.length - b, "ISO-8859-1");
                }
            }
        }
        // Later calls, including one per newSubset, reuse the parsed charstrings.
        separated = true;
    }

    /**
     * This method signals that a new subset of this font is to be created.
     **/
    public void newSubset() throws IOException {
        subsetchars = new Vector();
        subsetinprogress = true;
        separateBody();
    }

    /**
     * This method signals that a reference is to be added to the subset
     * so that the underlying charstring can be added too
     **/
    public void addGlyph(String name, Encoding enc) throws IOException {
        //Do absolutely required sanity checks
        if (chars.get(name) == null) {
            throw new IOException("Wrong glyph " + name);
        }
        // Skipping names already listed keeps each charstring written once and ends recursion on
        // shared components.
        if (subsetchars.contains(name)) {
            return;
        }
        subsetchars.addElement(name);
        CharString chs = (CharString) chars.get(name);
        // A non-null result holds two standard-encoding codes of component glyphs. Each of them is
        // added as well.
        int[] last2int = chs.composeGlyphs();
        if (last2int != null) {
            addGlyph(StandardAdobeEncoding.getGlyphName(last2int[0]), enc);
            addGlyph(StandardAdobeEncoding.getGlyphName(last2int[1]), enc);
        }
    }

    /**
     * Write a PFA subset
     **/
    public void writePFASubset(String subsetfilename) throws IOException {
        FileOutputStream out = new FileOutputStream(subsetfilename);
        out.write(writePFxSubset(false));
        out.close();
    }

    /**
     * Write a PFB subset
     **/
    public void writePFBSubset(String subsetfilename) throws IOException {
        FileOutputStream out = new FileOutputStream(subsetfilename);
        out.write(writePFxSubset(true));
        out.close();
    }

    /**
     * get the byte array of a subset
     * @return the byte array containing the subset PFA
     **/
    public byte[] writePFASubset() throws IOException {
        return writePFxSubset(false);
    }

    /**
     * get the byte array of a subset
     * @return the byte array containing the subset PFB
     **/
    public byte[] writePFBSubset() throws IOException {
        return writePFxSubset(true);
    }

    private void writeChar(String name, OutputStream out) throws IOException {
        CharString cd = (CharString) chars.get(name);
        // The length written is that of the stored bytes, so the entry reads back the same.
        // Requires name to be in chars, including ".notdef".
        out.write(new String("/" + name + " " + cd.encodedChar.length + " " + cd.firstDelimiter + " ").getBytes("ISO-8859-1"));
        out.write(cd.encodedChar);
        out.write(new String(" " + cd.secondDelimiter + "").getBytes("ISO-8859-1"));
    }

    public void endSubset() throws IOException {
        // Only the first call after newSubset builds subsetbody. Later calls keep the existing
        // result.
        if( !subsetinprogress) {
            return;
        }

        ByteArrayOutputStream outa = new ByteArrayOutputStream();

        // Copy upto privateDictLength
        outa.write(bodye, 0, privateDictLength);

        // insert number of entries in the charstring dictionary
        outa.write(new String(" " + (subsetchars.size() + 1) + " dict dup begin\n").getBytes("ISO-8859-1"));

        Enumeration e = subsetchars.elements();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            writeChar(name, outa);
        }

        //Add notdef record
        writeChar(".notdef", outa);

        // Write the tail
        outa.write(bodytail.getBytes("ISO-8859-1"));
        subsetbody = outa.toByteArray();

        // convert to encrypted form
        Type1Encryption.encrypt(reexec_default, subsetbody);
        subsetinprogress = false;
    }

    /**
     * To be called when all the required subcharstrings have been inserted
     * @return the byte array representing the subset.
     **/
    public byte[] writePFxSubset(boolean PFBSS) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        //Copy head/trailer as is
        if (PFBSS) {
            out.write(PFB_SEGMENT_MARKER);
            out.write(1); //Type of segment
            // PFB segment header: marker, type, then a 4-byte little-endian length. head.length()
            // equals its byte count because ISO-8859-1 maps each char to one byte.
            out.write(int2long(head.length())); //ASCII String
        }
        out.write(head.getBytes("ISO-8859-1"));

        // Must run before subsetbody is read below.
        endSubset();
        //Print subset body
        if (PFBSS) {
            out.write(PFB_SEGMENT_MARKER);
            out.write(2); //type of segment
            //PFB keeps the body binary, PFA needs hex encoding
            out.write(int2long(subsetbody.length));
            out.write(subsetbody);
        } else {
            // PFA writes the body as hex lines of charsPerRow characters.
            encode(new ByteArrayInputStream(subsetbody), out);
        }

        if (PFBSS) {
            out.write(PFB_SEGMENT_MARKER);
            out.write(1); //Type of segment
            out.write(int2long(tail.length())); //ASCII String
        }
        out.write(tail.getBytes("ISO-8859-1"));
        if (PFBSS) {
            out.write(PFB_SEGMENT_MARKER);
            out.write(3); //Type of segment - EOF
        }
        return out.toByteArray();
    }

    /**
     * skip whitespaces in decrypted body 
     * and also treats a comment line as whitespace
     * @param s int starting position in bodye
     * @return first non-whitespace char position
     */
    int skipSpace(int s) throws IOException {
        while (true) {
            if (s >= bodye.length) {
                // Landing exactly on the end is allowed; anything past the end means a length ran
                // beyond the body.
                if (s > bodye.length) {
                    throw new IOException("Broken font file body");
                }
                // else == bodye.length, valid.
                break; // End of line.
            }
            switch (((int) bodye[s]) & 0xFF) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    s++;
                    break; // continue;
                case '%':
                    // A comment counts as whitespace. skipLine calls skipSpace again, so runs of
                    // comments and blank lines are all skipped.
                    s = skipLine(s);
                    return s;
                default:
                    return s;
            }
        }
        return s;
    }

    /**
     * skip till whitespace in decrypted body
     * @param s int starting position in body
     * @return first whitespace position
     */
    int skipWord(int s) {
        while (true) {
            if (s >= body.length) {
                break; // End of line.
            }
            switch (((int) bodye[s]) & 0xFF) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    return s;
                default:
                    s++;
            }
        }
        return s;
    }

    /**
     * skip till ending of line
     * @param s int starting position in decrypted body
     * @return first non-whitespace char position in the next line
     */
    int skipLine(int s) throws IOException {
        while (true) {
            if (s >= body.length) {
                break; // End of line.
            }
            switch (((int) bodye[s]) & 0xFF) {
                case '\n':
                    s += 1;
                    return skipSpace(s);
                case '\r':
                    s += (1);
                    return skipSpace(s);
                default:
                    s++;
            }
        }
        return s;
    }

    /**
     * skip digits in decrypted body
     * @param s int starting position in body
     * @return first non-number position
     */
    int skipDigits(int s) {
        while (true) {
            if (s >= body.length) {
                break; // End of line.
            }
            switch (((int) bodye[s]) & 0xFF) {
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
                    break; // continue
                default:
                    return s;
            }
            s++;
        }
        return s;
    }

    /*
     * encode binary buffer into ASCII hex
     */
    public static void encode(InputStream is, OutputStream os) throws IOException {
        // One spare byte over charsPerRow. Two chars are added per byte, so with 64 the row
        // flushes at exactly 64.
        byte[] sb = new byte[charsPerRow + 1];
        byte[] buf = new byte[1024];
        int read;
        int offset = 0;
        while ((read = is.read(buf)) > 0) {
            for (int i = 0; i < read; i++) {
                sb[offset++] = (byte) hd[(buf[i] & 0xf0) >> 4];
                sb[offset++] = (byte) hd[(buf[i] & 0x0f)];
                // For example, 40 input bytes give one 64-char line and one 16-char line.
                if (offset >= charsPerRow) {
                    os.write(sb, 0, offset);
                    os.write('\n');
                    offset = 0;
                }
            }
            if (offset > 0) {
                os.write(sb, 0, offset);
                os.write('\n');
            }
        }
    }

    /**
     * Return Little-endian form of an integer.
     * @param i source
     * @return byte array
     */
    byte[] int2long(int i) {
        // Little-endian as PFB lengths require: 1000 becomes E8 03 00 00 (hex).
        byte[] tmp = new byte[4];
        tmp[3] = (byte) ((i >> 24) & 0xff);
        tmp[2] = (byte) ((i >> 16) & 0xff);
        tmp[1] = (byte) ((i >> 8) & 0xff);
        tmp[0] = (byte) (i & 0xff);
        return tmp;
    }

    /**
     * args[0] is the input font and args[1] the output path. No glyphs are added, so the subset
     * holds only .notdef.
     */
    public static void main(String[] args) throws Exception {
        PFxFont p = new PFxFont(new SeekableFileInputStream(args[0]));
        p.newSubset();
        p.writePFBSubset(args[1]);
    }
}
