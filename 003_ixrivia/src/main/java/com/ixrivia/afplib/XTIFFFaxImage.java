package com.ixrivia.afplib;

import com.ixrivia.graphics.Image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * An image reduced to black and white (a pixel is white when lighter than middle gray) and
 * compressed as G4 (MMR), coded by the TIFF writer of javax.imageio.
 */
public class XTIFFFaxImage extends XImage {

    public XTIFFFaxImage(Image image) {
        super(image);
    }

    public void loadImage() throws MalformedURLException, IOException {
        // A loaded raster means this processor came from the cache.
        if (raster != null) return;
        super.loadImage();
        BufferedImage bilevel = new BufferedImage(pixelSize.x, pixelSize.y, BufferedImage.TYPE_BYTE_BINARY);
        WritableRaster r = bilevel.getRaster();
        for (int y = 0; y < pixelSize.y; y++) {
            for (int x = 0; x < pixelSize.x; x++) {
                // sample 1 is white in this image type
                r.setSample(x, y, 0, isDarkPixel(raster, minY + y, minX + x) ? 1 : 0);
            }
        }
        data = encodeG4(bilevel);
    }

    /**
     * @param bilevel a TYPE_BYTE_BINARY image
     * @return its pixels as one G4 stream, black coded as black
     */
    static byte[] encodeG4(BufferedImage bilevel) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType("CCITT T.6");
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(new ImageTypeSpecifier(bilevel), param));
        // one strip, so that the data is one G4 stream
        dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(
                BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), bilevel.getHeight()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(bytes);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bilevel, null, dir.getAsMetadata()), param);
        } finally {
            ios.close();
            writer.dispose();
        }
        byte[] tiff = bytes.toByteArray();
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff));
        try {
            reader.setInput(iis);
            TIFFDirectory written = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            int offset = (int) written.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_OFFSETS).getAsLong(0);
            int count = (int) written.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS).getAsLong(0);
            return Arrays.copyOfRange(tiff, offset, offset + count);
        } finally {
            iis.close();
            reader.dispose();
        }
    }

    public short getIOCAEncodingCode() {
        return 0x82; // G4 MMR
    }

    public short getIDESize() {
        return 1;
    }
}
