/*
 * Reads a TrueType or OpenType font, or one face of a 'ttcf' collection, by first building the
 * table directory and then loading each needed table whole into a byte array, which the big-endian
 * helpers u16, s16 and u32 decode. The 'head', 'maxp', 'hhea', 'hmtx', 'name' and 'cmap' tables
 * are required; 'OS/2', 'post', 'kern', 'GPOS', 'loca' and 'glyf' are optional. unitsPerEm comes
 * from 'head' before anything is scaled, since scale divides by it. readCmap must run before the
 * kerning readers, because putKern only accepts glyphs that readCmap gave metrics and uses
 * glyphChars to enter a right-hand glyph under every character mapped to it.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.SeekableInputOffsetFilter;
import com.ixrivia.util.UnicodeTable;

import java.io.IOException;

/**
 * Font metric read from a TrueType or OpenType font file, or from one face of a TrueType
 * collection. Everything, including the data of a CFF table, is read in the constructor, so the
 * input may be closed afterwards. Glyphs are addressed by glyph index (or by CID in a CID-keyed
 * CFF font); values are scaled to 1000 units per em.
 */
public class TTMetric extends Metric {
    /**
     * Position and length of the 'CFF ' table in the file; -1 and 0 when there is none.
     */
    public long cff_offset = -1;
    public long cff_length = 0;

    /**
     * Built last in the constructor from the 'CFF ' table, after glyph metrics and kerning exist,
     * and handed this metric.
     */
    private CFFMetric cffMetric = null;
    /** Embedding permissions from the OS/2 table. */
    private int fsType = 0;
    /** Table tag to { offset, length } in the file. */
    private final Hashtable directory = new Hashtable();
    /**
     * A default only until the constructor reads 'head'; every later scale call uses the font's
     * own value.
     */
    private float unitsPerEm = 1000;
    /** The metrics of each glyph, by glyph index; null for glyphs no character maps to. */
    private CharMetrics[] glyphs;
    /** The characters mapped to each glyph. */
    private StringBuffer[] glyphChars;

    /**
     * Indexed by usWeightClass / 100 - 1, so 400 gives Regular and 700 gives Bold; anything below
     * 100 or above 900 is clamped to the first or last entry.
     */
    private static final String[] WEIGHTS = {
        "Thin", "ExtraLight", "Light", "Regular", "Medium", "SemiBold", "Bold", "ExtraBold", "Black"
    };

    /**
     * @param in the font file
     * @param subfont the face to read in a collection, counted from 1
     */
    public TTMetric(SeekableInput in, int subfont) throws IOException, FontFileFormatError {
        // base is where this face's offset table starts: 0 for a single font, or the offset read
        // from the collection header. Table offsets in the directory count from the file start in
        // both cases, so only the directory records are read relative to base.
        long base = 0;
        in.seek(0);
        int tag = in.readInt();
        if (tag == 0x74746366) { // 'ttcf'
            isTTC = true;
            // Skips the collection version; the font count follows it.
            in.readInt();
            int numFonts = in.readInt();
            if (subfont < 1 || subfont > numFonts) {
                throw new FontFileFormatError("Subfont " + subfont + " is not in the collection of " + numFonts + " fonts");
            }
            // The per-face offsets start at byte 12, four bytes each, so subfont 2 reads its
            // offset at byte 16; the mask keeps offsets of 2^31 and above positive.
            in.seek(12 + 4 * (subfont - 1));
            base = in.readInt() & 0xFFFFFFFFL;
            in.seek(base);
            tag = in.readInt();
        }
        if (tag != 0x00010000 && tag != 0x74727565 && tag != 0x4F54544F) { // 1.0, 'true', 'OTTO'
            throw new FontFileFormatError("Not a TrueType or OpenType font");
        }
        // numTables follows the 4-byte tag. The search fields after it are not needed, because
        // each 16-byte record is sought directly at base + 12 + 16i.
        int numTables = in.readUnsignedShort();
        for (int i = 0; i < numTables; i++) {
            in.seek(base + 12 + 16 * i);
            byte[] name = new byte[4];
            in.readFully(name);
            in.readInt(); // checksum
            long offset = in.readInt() & 0xFFFFFFFFL;
            long length = in.readInt() & 0xFFFFFFFFL;
            // ISO-8859-1 turns each tag byte into one char, so 'CFF ' keeps its trailing space and
            // matches the key looked up later.
            directory.put(new String(name, "ISO-8859-1"), new long[] { offset, length });
        }

        // 54 bytes reach indexToLocFormat at offset 50; unitsPerEm sits at 18 and the bounding box
        // at 36 to 43.
        byte[] head = requireTable(in, "head", 54);
        unitsPerEm = u16(head, 18);
        // Checked before the bounding box is scaled, because scale divides by this value.
        if (unitsPerEm == 0) {
            throw new FontFileFormatError("Zero units per em in 'head' table");
        }
        fontBBox = new float[] { scale(s16(head, 36)), scale(s16(head, 38)), scale(s16(head, 40)), scale(s16(head, 42)) };

        // The arrays are sized by maxp's glyph count, so readCmap and putKern drop any glyph index
        // at or beyond it.
        numGlyphs = u16(requireTable(in, "maxp", 6), 4);
        glyphs = new CharMetrics[numGlyphs];
        glyphChars = new StringBuffer[numGlyphs];

        byte[] hhea = requireTable(in, "hhea", 36);
        ascender = scale(s16(hhea, 4));
        descender = scale(s16(hhea, 6));
        // hmtx holds numHMetrics pairs of advance width and left side bearing, four bytes each,
        // hence the required length.
        int numHMetrics = u16(hhea, 34);
        byte[] hmtx = requireTable(in, "hmtx", 4 * numHMetrics);

        readNames(requireTable(in, "name", 6));

        byte[] os2 = readTable(in, "OS/2");
        if (os2 != null && os2.length >= 10) {
            int w = u16(os2, 4) / 100;
            // usWeightClass 400 gives w = 4 and index 3; a value of 50 gives index 0, and 1000
            // gives index 8.
            weight = WEIGHTS[w < 1 ? 0 : w > 9 ? 8 : w - 1];
            fsType = u16(os2, 8);
            // xHeight and capHeight exist only from OS/2 version 2 on, at offsets 86 and 88, which
            // needs at least 90 bytes.
            if (u16(os2, 0) >= 2 && os2.length >= 90) {
                xHeight = scale(s16(os2, 86));
                capHeight = scale(s16(os2, 88));
            }
        }

        byte[] post = readTable(in, "post");
        if (post != null && post.length >= 16) {
            // The italic angle is 16.16 fixed point, with a signed integer half and an unsigned
            // fraction; 0xFFF48000 gives -12 + 0.5 = -11.5.
            italicAngle = s16(post, 4) + u16(post, 6) / 65536f;
            underlinePosition = scale(s16(post, 8));
            underlineThickness = scale(s16(post, 10));
            // isFixedPitch is a 32-bit field, so both 16-bit halves are tested.
            isFixedPitch = (u16(post, 12) | u16(post, 14)) != 0;
        }

        long[] cff = (long[]) directory.get("CFF ");
        isCFF = cff != null;
        isTrueType = !isCFF;
        // glyph indices address glyphs, two bytes a character
        isCIDFont = true;

        byte[] loca = null, glyf = null;
        if (isTrueType) {
            // Only fonts with TrueType outlines read 'loca' and 'glyf'; for CFF fonts readCmap
            // leaves every glyph box at zero.
            loca = readTable(in, "loca");
            glyf = readTable(in, "glyf");
        }
        // The u16 at offset 50 of 'head' is indexToLocFormat; nonzero means 'loca' holds 32-bit
        // offsets.
        readCmap(requireTable(in, "cmap", 4), hmtx, numHMetrics, u16(head, 50) != 0, loca, glyf);

        byte[] kern = readTable(in, "kern");
        // A 'kern' table takes precedence, and GPOS is read only when it is absent; both run after
        // readCmap, whose glyphs they need.
        if (kern != null) {
            readKern(kern);
        } else {
            byte[] gpos = readTable(in, "GPOS");
            if (gpos != null) {
                readGPOS(gpos);
            }
        }

        if (isCFF) {
            cff_offset = cff[0];
            cff_length = cff[1];
            cffMetric = new CFFMetric(new SeekableInputOffsetFilter(in, cff_offset), this);
        }
        checkData();
    }

    /**
     * @return the metric of the CFF table, or null for a font with TrueType outlines.
     */
    public CFFMetric getCFFMetric() {
        return cffMetric;
    }

    /**
     * Embedding is refused for fonts marked "restricted license".
     */
    public boolean embeddable() {
        // The low four bits of fsType are the usage permission, and only the value 2 refuses
        // embedding: 0x0002 and 0x0102 give false, while 0x0000 and 0x0008 give true.
        return (fsType & 0x000F) != 0x0002;
    }

    public boolean subsettable() {
        // Bit 8 of fsType forbids subsetting; a font without an OS/2 table keeps fsType 0 and
        // allows it.
        return (fsType & 0x0100) == 0;
    }

    private byte[] readTable(SeekableInput in, String tag) throws IOException {
        // An absent tag gives null; otherwise the whole table is loaded into memory, its length
        // cast to int.
        long[] entry = (long[]) directory.get(tag);
        if (entry == null) {
            return null;
        }
        byte[] data = new byte[(int) entry[1]];
        in.seek(entry[0]);
        in.readFully(data);
        return data;
    }

    private byte[] requireTable(SeekableInput in, String tag, int minLength) throws IOException, FontFileFormatError {
        byte[] data = readTable(in, tag);
        // minLength covers the fixed header fields each caller reads immediately afterwards.
        if (data == null || data.length < minLength) {
            throw new FontFileFormatError("Table '" + tag + "' missing or too short");
        }
        return data;
    }

    /**
     * Names from the 'name' table: Windows (Unicode) records first, then Macintosh Roman ones.
     */
    private void readNames(byte[] name) {
        // The header holds the record count at offset 2 and the string storage offset at 4;
        // 12-byte records follow from byte 6.
        int count = u16(name, 2);
        int strings = u16(name, 4);
        // found and rank are indexed by name ID 0 to 6, with rank holding the score of the record
        // kept for each ID.
        String[] found = new String[7];
        int[] rank = new int[7];
        for (int i = 0; i < count && 6 + 12 * i + 12 <= name.length; i++) {
            int r = 6 + 12 * i;
            int platform = u16(name, r);
            int language = u16(name, r + 4);
            int id = u16(name, r + 6);
            int length = u16(name, r + 8);
            int offset = strings + u16(name, r + 10);
            // IDs above 6 and strings running past the end of the table are skipped.
            if (id > 6 || offset + length > name.length) {
                continue;
            }
            // Windows US English scores 3, other Windows records 2, Macintosh English 1 and
            // anything else 0. A record replaces an earlier one only with a higher score, and rank
            // starts at 0, so a score-0 record is never kept.
            int score = platform == 3 ? (language == 0x409 ? 3 : 2) : (platform == 1 && language == 0 ? 1 : 0);
            if (score <= rank[id]) {
                continue;
            }
            StringBuffer sb = new StringBuffer();
            // Windows strings are UTF-16BE, read two bytes a char; Macintosh strings are read a
            // byte at a time as char values 0 to 255.
            for (int j = 0; j < length; j += platform == 3 ? 2 : 1) {
                sb.append(platform == 3 ? (char) u16(name, offset + j) : (char) (name[offset + j] & 255));
            }
            found[id] = sb.toString();
            rank[id] = score;
        }
        // notice and version keep their inherited values when the table lacks those IDs, while
        // family, fullName and fontName are assigned even when null.
        if (found[0] != null) notice = found[0];
        family = found[1];
        fullName = found[4];
        if (found[5] != null) version = found[5];
        fontName = found[6];
    }

    /**
     * Maps the characters of the best Unicode subtable (format 4 or 12) to glyphs and makes their
     * metrics.
     */
    private void readCmap(byte[] cmap, byte[] hmtx, int numHMetrics, boolean longLoca, byte[] loca, byte[] glyf) throws FontFileFormatError {
        // Format 12 from Windows UCS-4 or the Unicode platform scores 4, format 4 Windows Unicode
        // 3, format 4 Unicode platform 2 and format 4 Windows Symbol 1; only a strictly higher
        // score replaces the best, so ties keep the first subtable.
        int best = -1, bestScore = 0;
        for (int i = 0; i < u16(cmap, 2); i++) {
            int r = 4 + 8 * i;
            int platform = u16(cmap, r), encoding = u16(cmap, r + 2);
            int offset = (int) u32(cmap, r + 4);
            int format = u16(cmap, offset);
            int score = 0;
            if (format == 12 && (platform == 3 && encoding == 10 || platform == 0)) {
                score = 4;
            } else if (format == 4 && platform == 3 && encoding == 1) {
                score = 3;
            } else if (format == 4 && platform == 0) {
                score = 2;
            } else if (format == 4 && platform == 3 && encoding == 0) {
                score = 1;
            }
            if (score > bestScore) {
                best = offset;
                bestScore = score;
            }
        }
        if (best == -1) {
            throw new FontFileFormatError("No Unicode character map in 'cmap' table");
        }
        // gidOf maps each BMP code to a glyph index, with 0 meaning unmapped; codes 0xFFFF and
        // above are never stored.
        int[] gidOf = new int[0x10000];
        if (u16(cmap, best) == 4) {
            // segCountX2 at offset 6 is halved. endCode starts at 14, and a 2-byte pad separates
            // it from startCode, idDelta and idRangeOffset.
            int segCount = u16(cmap, best + 6) / 2;
            int ends = best + 14, starts = ends + 2 * segCount + 2;
            int deltas = starts + 2 * segCount, rangeOffsets = deltas + 2 * segCount;
            for (int s = 0; s < segCount; s++) {
                int start = u16(cmap, starts + 2 * s), end = u16(cmap, ends + 2 * s);
                int delta = u16(cmap, deltas + 2 * s), ro = u16(cmap, rangeOffsets + 2 * s);
                for (int c = start; c <= end && c < 0xFFFF; c++) {
                    int gid;
                    if (ro == 0) {
                        // Without a range offset, the glyph is the code plus delta modulo 65536;
                        // code 0x41 with delta 0xFFE3 gives (0x41 + 0xFFE3) & 0xFFFF = 0x24.
                        gid = (c + delta) & 0xFFFF;
                    } else {
                        // idRangeOffset counts bytes from its own slot, so the entry for code c
                        // lies at slot + ro + 2(c - start); a glyph 0 read there stays 0 and gets
                        // no delta.
                        int p = rangeOffsets + 2 * s + ro + 2 * (c - start);
                        gid = p + 2 > cmap.length ? 0 : u16(cmap, p);
                        if (gid != 0) {
                            gid = (gid + delta) & 0xFFFF;
                        }
                    }
                    gidOf[c] = gid;
                }
            }
        } else {
            // In format 12, nGroups is at offset 12, followed from 16 by 12-byte groups of start,
            // end and first glyph; only the BMP part is kept.
            long groups = u32(cmap, best + 12);
            for (int g = 0; g < groups; g++) {
                int r = best + 16 + 12 * g;
                long start = u32(cmap, r), end = u32(cmap, r + 4), gid = u32(cmap, r + 8);
                for (long c = start; c <= end && c < 0xFFFF; c++) {
                    gidOf[(int) c] = (int) (gid + c - start);
                }
            }
        }
        // Code 0 is skipped, as are glyph 0 and any index outside maxp's count.
        for (int c = 1; c < 0xFFFF; c++) {
            int gid = gidOf[c];
            if (gid <= 0 || gid >= numGlyphs) {
                continue;
            }
            CharMetrics cm = glyphs[gid];
            // The lowest code mapped to a glyph gives it uc and its name: 0x00E9 becomes
            // "uni00E9", because adding 0x10000 and dropping the leading 1 pads the code to four
            // hex digits.
            if (cm == null) {
                cm = glyphs[gid] = new CharMetrics();
                glyphChars[gid] = new StringBuffer();
                cm.uc = (char) c;
                cm.c = gid;
                cm.n = "uni" + Integer.toHexString(0x10000 + c).substring(1).toUpperCase();
                // Glyphs at or beyond numHMetrics share the last advance width in hmtx.
                cm.wx = scale(u16(hmtx, 4 * (gid < numHMetrics ? gid : numHMetrics - 1)));
                cm.b = new float[4];
                if (loca != null && glyf != null) {
                    // A short 'loca' stores offsets halved, hence the doubling. If to is not past
                    // from, the glyph is empty and keeps a zero box; otherwise xMin, yMin, xMax
                    // and yMax follow the 2-byte contour count.
                    long from = longLoca ? u32(loca, 4 * gid) : 2L * u16(loca, 2 * gid);
                    long to = longLoca ? u32(loca, 4 * gid + 4) : 2L * u16(loca, 2 * gid + 2);
                    if (to > from && from + 10 <= glyf.length) {
                        for (int k = 0; k < 4; k++) {
                            cm.b[k] = scale(s16(glyf, (int) from + 2 + 2 * k));
                        }
                    }
                }
            }
            // Every character mapped to the glyph is recorded, so putKern can enter kerning
            // against this glyph under each of them.
            glyphChars[gid].append((char) c);
            uniTable.put((char) c, cm);
        }
    }

    /**
     * Puts a kerning pair of glyphs into the first glyph's kern table; a pair already there is
     * kept.
     */
    private void putKern(int left, int right, int value) {
        // A pair is dropped if either glyph is past the count or has no character, or if its value
        // is zero.
        if (left >= numGlyphs || right >= numGlyphs || glyphs[left] == null || glyphs[right] == null || value == 0) {
            return;
        }
        CharMetrics cm = glyphs[left];
        if (cm.kernTable == null) {
            cm.kernTable = new UnicodeTable();
        }
        StringBuffer chars = glyphChars[right];
        // The pair seen first wins, across kern subtables and GPOS lookups alike. Testing only the
        // right glyph's first character is enough, because all of its characters are put together
        // below.
        if (cm.kernTable.get(chars.charAt(0)) != null) {
            return;
        }
        KernVector kv = new KernVector();
        // One KernVector is shared by every character of the right glyph; only X is set, and Y
        // stays 0.
        kv.X = scale(value);
        for (int i = 0; i < chars.length(); i++) {
            cm.kernTable.put(chars.charAt(i), kv);
        }
    }

    /**
     * Reads the horizontal format 0 subtables of a version 0 'kern' table.
     */
    private void readKern(byte[] kern) {
        // Tables that do not start with version 0 are skipped whole.
        if (u16(kern, 0) != 0) {
            return;
        }
        int r = 4;
        // Each subtable has a 6-byte header (version, length, coverage) and, in format 0, an
        // 8-byte pair header; r moves on by the subtable's own length.
        for (int t = 0; t < u16(kern, 2) && r + 14 <= kern.length; t++) {
            int length = u16(kern, r + 2), coverage = u16(kern, r + 4);
            // format 0, horizontal, kerning values (not minimum), not cross-stream
            if ((coverage & 0xFF07) == 0x0001) {
                int pairs = u16(kern, r + 6);
                // Pair records are 6 bytes: left glyph, right glyph and signed value. The bound
                // stops at a record that would run past the table.
                for (int p = 0; p < pairs && r + 20 + 6 * p <= kern.length; p++) {
                    int q = r + 14 + 6 * p;
                    putKern(u16(kern, q), u16(kern, q + 2), s16(kern, q + 4));
                }
            }
            r += length;
        }
    }

    /**
     * Reads the pair adjustments (horizontal advance of the first glyph) of the lookups that the
     * 'kern' feature of the GPOS table names.
     */
    private void readGPOS(byte[] gpos) {
        // The FeatureList and LookupList offsets are at 6 and 8 of the header; seen keeps a lookup
        // named by several kern features from being read twice.
        int features = u16(gpos, 6), lookups = u16(gpos, 8);
        boolean[] seen = new boolean[u16(gpos, lookups)];
        for (int f = 0; f < u16(gpos, features); f++) {
            int r = features + 2 + 6 * f;
            // The feature tag is compared as two 16-bit halves, 'ke' and 'rn'.
            if (u16(gpos, r) != 0x6B65 || u16(gpos, r + 2) != 0x726E) { // 'kern'
                continue;
            }
            int feature = features + u16(gpos, r + 4);
            for (int l = 0; l < u16(gpos, feature + 2); l++) {
                int index = u16(gpos, feature + 4 + 2 * l);
                if (seen[index]) {
                    continue;
                }
                seen[index] = true;
                int lookup = lookups + u16(gpos, lookups + 2 + 2 * index);
                int type = u16(gpos, lookup);
                for (int s = 0; s < u16(gpos, lookup + 4); s++) {
                    int sub = lookup + u16(gpos, lookup + 6 + 2 * s);
                    // An extension subtable (type 9) points to the real subtable through a 32-bit
                    // offset counted from itself; only those wrapping pair adjustment (type 2) are
                    // followed.
                    if (type == 9) { // extension
                        if (u16(gpos, sub + 2) != 2) {
                            continue;
                        }
                        sub += (int) u32(gpos, sub + 4);
                    } else if (type != 2) {
                        continue;
                    }
                    readPairPos(gpos, sub);
                }
            }
        }
    }

    /**
     * Reads one pair adjustment subtable and passes each pair's first-glyph X advance to putKern,
     * skipping subtables whose first value record has no X advance. Format 1 lists explicit second
     * glyphs in a pair set for each covered glyph; format 2 reads a class-pair matrix for every
     * mapped glyph with a nonzero second class.
     */
    private void readPairPos(byte[] gpos, int sub) {
        int format = u16(gpos, sub);
        int[] covered = readCoverage(gpos, sub + u16(gpos, sub + 2));
        int format1 = u16(gpos, sub + 4), format2 = u16(gpos, sub + 6);
        if ((format1 & 0x0004) == 0) {
            return;
        }
        // the X advance follows the X and Y placements present
        int advance = 2 * Integer.bitCount(format1 & 0x0003);
        int size1 = 2 * Integer.bitCount(format1), size2 = 2 * Integer.bitCount(format2);
        if (format == 1) {
            for (int i = 0; i < covered.length && i < u16(gpos, sub + 8); i++) {
                int set = sub + u16(gpos, sub + 10 + 2 * i);
                for (int p = 0; p < u16(gpos, set); p++) {
                    // Each PairValueRecord is the 2-byte second glyph followed by both value
                    // records.
                    int rec = set + 2 + p * (2 + size1 + size2);
                    putKern(covered[i], u16(gpos, rec), s16(gpos, rec + 2 + advance));
                }
            }
        } else if (format == 2) {
            int[] class1 = readClassDef(gpos, sub + u16(gpos, sub + 8));
            int[] class2 = readClassDef(gpos, sub + u16(gpos, sub + 10));
            int class2Count = u16(gpos, sub + 14);
            for (int i = 0; i < covered.length; i++) {
                int c1 = class1[covered[i]];
                for (int g = 0; g < numGlyphs; g++) {
                    if (class2[g] == 0 || glyphs[g] == null) {
                        continue;
                    }
                    // The matrix starts after the 16-byte format 2 header; each class1 row holds
                    // class2Count records of size1 + size2 bytes.
                    int rec = sub + 16 + (c1 * class2Count + class2[g]) * (size1 + size2);
                    putKern(covered[i], g, s16(gpos, rec + advance));
                }
            }
        }
    }

    /**
     * @return the glyphs a Coverage table lists, in coverage index order.
     */
    private int[] readCoverage(byte[] d, int t) {
        // Format 1 is a plain glyph array. Format 2 lists ranges with a start coverage index, and
        // the array is sized to the highest index plus one: a range 10–12 starting at index 5
        // needs 8 entries.
        int count = u16(d, t + 2);
        if (u16(d, t) == 1) {
            int[] glyphs = new int[count];
            for (int i = 0; i < count; i++) {
                glyphs[i] = u16(d, t + 4 + 2 * i);
            }
            return glyphs;
        }
        int total = 0;
        for (int i = 0; i < count; i++) {
            total = Math.max(total, u16(d, t + 8 + 6 * i) + u16(d, t + 6 + 6 * i) - u16(d, t + 4 + 6 * i) + 1);
        }
        int[] glyphs = new int[total];
        for (int i = 0; i < count; i++) {
            int start = u16(d, t + 4 + 6 * i), end = u16(d, t + 6 + 6 * i), index = u16(d, t + 8 + 6 * i);
            for (int g = start; g <= end; g++) {
                glyphs[index + g - start] = g;
            }
        }
        return glyphs;
    }

    /**
     * @return the class of each glyph index (0 for glyphs the ClassDef table does not list).
     */
    private int[] readClassDef(byte[] d, int t) {
        // Sized to at least 65536, so any 16-bit glyph index read from GPOS can be looked up.
        int[] classes = new int[Math.max(numGlyphs, 0x10000)];
        if (u16(d, t) == 1) {
            int start = u16(d, t + 2);
            for (int i = 0; i < u16(d, t + 4); i++) {
                classes[start + i] = u16(d, t + 6 + 2 * i);
            }
        } else {
            for (int i = 0; i < u16(d, t + 2); i++) {
                int r = t + 4 + 6 * i;
                for (int g = u16(d, r); g <= u16(d, r + 2); g++) {
                    classes[g] = u16(d, r + 4);
                }
            }
        }
        return classes;
    }

    /**
     * An integer multiply followed by a float divide: at 2048 units per em, 1024 gives 500.0.
     */
    private float scale(int value) {
        return value * 1000 / unitsPerEm;
    }

    /**
     * Big-endian: the first byte is the high one.
     */
    private static int u16(byte[] d, int p) {
        return ((d[p] & 255) << 8) | (d[p + 1] & 255);
    }

    /**
     * The cast to short sign-extends, so 0xFFF4 gives -12.
     */
    private static int s16(byte[] d, int p) {
        return (short) u16(d, p);
    }

    /**
     * Combined in a long, so values at or above 2^31 stay positive.
     */
    private static long u32(byte[] d, int p) {
        return ((long) u16(d, p) << 16) | u16(d, p + 2);
    }
}
