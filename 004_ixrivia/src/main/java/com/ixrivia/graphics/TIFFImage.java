/*
 * Reads the first image directory of a TIFF file into the BitmapImage fields, then writes the
 * strip data out either unchanged or decoded. parse() must run first: it fills the strip tables,
 * compression, predictor and sample counts that copyData and expandData use, and sets the
 * canCopyData and canExpandData flags that those methods check. Each method opens its own
 * SeekableInput and adds offset to every position, so the TIFF can sit inside a container. The
 * byte order found in the header decides how readShort and readLong put bytes together.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.LZWDecoderStream;
import com.ixrivia.util.SeekableInput;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A baseline TIFF image: the first image in the file, stored in strips of interleaved samples,
 * bilevel, gray, palette, RGB or CMYK with 1, 2, 4 or 8 bits per sample. Uncompressed, PackBits
 * and LZW strips (with or without the horizontal predictor) are expanded; a single PackBits, LZW
 * or CCITT strip can also be copied as it is. The TIFF data may start inside another file, as the
 * bitmap preview of an EPS image does.
 */
public class TIFFImage extends BitmapImage {

    /**
     * Every position in the TIFF (header, directory, value offsets, strip offsets) counts from its
     * own start, so each seek adds this.
     */
    private final long offset;                  // start of the TIFF data in the source
    private boolean bigEndian = false;
    /**
     * These defaults stand when the tag is absent: 1 means no compression and no predictor.
     */
    private int compression = 1;
    private int tiffPredictor = 1;
    private int samplesPerPixel = 1;
    private int components = 1;                 // color samples per pixel; the rest are extra
    /**
     * With no RowsPerStrip tag, one strip holds every row; expandData takes the smaller of this
     * and the rows still left.
     */
    private int rowsPerStrip = Integer.MAX_VALUE;
    private long[] stripOffsets = null;
    private long[] stripByteCounts = null;

    public TIFFImage() {
        mimetype = "image/tiff";
        offset = 0;
    }

    /**
     * A TIFF image that starts offset bytes into the data of container.
     */
    public TIFFImage(Image container, long offset) {
        mimetype = "image/tiff";
        factory = container.factory;
        source = container.source;
        this.offset = offset;
    }

    public void parse() throws IOException, ImageFormatException {
        // With no tag, planar 1 means interleaved samples and resUnit 2 means inches; photometric
        // -1 leads to the unsupported-interpretation error.
        int photometric = -1, planar = 1, resUnit = 2, t4options = 0;
        double xres = 0, yres = 0;
        long[] bits = null, colorMap = null;
        SeekableInput in = openSeekableImageStream();
        try {
            in.seek(offset);
            int order = in.readUnsignedByte();
            // The header starts with "II" (little-endian) or "MM" (big-endian), and both bytes
            // must match.
            if (order != in.readUnsignedByte() || (order != 'I' && order != 'M'))
                throw new ImageFormatException("Invalid byte order mark in TIFF image " + toDisplayString(), mimetype);
            // This must be set before readShort reads the 42 signature, which depends on it.
            bigEndian = order == 'M';
            if (readShort(in) != 42)
                throw new ImageFormatException("Invalid signature in TIFF image " + toDisplayString(), mimetype);
            in.seek(offset + readLong(in));
            // Each entry is 12 bytes: tag, type, count, then 4 bytes holding either the values or
            // their offset; next points past those 4 bytes, so the seek that follows undoes any
            // jump made by readValues.
            for (int n = readShort(in); n > 0; n--) {
                int tag = readShort(in);
                int type = readShort(in);
                long count = readLong(in);
                long next = in.getFilePointer() + 4;
                long[] v = readValues(in, type, count);
                in.seek(next);
                // Entries of types that readValues does not read give null and are skipped.
                if (v == null || v.length == 0)
                    continue;
                switch (tag) {
                case 256: pxWidth = (int) v[0]; break;
                case 257: pxHeight = (int) v[0]; break;
                case 258: bits = v; break;
                case 259: compression = (int) v[0]; break;
                case 262: photometric = (int) v[0]; break;
                case 273: stripOffsets = v; break;
                case 277: samplesPerPixel = (int) v[0]; break;
                // A 32-bit value above Integer.MAX_VALUE would turn negative if cast directly;
                // clamping keeps it at Integer.MAX_VALUE.
                case 278: rowsPerStrip = (int) Math.min(v[0], Integer.MAX_VALUE); break;
                case 279: stripByteCounts = v; break;
                // rationals come as numerator and denominator
                case 282: xres = (double) v[0] / v[1]; break;
                case 283: yres = (double) v[0] / v[1]; break;
                case 284: planar = (int) v[0]; break;
                case 292: t4options = (int) v[0]; break;
                case 296: resUnit = (int) v[0]; break;
                case 317: tiffPredictor = (int) v[0]; break;
                case 320: colorMap = v; break;
                }
            }
        } catch (EOFException eofe) {
            throw new ImageFormatException("Premature end of file or corrupt data in TIFF image " + toDisplayString(), mimetype);
        } finally {
            in.close();
        }

        if (pxWidth <= 0 || pxHeight <= 0 || stripOffsets == null || stripByteCounts == null
            || stripByteCounts.length < stripOffsets.length)
            throw new ImageFormatException("Missing image size or strips in TIFF image " + toDisplayString(), mimetype);
        if (planar != 1)
            throw new ImageFormatException("Separate color planes are not supported in TIFF image " + toDisplayString(), mimetype);
        // Only the first sample's bit depth is used; with no tag, 1 bit is assumed.
        bitsPerComponent = bits == null ? 1 : (int) bits[0];
        if (bitsPerComponent != 1 && bitsPerComponent != 2 && bitsPerComponent != 4 && bitsPerComponent != 8)
            throw new ImageFormatException("Unsupported bits per sample (" + bitsPerComponent + ") in TIFF image " + toDisplayString(), mimetype);

        switch (photometric) {
        case 0: colorSpace = 5; break;          // WhiteIsZero
        case 1: colorSpace = 4; break;          // BlackIsZero
        case 2: colorSpace = 1; components = 3; break;
        case 3:
            colorSpace = 6;
            // For example, 4 bits give 16 entries, so the map needs at least 48 values.
            int entries = 1 << bitsPerComponent;
            if (colorMap == null || colorMap.length < 3 * entries)
                throw new ImageFormatException("Missing color map in TIFF image " + toDisplayString(), mimetype);
            // the map holds all reds, then all greens, then all blues, as 16-bit values
            colorTable = new byte[3 * entries];
            for (int i = 0; i < entries; i++)
                for (int c = 0; c < 3; c++)
                    colorTable[3 * i + c] = (byte) (colorMap[c * entries + i] >> 8);
            break;
        case 5: colorSpace = 2; components = 4; break;
        default:
            throw new ImageFormatException("Unsupported photometric interpretation (" + photometric + ") in TIFF image " + toDisplayString(), mimetype);
        }
        // Extra samples are allowed only at 8 bits, because expandData drops them one byte per
        // sample; for example, 8-bit RGBA has 4 samples and 3 components.
        if (samplesPerPixel < components || (samplesPerPixel > components && bitsPerComponent != 8))
            throw new ImageFormatException("Unsupported samples per pixel (" + samplesPerPixel + ") in TIFF image " + toDisplayString(), mimetype);
        if (tiffPredictor == 2 && bitsPerComponent != 8)
            throw new ImageFormatException("Horizontal predictor needs 8 bits per sample in TIFF image " + toDisplayString(), mimetype);

        // copyData writes only strip 0, byte for byte, so copying needs one strip and no extra
        // samples.
        boolean oneStrip = stripOffsets.length == 1 && samplesPerPixel == components;
        switch (compression) {
        case 1:
        case 5:
        case 32773:
            canExpandData = true;
            // PackBits or uncompressed data with the horizontal predictor cannot be copied,
            // because only LZW keeps its predictor through predictor = 1 (TIFF).
            canCopyData = oneStrip && (compression == 5 || tiffPredictor == 1);
            compressionMethod = (short) (compression == 5 ? 8 : compression == 32773 ? 1 : 0);
            predictor = tiffPredictor == 2 ? 1 : 0;
            break;
        case 3:
        case 4:
            // CCITT runs code white and black whatever the photometric interpretation says
            if (!oneStrip || bitsPerComponent != 1)
                throw new ImageFormatException("CCITT data in TIFF image " + toDisplayString() + " can only be copied from one bilevel strip", mimetype);
            canCopyData = true;
            // Gray is forced here, as explained in the comment above.
            colorSpace = 4;
            // T4Options bit 0 marks two-dimensional coding: compression 3 with bit 0 set gives 5,
            // without it gives 4, and compression 4 gives 6.
            compressionMethod = (short) (compression == 4 ? 6 : (t4options & 1) != 0 ? 5 : 4);
            break;
        default:
            throw new ImageFormatException("Unsupported compression (" + compression + ") in TIFF image " + toDisplayString(), mimetype);
        }

        // The resolution is used only when both X and Y are present and positive; otherwise the
        // defaults remain.
        if (xres > 0 && yres > 0) {
            switch (resUnit) {
            case 1:
                // aspect ratio only
                double ratioFactor = Math.sqrt(yres / xres);
                horzResolution /= ratioFactor;
                vertResolution *= ratioFactor;
                break;
            case 3:
                // Values per centimeter are turned into dots per inch: 118.11 per cm gives 300
                // dpi.
                horzResolution = 2.54 * xres;
                vertResolution = 2.54 * yres;
                noResolution = false;
                break;
            default:
                // Unit 2 (inch) and any other unit value are taken as dots per inch.
                horzResolution = xres;
                vertResolution = yres;
                noResolution = false;
            }
        }
        // This must come after the resolution is settled, since the size in points depends on it.
        setDimensions();
    }

    public void copyData(OutputStream os, ObjectRecordCoordinator orc) throws IOException, ImageFormatException {
        if (!canCopyData)
            throw new ImageFormatException("TIFF image '" + toDisplayString() + "' cannot be copied", mimetype);
        SeekableInput in = openSeekableImageStream();
        try {
            in.seek(offset + stripOffsets[0]);
            // A buffer the size of one record makes each chunk fill at most one record.
            byte[] buf = new byte[(orc != null) ? orc.getRecordLength() : 8192];
            // Only the first strip is written, as parse allows copying only when there is a single
            // strip.
            for (long left = stripByteCounts[0]; left > 0; ) {
                int n = (int) Math.min(left, buf.length);
                in.readFully(buf, 0, n);
                if (orc != null)
                    orc.beginRecord(os, n);
                os.write(buf, 0, n);
                if (orc != null)
                    orc.endRecord(os, n);
                left -= n;
            }
        } finally {
            in.close();
        }
    }

    public void expandData(OutputStream os, ObjectRecordCoordinator orc) throws IOException, ImageFormatException {
        if (!canExpandData)
            throw new ImageFormatException("TIFF image '" + toDisplayString() + "' cannot be expanded", mimetype);
        // Rows are rounded up to whole bytes: width 10 at 1 bit and 1 sample is 10 bits, which
        // gives 2 bytes.
        int rowBytes = (pxWidth * samplesPerPixel * bitsPerComponent + 7) / 8;
        int rowsLeft = pxHeight;
        SeekableInput in = openSeekableImageStream();
        try {
            for (int s = 0; s < stripOffsets.length && rowsLeft > 0; s++) {
                // The last strip may hold fewer rows than rowsPerStrip.
                int rows = Math.min(rowsPerStrip, rowsLeft);
                byte[] raw = new byte[(int) stripByteCounts[s]];
                in.seek(offset + stripOffsets[s]);
                in.readFully(raw);
                byte[] data = decode(raw, rows * rowBytes);
                // Too few decoded bytes is an error; bytes beyond the rows needed are ignored.
                if (data.length < rows * rowBytes)
                    throw new ImageFormatException("Premature end of strip " + s + " in TIFF image " + toDisplayString(), mimetype);
                for (int p = 0; p < rows * rowBytes; p += rowBytes) {
                    if (tiffPredictor == 2) {
                        // each sample was stored as the difference from the same sample of the
                        // pixel to its left
                        for (int i = samplesPerPixel; i < rowBytes; i++)
                            data[p + i] += data[p + i - samplesPerPixel];
                    }
                    if (samplesPerPixel == components) {
                        os.write(data, p, rowBytes);
                    } else {
                        // extra samples (such as alpha) are left out
                        for (int i = 0; i < rowBytes; i += samplesPerPixel)
                            os.write(data, p + i, components);
                    }
                }
                rowsLeft -= rows;
            }
            // The strips ran out before pxHeight rows were written.
            if (rowsLeft > 0)
                throw new ImageFormatException("Missing strips in TIFF image " + toDisplayString(), mimetype);
        } catch (EOFException eofe) {
            throw new ImageFormatException("Premature end of file or corrupt data in TIFF image " + toDisplayString(), mimetype);
        } finally {
            in.close();
        }
    }

    /**
     * Decompresses the data of one strip, which should give length bytes.
     */
    private byte[] decode(byte[] raw, int length) throws IOException {
        // Uncompressed data is returned unchanged and may be longer than length.
        if (compression == 1)
            return raw;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        if (compression == 5) {
            LZWDecoderStream lzw = new LZWDecoderStream(out, 8, false, true, length);
            lzw.write(raw, 0, raw.length);
            lzw.flush();
        } else {
            // PackBits: n >= 0 copies the next n+1 bytes, -127..-1 repeats the next byte 1-n
            // times, -128 does nothing
            for (int i = 0; i < raw.length - 1 && out.size() < length; ) {
                int n = raw[i++];
                if (n >= 0) {
                    // A literal run is cut short at the end of raw.
                    out.write(raw, i, Math.min(n + 1, raw.length - i));
                    i += n + 1;
                } else if (n != -128) {
                    // For example, n = -3 writes the next byte 4 times.
                    for (int k = 1 - n; k > 0; k--)
                        out.write(raw[i]);
                    i++;
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Reads the values of a directory entry of BYTE, SHORT, LONG or RATIONAL type (a rational
     * gives its numerator and denominator); returns null for other types. The values are in the
     * entry itself when they fit in 4 bytes, else at the offset it holds.
     */
    private long[] readValues(SeekableInput in, int type, long count) throws IOException {
        int size;
        switch (type) {
        case 1: size = 1; break;
        case 3: size = 2; break;
        case 4: size = 4; break;
        case 5: size = 8; break;
        default: return null;
        }
        // For example, 3 SHORT values take 6 bytes, so they lie at the offset; a RATIONAL always
        // takes 8 bytes, so it is never stored inline.
        if (count * size > 4)
            in.seek(offset + readLong(in));
        // A RATIONAL gives two values per count, the numerator and then the denominator.
        long[] v = new long[(int) (type == 5 ? 2 * count : count)];
        for (int i = 0; i < v.length; i++)
            v[i] = type == 1 ? in.readUnsignedByte() : type == 3 ? readShort(in) : readLong(in);
        return v;
    }

    private int readShort(SeekableInput in) throws IOException {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        // In "II" order, the bytes 0x2A 0x00 read as 42.
        return bigEndian ? (b0 << 8) | b1 : (b1 << 8) | b0;
    }

    private long readLong(SeekableInput in) throws IOException {
        long hi = readShort(in);
        long lo = readShort(in);
        // The two 16-bit halves are joined in file order, so for "MM" the first half is the high
        // one.
        return bigEndian ? (hi << 16) | lo : (lo << 16) | hi;
    }
}
