/*
 * Reads the header of a JPEG file to fill in bitmap properties and streams the file's bytes on
 * request. parse walks the marker segments from just after the start-of-image marker up to the
 * start-of-scan marker. Along the way it takes pixel size and component count from frame headers,
 * resolution from the JFIF segment and a flag from the Adobe segment. It then maps the component
 * count to a color space code and calls setDimensions. copyData copies the file in chunks,
 * optionally framed as records by an ObjectRecordCoordinator.
 */
package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class JPEGImage describes JPEG data.
 */

public class JPEGImage extends BitmapImage {
    public JPEGImage() {
        mimetype = "image/jpeg";
    }

    public void parse() throws IOException, ImageFormatException {
        compressionMethod = 3;
        bitsPerComponent = 8;

        usesBigEndian = false;

        // copyData passes the compressed bytes through as read instead of decoding them to
        // samples.
        canCopyData = true;
        canExpandData = false;

        // scan the markers up to SOS:
        //     SOF markers give the size and the number of components
        //     a JFIF marker gives the resolution
        //     an Adobe marker affects the color space
        SeekableInput in = openSeekableImageStream();

        try {
            boolean isAdobe = false;

            // skip SOI
            in.seek(2);

            // Trace: after FF D8, the bytes FF E0 00 10 give ch=FF, the fill loop reads E0, and
            // the length 16 yields l=14; the JFIF branch reads 12 bytes and skips the last 2.
            int ch = in.readUnsignedByte();
            int numberOfComponents = 0;
            // After a segment, ch still holds that segment's code, so the non-marker loop reads on
            // to the next FF; when the code is DA, its header is skipped in the final branch and
            // the loop ends.
            while (ch != 0xda) {
                // skip non-marker bytes
                while (ch != 0xff) {
                    ch = in.readUnsignedByte();
                }
                // skip fill bytes
                while (ch == 0xff) {
                    ch = in.readUnsignedByte();
                }
                // The stored length counts its own two bytes, so l is the payload size still to
                // read.
                int l = in.readUnsignedShort() - 2;
                if (ch >= 0xc0 && ch <= 0xc3) {
                    // SOF marker
                    in.skipBytes(1);
                    // The one-byte precision is followed by height, width and component count, six
                    // bytes in all, hence the later skip of l - 6.
                    int h = in.readUnsignedShort();
                    int w = in.readUnsignedShort();
                    int nc = in.readUnsignedByte();
                    // When there are several frame headers, the largest width, height and
                    // component count seen are kept.
                    if (pxWidth < w) pxWidth = w;
                    if (pxHeight < h) pxHeight = h;
                    if (numberOfComponents < nc) {
                        numberOfComponents = nc;
                    }
                    in.skipBytes(l - 6);
                } else if (ch == 0xe0) {
                    // JFIF marker
                    in.skipBytes(7);
                    // The seven skipped bytes cover the identifier and version; unit, x and y
                    // density follow, twelve payload bytes in total.
                    int unit = in.readUnsignedByte();
                    double x = in.readUnsignedShort();
                    double y = in.readUnsignedShort();
                    switch (unit) {
                    case 0:
                        // aspect ratio (pixel AR) given
                        double ratioFactor = Math.sqrt(y/x);
                        // Example: x=1, y=2 gives a ratioFactor of about 1.414, which divides the
                        // horizontal and multiplies the vertical resolution, so equal starting
                        // values end with a ratio of 2 and an unchanged product.
                        horzResolution /= ratioFactor;
                        vertResolution *= ratioFactor;
                        break;
                    case 1:
                        horzResolution = x;
                        vertResolution = y;
                        break;
                    case 2:
                        // Densities per centimetre are scaled to per inch; 118 dots/cm gives
                        // 299.72.
                        horzResolution = 2.54 * x;
                        vertResolution = 2.54 * y;
                        break;
                    default:
                        // Any other unit byte rejects the image.
                        throw new ImageFormatException("Invalid unit type (" + unit + ") in JPEG image: " + toDisplayString(), mimetype);
                    }
                    in.skipBytes(l - 12);
                } else if (ch == 0xee) {
                    // Adobe marker
                    if (l >= 5) {
                        // The five identifier bytes are taken off l first, so only the remainder
                        // of the segment is skipped.
                        l -= 5;
                        byte[] marker = new byte[5];
                        in.readFully(marker);
                        isAdobe =
                            (marker[0] == 'A') &&
                            (marker[1] == 'd') &&
                            (marker[2] == 'o') &&
                            (marker[3] == 'b') &&
                            (marker[4] == 'e');
                    }
                    if (l > 0) {
                        in.skipBytes(l);
                    }
                } else {
                    // skip data associated with unknown marker
                    in.skipBytes(l);
                }
            }

            // which color space is it?
            switch (numberOfComponents) {
            case 1:
                colorSpace = 4;
                break;
            case 3:
                colorSpace = 1;
                break;
            case 4:
                 // Four components pick between two codes, depending on whether an Adobe segment
                 // appeared anywhere before the scan.
                 colorSpace = isAdobe ? (short) 3 : (short) 2;
                 break;
            // Also reached when no frame header precedes the scan, which leaves the count at zero.
            default:
                throw new ImageFormatException("Invalid number of color components (" + numberOfComponents +
                                               ") in JPEG image " + toDisplayString(), mimetype);
            }
        } catch (EOFException eofe) {
            // Any read that runs past the end of the data before the scan marker is reported as a
            // format error.
            throw new ImageFormatException("Premature end of file or corrupt data in JPEG image " + toDisplayString(), mimetype);
        } finally {
            // The stream is closed on every path, including the format errors thrown above.
            in.close();
        }

        setDimensions();

    }

    public void copyData(OutputStream os, ObjectRecordCoordinator orc) throws IOException, ImageFormatException {
        InputStream fin = openImageStream();
        try {
            // Chunks match the coordinator's record length, or 8192 bytes without one; a short
            // final read gives a shorter chunk.
            byte[] buf = new byte[(orc != null) ? orc.getRecordLength() : 8192];
            int read;
            while ((read = fin.read(buf)) != -1) {
                if (orc != null) {
                    // Each chunk is framed by begin and end calls that receive the actual byte
                    // count.
                    orc.beginRecord(os, read);
                }
                os.write(buf, 0, read);
                if (orc != null) {
                    orc.endRecord(os, read);
                }
            }
        } finally {
            fin.close();
        }
    }

    public void expandData(OutputStream os, ObjectRecordCoordinator orc) throws ImageFormatException {
        // TODO: implement conversion from JPEG to raw data
        throw new ImageFormatException("JPEG image '" + toDisplayString() + "' cannot be expanded: not yet implemented");
    }

}
