/*
 * Base of the image processors that turn a decoded picture into IOCA pixel data. loadImage decodes
 * the source with ImageIO, flattens palette or alpha images onto white RGB, and records the
 * raster, its pixel size and its origin. A subclass such as XJpgImage then fills data and supplies
 * the encoding code and bits per pixel. writeImageData streams data as IPD fields, and
 * createImageProcessor picks and caches a processor per document.
 */
package com.ixrivia.afplib;

import com.ixrivia.graphics.Image;
import com.ixrivia.util.ErrorHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.imageio.ImageIO;

public abstract class XImage {

    /* Gray conversion weights, indexed by number of bands - 1 */
    private static final double[][] convFactors = {
        {1.000, 0.000, 0.000, 0.000},
        {0.000, 1.000, 0.000, 0.000},
        {0.299, 0.587, 0.114, 0.000},
        {0.000, 0.299, 0.587, 0.114}
    };
    private static int MAX_8BIT_UNUMBER = 255;
    /**
     * 255 / 2 is integer division, so the threshold is 127.
     */
    private static int HALF_MAX_8BIT_UNUMBER = MAX_8BIT_UNUMBER / 2;
    
    protected Image image;
    protected Raster raster = null;
    public Point2D pixelSize;
    protected int minX;
    protected int minY;
    public byte[] data;
    protected ErrorHandler logger;
    public XGraphic graphic;

    protected XImage(Image image) {
        this.image = image;
    }

    public void loadImage() throws MalformedURLException, IOException {
        InputStream is = null;
        try {
            is = image.openImageStream();
            BufferedImage img = ImageIO.read(is);
            // ImageIO.read returns null when no installed reader recognises the data.
            if (img == null) {
                throw new AFPException("Can't process image " + image.source + ". Image format is not supported.");
            }
            // grayWeight reads gray or RGB samples: palette indices and alpha are resolved on white
            if (img.getColorModel() instanceof IndexColorModel || img.getColorModel().hasAlpha()) {
                BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                rgb.createGraphics().drawImage(img, 0, 0, Color.WHITE, null);
                img = rgb;
            }
            raster = img.getRaster();
            // Width and height come from the raster after any conversion, and minX and minY let
            // subclasses index rasters that do not start at 0.
            pixelSize = new Point2D(raster.getWidth(),raster.getHeight());
            minX = raster.getMinX();
            minY = raster.getMinY();
        }
        finally {
            // The stream is closed even when decoding fails or throws.
            if (is != null) is.close();
        }
    }

    public abstract short getIOCAEncodingCode();

    public abstract short getIDESize();

    public void writeImageData(AFP afp) throws IOException {
        final int MAX_IPD_LENGTH = 32000;
        int offset = 0;
        while(offset < data.length) {
            int AFP_IPD_HEADER_LENGTH = 12;
            int lengthToWrite = MAX_IPD_LENGTH;
            // Each chunk is at most 32000 bytes, and each IPD length adds the 12 header bytes:
            // 70000 bytes become chunks of 32000, 32000 and 6000, and empty data writes no IPD.
            if ((offset + lengthToWrite)>= data.length) {
                lengthToWrite = data.length - offset;
            }
            afp.writeModcaSF("IPD", AFP_IPD_HEADER_LENGTH + lengthToWrite);
            afp.writeIocaESDF
                (0xFE92 /* image data */, lengthToWrite);
            afp.writeBytes(data, offset, lengthToWrite);
            offset += lengthToWrite;
            afp.flush();
        }
    }

    protected boolean isDarkPixel(Raster data, int x, int y) {
        int grayScaleWeight = grayWeight(data, x, y);
        // Returns true for weights from 128 to 255.
        return grayScaleWeight > HALF_MAX_8BIT_UNUMBER;
    }

    /** Gray weight of a pixel, in the range [0, 255]. **/

    protected int grayWeight(Raster data, int x, int y) {
        int b = data.getNumBands();
        double sum = 0;
        // Example for an 8-bit RGB pixel (255, 0, 0): only band 0 contributes, giving 255 * 0.299
        // * 255 / 255 = 76.2, which is truncated to 76.
        for (int i = 0; i < b; i++) {
            int scheme = data.getSampleModel().getSampleSize(i);
            // This formula performs a linear transform, converting from [0, 2^s-1]
            // to [0, 1] and back again to [0, 255].
            sum +=  (data.getSample(y, x, i) * convFactors[b - 1][i] * MAX_8BIT_UNUMBER) / (Math.pow(2, scheme) - 1.0);
        }
        return (int) sum;
    }

    public static XImage createImageProcessor(XGraphic g, ConfigManager optionsManager) {

        AFPDocument document = g.document;
        boolean isCCITT = document.useTIFFEncoder;
        XImage processor;
        // Shading patterns are cached under a key built from the graphic and other images under
        // their source, and a cache hit returns the existing processor.
        if (g.isShadingPattern()) {
            XBilevelShadingPattern.Key key = new XBilevelShadingPattern.Key(g);
            processor = document.checkCache(key);
            if (processor != null) {
                return processor;
            }
            processor = new XBilevelShadingPattern(g, optionsManager);
            document.addToCache(key, processor);
            return processor;
        }

        // g is not a shading pattern here.
        processor = document.checkCache(g.image.source);
        if (processor != null) {
            return processor;
        }
        // The document's useTIFFEncoder flag chooses between the fax and greyscale processors for
        // every image that is not a shading pattern.
        if (isCCITT) {
            processor = new XTIFFFaxImage(g.image);
        }
        else {
            processor = new XGreyScaleImage(g.image);
        }

        document.addToCache(g.image.source, processor);
        return processor;
    }
}
