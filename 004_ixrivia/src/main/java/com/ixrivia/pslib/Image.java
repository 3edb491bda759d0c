package com.ixrivia.pslib;

import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import junit.framework.TestCase;

/**
 * A bitmap image of the PostScript output, written once in the document setup as a procedure
 * named by its id. The procedure paints the image into the unit square of the current user space;
 * the page scales it to the image size first. Its data is kept inside the procedure as hex
 * strings, read back through XEPPS_ArrayReader and a decoding filter.
 */
public class Image {
    /** Data strings are cut at this many bytes, below PostScript's 65535-byte string limit. */
    static final int CHUNK_SIZE = 32768;

    final com.ixrivia.graphics.Image image;

    /** PostScript name of the procedure; Images makes it unique. */
    String id;

    Image(com.ixrivia.graphics.Image img, String id) {
        this.image = img;
        this.id = id;
    }

    /**
     * A vector image that reaches this class is painted through its bitmap preview, or rasterized
     * when it has none.
     */
    BitmapImage getBitmap() throws IOException, ImageFormatException {
        BitmapImage bim = null;
        if (image instanceof BitmapImage) {
            bim = (BitmapImage)image;
        } else if (image instanceof VectorImage) {
            VectorImage vim = (VectorImage)image;
            if (vim.hasBitmapPreview)
                bim = vim.getBitmapPreview();
            else if (vim.supportsRasterizing)
                bim = vim.rasterize(300.0);
        }
        if (bim == null)
            throw new ImageFormatException("Unsupported format " + image.mimetype
                                           + " for image '" + image.toDisplayString() + "'");
        return bim;
    }

    /**
     * An image that cannot be read or decoded is defined as an empty procedure, since the pages
     * call it all the same, and reported as an ImageFormatException.
     */
    void write(PSOutputStream out) throws IOException, ImageFormatException {
        BitmapImage bim;
        String filter;
        // The data is encoded first, so a broken image leaves nothing half written.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            bim = getBitmap();
            filter = encodeData(bim, data);
        } catch (ImageFormatException e) {
            out.println("/" + id + " { } def");
            throw e;
        } catch (IOException e) {
            out.println("/" + id + " { } def");
            throw new ImageFormatException("Cannot read image '" + image.toDisplayString() + "': " + e);
        }

        int ncomp = 1;
        String decode = "0 1";
        out.println("/" + id + " {");
        switch (bim.colorSpace) {
        case 1:
            out.println("/DeviceRGB setcolorspace");
            ncomp = 3;
            break;
        case 2:
        case 3:
            out.println("/DeviceCMYK setcolorspace");
            ncomp = 4;
            break;
        case 6:
            // colorTable holds three bytes per entry; the highest index follows the base space.
            out.print("[/Indexed /DeviceRGB " + (bim.colorTable.length / 3 - 1) + " <");
            out.writeHexArray(bim.colorTable);
            out.println(">] setcolorspace");
            decode = "0 " + ((1 << bim.bitsPerComponent) - 1);
            break;
        default:
            out.println("/DeviceGray setcolorspace");
        }
        // Color spaces 3 and 5 are inverted: each component runs from 1 down to 0.
        if (bim.colorSpace == 3 || bim.colorSpace == 5)
            decode = "1 0";
        StringBuffer decodeArray = new StringBuffer(decode);
        for (int i = 1; i < ncomp; i++)
            decodeArray.append(' ').append(decode);

        // A transparent color needs a masked image, which is LanguageLevel 3.
        boolean masked = bim.transparentColor != null && out.doc.LANGUAGE_LEVEL >= 3;
        out.println("<< /ImageType " + (masked ? "4" : "1")
                    + " /Width " + bim.pxWidth + " /Height " + bim.pxHeight
                    + " /BitsPerComponent " + bim.bitsPerComponent
                    + " /Decode [" + decodeArray + "]");
        // The first data row is the top of the image.
        out.println("/ImageMatrix [" + bim.pxWidth + " 0 0 -" + bim.pxHeight + " 0 "
                    + bim.pxHeight + "]");
        if (masked) {
            out.print("/MaskColor [");
            for (int i = 0; i < bim.transparentColor.length; i++) {
                int tc = bim.transparentColor[i] & 0xFF;
                out.print((i > 0 ? " " : "") + tc + " " + tc);
            }
            out.println("]");
        }
        out.println("/DataSource [");
        byte[] buf = data.toByteArray();
        for (int offset = 0; offset < buf.length; offset += CHUNK_SIZE) {
            out.print("<");
            new ASCIIHEX_Encode(out).write(buf, offset, Math.min(CHUNK_SIZE, buf.length - offset));
            out.println(">");
        }
        out.println("] XEPPS_ArrayReader " + filter + " filter");
        out.println(">> image");
        out.println("} bind def");
    }

    /**
     * Compressed data that PostScript can decode is copied as it is; anything else is expanded
     * to samples and run-length encoded. Returns the filter operands that decode the data.
     */
    private String encodeData(BitmapImage bim, ByteArrayOutputStream data)
        throws IOException, ImageFormatException {
        int method = bim.canCopyData ? bim.compressionMethod : 0;
        switch (method) {
        case 1:
            bim.copyData(data);
            return "/RunLengthDecode";
        case 3:
            bim.copyData(data);
            return "/DCTDecode";
        case 4:
        case 5:
        case 6:
            bim.copyData(data);
            // K 0, 1 and -1 select Group 3 one-dimensional, Group 3 mixed and Group 4 coding.
            return "<< /K " + (method == 4 ? "0" : method == 5 ? "1" : "-1")
                + " /Columns " + bim.pxWidth + " /Rows " + bim.pxHeight + " >> /CCITTFaxDecode";
        default:
            RunLength_Encode rle = new RunLength_Encode(data);
            bim.expandData(rle);
            rle.EOD();
            return "/RunLengthDecode";
        }
    }

    /**
     * Checks that the data written for an image decodes back to the image's samples.
     */
    public static class Test extends TestCase {

        public void test_write() throws Exception {
            // A 400 x 300 gray image: runs of equal bytes and varying bytes, more than one string.
            java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(400, 300,
                java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 400; x++)
                    bi.getRaster().setSample(x, y, 0, x < 150 ? 200 : (x * y) & 255);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(bi, "png", png);
            DefaultErrorHandler eh = new DefaultErrorHandler();
            URLCache cache = new URLCache(eh);
            ImageFactory factory = new ImageFactory(
                new com.ixrivia.fonts.FontCatalog(cache, eh), cache, eh);
            BitmapImage bim = (BitmapImage)factory.makeImage(new URLSpec("data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray())), "image/png");

            ByteArrayOutputStream ps = new ByteArrayOutputStream();
            PSOutputStream out = new PSOutputStream(
                new PSDocument(ps, null, factory, factory.fontCatalog, eh), ps);
            new Image(bim, "$1").write(out);
            out.flush();
            String text = ps.toString("ISO-8859-1");
            assertTrue(text.startsWith("/$1 {\n/DeviceGray setcolorspace\n"));
            assertTrue(text.indexOf("/Width 400 /Height 300 /BitsPerComponent 8") > 0);

            // Hex strings back to bytes, then the run-length format back to samples.
            String strings = text.substring(text.indexOf("/DataSource [") + 13,
                                            text.indexOf("] XEPPS_ArrayReader /RunLengthDecode filter"));
            assertTrue(strings.indexOf("><") < 0 && strings.indexOf(">\n<") > 0);
            String hex = strings.replaceAll("[<>\\s]", "");
            ByteArrayOutputStream samples = new ByteArrayOutputStream();
            int i = 0;
            while (true) {
                int n = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if (n == 128)
                    break;
                if (n < 128) {
                    for (int k = 0; k <= n; k++, i += 2)
                        samples.write(Integer.parseInt(hex.substring(i, i + 2), 16));
                } else {
                    int b = Integer.parseInt(hex.substring(i, i + 2), 16);
                    i += 2;
                    for (int k = 0; k < 257 - n; k++)
                        samples.write(b);
                }
            }
            assertEquals(i, hex.length());
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            bim.expandData(expected);
            assertTrue(java.util.Arrays.equals(expected.toByteArray(), samples.toByteArray()));
        }
    }
}
