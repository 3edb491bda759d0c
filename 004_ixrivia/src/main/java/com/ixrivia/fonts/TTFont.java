/*
 * Parses a TrueType font, or one font of a TrueType collection, and writes a subset that keeps the
 * outlines and metrics of marked glyphs only. The constructor reads the table directory and each
 * kept table into memory, then builds glyph offsets from 'loca'. Callers mark glyphs with
 * addGlyph, which also pulls in the components of composite glyphs. They then call createSubset,
 * which rebuilds 'glyf', 'loca', 'hmtx' and 'vmtx' and emits a new header, a directory and all
 * tables as one byte array. Other tables are copied unchanged.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.User;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class TTFont {

    /**
     * The 12-byte offset table of the chosen font: 4-byte version, table count, then searchRange,
     * entrySelector and rangeShift.
     */
    byte [] header = new byte[12];
    
    /**
     * Maps each kept 4-character tag to its 12-byte directory entry (checksum, offset, length),
     * i.e. the 16-byte record without the tag.
     */
    public Hashtable tableslist = null;
    /**
     * Maps each kept tag to that table's full bytes.
     */
    public Hashtable tables = null;
    boolean isTTC = false;

    public UsedGlyphs used = new UsedGlyphs();

    /**
     * numGlyphs + 1 byte offsets into glyphdata; glyph n spans [glyphoffsets[n],
     * glyphoffsets[n+1]), so equal neighbours mean an empty glyph.
     */
    public long [] glyphoffsets = null;
    public byte [] glyphdata = null;
    
    boolean longoffset = false;
    /**
     * Set from 'maxp'; at most 65535, so every glyph index fits in a char for UsedGlyphs.
     */
    public int numGlyphs = -1;
    int numHMetrics = -1;
    int numVMetrics = -1;
    
    /**
     * Built by createSubsetTables and read by createSubsetHeader and createSubset, so that call
     * must come first.
     */
    public byte [] hmtx;
    public byte [] vmtx;
    public byte [] glyf;
    public byte [] loca;
    
    public TTFont(SeekableInput in, int subfont) throws IOException {
        used.clearGlyphs();
        tableslist = new Hashtable();
        tables = new Hashtable();

        String property_drop_bitmaps = User.getProperty("com.ixrivia.xep.TrueType.DropBitmaps");
        // An unset property gives null, which still drops bitmaps; only "false" or "no" keeps
        // them.
        boolean drop_bitmaps = !"false".equals(property_drop_bitmaps) && !"no".equals(property_drop_bitmaps);

        int baseOffset = 0;
        
        // read the header (4 byte version, 2 byte number of tables, 3 * 2 byte directory configuration)
        // a font collection starts with the tag 'ttcf' instead of the version
        in.readFully(header);
        // For a collection, the 12 bytes just read are the 'ttcf' tag, version and font count, so
        // the stream now sits at the offset array.
        if (header[0] == 't' && header[1] == 't' &&
            header[2] == 'c' && header[3] == 'f') {
            // deal with TTCF
            isTTC = true;
            // subfont counts from 1: each pass reads the next offset, so subfont = 2 leaves the
            // second font's offset in baseOffset.
            while (subfont-- > 0) {
                baseOffset = in.readInt();
            }
            in.seek(baseOffset);
            in.readFully(header);
        }


        int numtables = ushort(header, 4);

        // read the directory
        for (int i = 0; i < numtables; i++) {
            // Directory records are 16 bytes each and follow the 12-byte offset table of this
            // font.
            in.seek(baseOffset + 12 + 16 * i);
            byte [] name = new byte[4];
            in.readFully(name);
            String key = new String(name);
            if (drop_bitmaps) {
                if (key.equals("EBDT") || key.equals("EBLC") || key.equals("EBSC")
                        || key.equals("hdmx") || key.equals("VDMX")) {
                    // A dropped table enters neither map, so the subset header and body omit it.
                    continue;
                }
            }

            byte [] entry = new byte[12];
            in.readFully(entry);

            tableslist.put(key, entry);
            long toff = ulong(entry, 4);
            int tlen = ulong(entry, 8);
            // ulong returns an int, so an offset or length with the top bit set comes back
            // negative and is rejected here.
            if (toff < 0 || tlen < 0) {
                throw new IOException("Invalid directory entry for table '" + key + "'");
            }
            // Table offsets in the directory count from the start of the file, also inside a
            // collection, so baseOffset is not added.
            in.seek(toff);
            byte [] data = readTable(in, tlen);
            tables.put(key, data);
        }

        byte [] tbl = null;

        // process MAXP

        tbl = requireTable("maxp", 6);
        numGlyphs = ushort(tbl, 4);

        // process HEAD

        tbl = requireTable("head", 52);
        // indexToLocFormat: nonzero means 4-byte 'loca' entries, zero means 2-byte entries holding
        // half the offset.
        longoffset = ushort(tbl, 50) != 0;

        // process HHEA

        tbl = requireTable("hhea", 36);
        numHMetrics = ushort(tbl, 34);

        // process VHEA
        
        tbl = (byte [])tables.get("vhea");
        if (tbl != null) {
            if (tbl.length < 36) {
                throw new IOException("Truncated 'vhea' table");
            }
            numVMetrics = ushort(tbl, 34);
        }

        // Fonts with CFF outlines stop here, so glyphoffsets and glyphdata stay null.
        if (tables.containsKey("CFF ")) {
             return;
        }
        
        // process LOCA

        tbl = (byte[])tables.get("loca");
        glyphdata = (byte[])tables.get("glyf");
        if (tbl == null || glyphdata == null
                || tbl.length < (numGlyphs + 1) * (longoffset ? 4 : 2)) {
            throw new IOException("Missing or truncated 'loca' or 'glyf' table");
        }
        glyphoffsets = new long[numGlyphs + 1];
        for (int i = 0; i < numGlyphs + 1; i++) {
            long goff;
            if (longoffset) {
                goff = ulong(tbl, i * 4);
            } else {
                // Short entries store offset/2; e.g. a stored 0x0040 becomes byte offset 128.
                goff = ushort(tbl, i * 2) * 2;
            }
            // Offsets must stay within 'glyf' and never decrease, so each computed glyph length is
            // non-negative.
            if (goff < 0 || goff > glyphdata.length || (i > 0 && goff < glyphoffsets[i - 1])) {
                throw new IOException("Invalid glyph offset in 'loca' table");
            }
            glyphoffsets[i] = goff;
        }
        // Glyph 0 is always kept, as TrueType uses it for characters with no glyph.
        addGlyph(0);
    }

    private byte [] requireTable(String key, int minLength) throws IOException {
        byte [] t = (byte[])tables.get(key);
        if (t == null || t.length < minLength) {
            throw new IOException("Missing or truncated '" + key + "' table");
        }
        return t;
    }

    private static byte [] readTable(SeekableInput in, int length) throws IOException {
        // Reads in chunks of up to 64 KB so a bad length fails on a short read instead of needing
        // one huge buffer first; e.g. 150000 bytes reads 65536, 65536, then 18928.
        int chunkSize = Math.min(length, 65536);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte [] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            in.readFully(chunk);
            buf.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return buf.toByteArray();
    }

    public void addGlyph(int n) {
        if (n < 0 || n >= numGlyphs) {
            return;
        }
        // Marking before recursing means a glyph reached twice, or through a component cycle, is
        // handled once.
        if (used.checkGlyph((char)n)) {
            return;
        } else {
            used.markGlyph((char)n);
            if (glyphoffsets[n] == glyphoffsets[n + 1]) {
                return;
            }

            int off = (int)glyphoffsets[n];
            int end = (int)glyphoffsets[n + 1];
            // The first field of a glyph is a signed contour count; a set top bit (negative count)
            // marks a composite glyph.
            if (end - off < 2 || (ushort(glyphdata, off) & 0x8000) == 0) {
                return;
            }

            // composite glyph: add all component glyphs
            off += 10;
            while (off + 4 <= end) {
                // A component record starts with a 2-byte flag word and a 2-byte glyph index.
                addGlyph(ushort(glyphdata, off + 2));
                int flag = ushort(glyphdata, off);
                // Flag 0x20 means more components follow.
                if ((flag & 0x20) == 0) {
                    return;
                }
                // Flag 1 means the two arguments are 2-byte words (4+4 bytes) instead of bytes
                // (4+2).
                off += (flag & 1) > 0 ? 8 : 6;
                // The transform that follows is one scale (flag 8, 2 bytes), separate x and y
                // scales (0x40, 4 bytes) or a 2x2 matrix (0x80, 8 bytes).
                if ((flag & 8) > 0) {
                    off += 2;
                } else if ((flag & 0x40) > 0) {
                    off += 4;
                } else if ((flag & 0x80) > 0) {
                    off += 8;
                }
            }
            return;
        }
    }
    
    public void createSubsetTables() throws IOException {
        boolean hasRealGlyphs = false;
        for (int i = 0; i < numGlyphs && !hasRealGlyphs; i++) {
            hasRealGlyphs = used.checkGlyph((char)i) && glyphoffsets[i+1] != glyphoffsets[i];
        }
        // When no marked glyph has outline data, the first glyph that has some is added, so 'glyf'
        // is not left empty.
        if (!hasRealGlyphs) {
            int realGID=0;
            while (realGID < numGlyphs && glyphoffsets[realGID+1] == glyphoffsets[realGID]) {
                realGID++;
            }
            if (realGID < numGlyphs) {
                addGlyph(realGID);
            }
        }

        
        ByteArrayOutputStream glyf_os = new ByteArrayOutputStream();
        ByteArrayOutputStream loca_os = new ByteArrayOutputStream();

        byte [] old_hmtx = (byte[])tables.get("hmtx");
        byte [] old_vmtx = (byte[])tables.get("vmtx");

        hmtx = null;
        if (old_hmtx != null) {
            hmtx = new byte[old_hmtx.length];
            for (int k = 0; k < hmtx.length; k++) {
                hmtx[k] = 0;
            }
            // Keeps the last full metric pair, whose advance also applies to every glyph at or
            // past numHMetrics.
            for (int j = 4 * (numHMetrics - 1); j >= 0 && j < 4 * numHMetrics && j < hmtx.length; j++) {
                hmtx[j] = old_hmtx[j];
            }
        }

        vmtx = null;
        if (old_vmtx != null) {
            vmtx = new byte[old_vmtx.length];
            for (int k = 0; k < vmtx.length; k++) {
                vmtx[k] = 0;
            }
            for (int j = 4 * (numVMetrics - 1); j >= 0 && j < 4 * numVMetrics && j < vmtx.length; j++) {
                vmtx[j] = old_vmtx[j];
            }
        }

        int offset = 0;
        for (int glyphId = 0; glyphId < numGlyphs; glyphId++) {
            // Each glyph gets the running offset, so an unmarked glyph has the same entry as the
            // next one and becomes empty while all glyph ids stay in place.
            loca_os.write(longoffset ? int2long(offset) : int2short(offset/2));
            if (used.checkGlyph((char)glyphId)) {
                int len = (int)(glyphoffsets[glyphId + 1] - glyphoffsets[glyphId]);
                glyf_os.write(glyphdata, (int)glyphoffsets[glyphId], len);
                offset += len;
                if (hmtx != null) {
                    int copylen = (glyphId < numHMetrics) ? 4 : 2;
                    // Past numHMetrics only 2-byte side bearings remain, after the 4-byte pairs:
                    // e.g. numHMetrics 100, glyph 150 starts at 400 + 2*50 = 500 = 2*(150+100).
                    int copystart = (glyphId < numHMetrics) ? 4 * glyphId : 2 * (glyphId + numHMetrics);
                    for (int j = copystart; j < copystart + copylen && j < hmtx.length; j++) {
                        hmtx[j] = old_hmtx[j];
                    }
                }
                if (vmtx != null) {
                    int copylen = (glyphId < numVMetrics) ? 4 : 2;
                    int copystart = (glyphId < numVMetrics) ? 4 * glyphId : 2 * (glyphId + numVMetrics);
                    for (int j = copystart; j < copystart + copylen && j < vmtx.length; j++) {
                        vmtx[j] = old_vmtx[j];
                    }
                }
            }
        }
        // The closing entry gives the end of the last glyph, so 'loca' keeps numGlyphs + 1
        // entries.
        loca_os.write(longoffset ? int2long(offset) : int2short(offset / 2));

        glyf = glyf_os.toByteArray();
        loca = loca_os.toByteArray();
    }
    
    public byte [] createSubsetHeader() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 4);

        // ============= here we use original font data

        // count numTables, searchRange, entrySelector, rangeShift again
        int numTables = tableslist.size();
        int entrySelector = 0;
        // entrySelector ends as floor(log2(numTables)) and searchRange as 16 times that power of
        // two: e.g. 12 tables give 3 and 128, and rangeShift 192 - 128 = 64.
        for (int s = 2; s <= numTables; s *= 2) {
            ++entrySelector;
        }
        int searchRange = 16;
        for (int i = 0; i < entrySelector; i++) {
            searchRange *= 2;
        }
        out.write(int2short(numTables));
        out.write(int2short(searchRange));
        out.write(int2short(entrySelector));
        out.write(int2short(numTables * 16 - searchRange));

        Enumeration keys = tableslist.keys();
        // Table data begins after the 12-byte offset table and one 16-byte record per table.
        int offset = 12 + tableslist.size() * 16;   // size of header and directory
        while (keys.hasMoreElements()) {
            // all tables must start at 4byte boundary
            while ((offset & 3) > 0) {
                offset++;
            }

            // Tables are laid out in this enumeration order, and createSubset writes the data in
            // its own enumeration of the same map, so both orders must match.
            String key = (String) keys.nextElement();
            byte [] name = key.getBytes();
            out.write(name);
            byte [] buf = ((byte[]) (tableslist.get(key)));
            // checkSum, offset, length
            // loca, glyf, hmtx and maybe vmtx are special !!!
            if (key.equals("loca")) {
                out.write(int2long(calcCheckSum(loca)));
                out.write(int2long(offset));
                out.write(int2long(loca.length));
                offset += loca.length;
                continue;
            }

            if (key.equals("glyf")) {
                out.write(int2long(calcCheckSum(glyf)));
                out.write(int2long(offset));
                out.write(int2long(glyf.length));
                offset += glyf.length;
                continue;
            }

	    if (key.equals("hmtx")) {
		out.write(int2long(calcCheckSum(hmtx)));
		out.write(int2long(offset));
		out.write(int2long(hmtx.length));
		offset += hmtx.length;
		continue;
	    }

	    if (key.equals("vmtx")) {
		out.write(int2long(calcCheckSum(vmtx)));
		out.write(int2long(offset));
		out.write(int2long(vmtx.length));
		offset += vmtx.length;
		continue;
	    }
	    // An unchanged table keeps its checksum and length from the source entry; only its offset
	    // is new.
	    out.write(buf, 0, 4);
	    out.write(int2long(offset));
	    out.write(buf, 8, 4);
	    offset += ulong(buf, 8);
	}
        return out.toByteArray();
    }

    public byte [] createSubset() throws IOException  {
        // Must run first, since the header takes the lengths and checksums of the rebuilt tables.
        createSubsetTables();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(createSubsetHeader());
        // ============= up to here we use original font data

        Enumeration keys = tableslist.keys();
        while (keys.hasMoreElements()) {
            // all tables must start at 4byte boundary
            while ((out.size() & 3) > 0) {
                out.write(0);
            }
            String key = (String) keys.nextElement();
            if (key.equals("loca")) {
                out.write(loca);
                continue;
            }
            if (key.equals("glyf")) {
                out.write(glyf);
                continue;
            }
	    if (key.equals("hmtx")) {
		out.write(hmtx);
		continue;
	    }
	    if (key.equals("vmtx")) {
		out.write(vmtx);
		continue;
	    }
            out.write( (byte[]) tables.get(key));
        }
        return out.toByteArray();
    }

    /**
     * Adds the bytes in each of the four column positions and shifts by 8 bits between them; with
     * wrap-around this equals the 32-bit big-endian word sum, a short tail counting as
     * zero-padded. E.g. 00 00 01 02 gives 0, 0, 1*256, then 256+2 = 258 = 0x00000102.
     */
    int calcCheckSum(byte [] arr) {
        int sum = 0;
        for (int j = 0; j < 4; j++) {
            for (int i = j; i < arr.length; i += 4) {
                sum += uoctet(arr[i]);
            }
            if (j < 3) {
                sum *= 256;
            }
        }
        return sum;
    }

    // Converts a single signed byte value to the 
    // unsigned equivalent represented as int
    
    int uoctet(byte octet) {
        return octet < 0 ? 256 + octet : octet;
    }

    // Assembles two bytes starting with the byte
    // at offset 'offset' into an unsigned value
    // represented as int 

    int ushort(byte [] data, int offset) {
        return 256 * uoctet(data[offset]) + uoctet(data[offset + 1]);
    }

    // Assembles four bytes starting with the byte
    // at offset 'offset' into an unsigned value
    // represented as int 
    
    int ulong(byte [] data, int offset) {
        // The result is an int, so values of 2^31 and above come out negative.
        return 65536 * ushort(data, offset) + ushort(data, offset + 2);
    }

    // convert int to msb-first array of 4 bytes
    
    byte [] int2long(int i) {
        byte [] tmp = new byte[4];
        tmp[0] = (byte)((i >> 24) & 0xFF);
        tmp[1] = (byte)((i >> 16) & 0xFF);
        tmp[2] = (byte)((i >> 8) & 0xFF);
        tmp[3] = (byte)(i & 0xFF);
        return tmp;
    }

    // convert int to msb-first array of 2 bytes
    
    byte [] int2short(int i) {
        byte [] tmp = new byte[2];
        tmp[0] = (byte)((i >> 8) & 0xFF);
        tmp[1] = (byte)(i & 0xFF);
        return tmp;
    }

    /**
     * Pads the hex form to at least four digits: 31 gives "1f", then "001f".
     */
    private String toHexString(int i) {
        String hex = Integer.toHexString(i);
        i = hex.length();
        while (i < 4) {
            hex = "0" + hex;
            i++;
        }
        return hex;
    }
    public static void main(String [] args) throws Exception {
        // Takes the font and output paths from the arguments; subfont 1 only matters for a
        // collection.
        TTFont font = new TTFont(new SeekableFileInputStream(args[0]), 1);
        font.addGlyph(80);
        font.addGlyph(90);
        font.addGlyph(100);
        FileOutputStream out = new FileOutputStream(args[1]);
        out.write(font.createSubset());
        out.close();
    }
}
