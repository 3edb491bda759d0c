package com.ixrivia.graphics;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Root class for raster images. A subclass's parse() fills in the pixel size, resolution, color
 * space and sample format, then calls setDimensions(); the output libraries then either copy the
 * compressed data as it is (copyData, when canCopyData is set) or take the decoded samples, row by
 * row and with no padding but at the end of each row (expandData, when canExpandData is set).
 *
 * @see com.ixrivia.graphics.Media
 */
public abstract class BitmapImage extends Image {

    protected final double DEFAULT_RESOLUTION = 120.0;

    public int pxWidth = 0;                 // width in pixels
    public int pxHeight = 0;                // height in pixels
    public double horzResolution = DEFAULT_RESOLUTION;  // dots per inch
    public double vertResolution = DEFAULT_RESOLUTION;
    public boolean noResolution = true;     // true if the file gave no resolution

    /**
     * 1 RGB, 2 CMYK, 3 inverted CMYK, 4 gray, 5 inverted gray (0 is white), 6 indexed RGB.
     */
    public short colorSpace = 0;

    /**
     * The compression of the data that copyData writes: 1 RunLength (PackBits), 2 Flate, 3 DCT,
     * 4 CCITT Group 3 one-dimensional, 5 CCITT Group 3 two-dimensional, 6 CCITT Group 4, 7 LZW
     * with no early change, 8 LZW.
     */
    public short compressionMethod = 0;

    /**
     * The predictor applied before compression: 0 none, 1 TIFF, 2 PNG.
     */
    public int predictor = 0;

    public int bitsPerComponent = 8;

    /**
     * The palette of an indexed image, 3 bytes (R, G, B) per entry.
     */
    public byte[] colorTable = null;

    /**
     * The sample values of the transparent color, one per color component, or the palette index.
     */
    public byte[] transparentColor = null;

    public boolean canCopyData = false;
    public boolean canExpandData = false;
    public boolean usesBigEndian = false;
    public boolean separatedAlphaChannel = false;

    /**
     * Computes the output width and height in points from the pixel size and resolution.
     */
    protected void setDimensions() {
        width = pxWidth / horzResolution * 72.0;
        height = pxHeight / vertResolution * 72.0;
    }

    public final void copyData(OutputStream out) throws IOException, ImageFormatException {
        copyData(out, null);
    }

    public final void expandData(OutputStream out) throws IOException, ImageFormatException {
        expandData(out, null);
    }

    /**
     * Writes the compressed image data unchanged, split into records by orc when it is not null.
     */
    public abstract void copyData(OutputStream out, ObjectRecordCoordinator orc)
        throws IOException, ImageFormatException;

    /**
     * Writes the decoded samples.
     */
    public abstract void expandData(OutputStream out, ObjectRecordCoordinator orc)
        throws IOException, ImageFormatException;

    public String toString() {
        return super.toString() + ",pxWidth=" + pxWidth + ",pxHeight=" + pxHeight
            + ",horzResolution=" + horzResolution + ",vertResolution=" + vertResolution
            + ",colorSpace=" + colorSpace + ",bitsPerComponent=" + bitsPerComponent
            + ",compressionMethod=" + compressionMethod;
    }
}
