package com.ixrivia.afplib;

import com.ixrivia.xep.pre.Attr;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * A black and white pattern that renders the gray level of a shaded rectangle by ordered
 * dithering. The pattern has SHADING_PATTERN_RESOLUTION cells per AFP unit. With
 * USE_REPLICATE_AND_TRIM it is one tile of 8 by 8 cells that the printer repeats over the
 * rectangle, else it covers the rectangle and is scaled to fit it. With TRY_USING_TIFF_COMPRESSION
 * it is compressed as G4.
 */
public class XBilevelShadingPattern extends XImage {

    /** Graphics that share their color and size share one pattern. */
    public static class Key {
        private final Attr.Color color;
        private final int width;
        private final int height;

        public Key(XGraphic g) {
            color = g.color;
            width = g.size.x;
            height = g.size.y;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            return k.width == width && k.height == height && k.color.equals(color);
        }

        public int hashCode() {
            return color.toString().hashCode() + 31 * width + height;
        }
    }

    /** Thresholds of the 8 by 8 ordered dither, 0..63. */
    private static final int[][] BAYER = {
        { 0, 32,  8, 40,  2, 34, 10, 42}, {48, 16, 56, 24, 50, 18, 58, 26},
        {12, 44,  4, 36, 14, 46,  6, 38}, {60, 28, 52, 20, 62, 30, 54, 22},
        { 3, 35, 11, 43,  1, 33,  9, 41}, {51, 19, 59, 27, 49, 17, 57, 25},
        {15, 47,  7, 39, 13, 45,  5, 37}, {63, 31, 55, 23, 61, 29, 53, 21}
    };

    private final ConfigManager options;
    private boolean compressed = false;

    public XBilevelShadingPattern(XGraphic graphic, ConfigManager options) {
        super(null);
        this.graphic = graphic;
        this.options = options;
        graphic.mappingOption = options.isReplicateAndTrim() ? XGraphic.MO_REPLICATE_AND_TRIM : XGraphic.MO_SCALE_TO_FIT;
    }

    public void loadImage() throws IOException {
        // A made pattern means this processor came from the cache.
        if (data != null) return;
        double cells = options.getShadingPatternResolution();
        boolean tile = options.isReplicateAndTrim();
        int w, h;
        if (tile) {
            w = h = Math.max(8, (int) Math.round(8 / cells));
        } else {
            w = Math.max(1, (int) Math.round(graphic.size.x * cells));
            h = Math.max(1, (int) Math.round(graphic.size.y * cells));
        }
        pixelSize = new Point2D(w, h);
        double gray = graphic.color instanceof Attr.Color.Grayscale ? ((Attr.Color.Grayscale) graphic.color).gray() : 0;
        int level = (int) Math.round((1 - gray) * 64);
        BufferedImage pattern = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        WritableRaster r = pattern.getRaster();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = tile ? (int) (x * cells) : x, cy = tile ? (int) (y * cells) : y;
                // sample 1 is white in this image type
                r.setSample(x, y, 0, BAYER[cy % 8][cx % 8] < level ? 0 : 1);
            }
        }
        compressed = options.isTryUsingTiffCompression();
        if (compressed) {
            data = XTIFFFaxImage.encodeG4(pattern);
        } else {
            // rows of bits, 1 for black
            byte[] bits = ((DataBufferByte) r.getDataBuffer()).getData();
            data = new byte[bits.length];
            for (int i = 0; i < bits.length; i++) {
                data[i] = (byte) ~bits[i];
            }
        }
    }

    public short getIOCAEncodingCode() {
        return (short) (compressed ? 0x82 : 0x03);
    }

    public short getIDESize() {
        return 1;
    }
}
