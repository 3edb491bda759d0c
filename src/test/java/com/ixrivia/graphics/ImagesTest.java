/*
 * Writes images with javax.imageio, or by hand for IOCA, EPS and a PNG with an added chunk, into a
 * temporary directory. It reads them back through a shared ImageFactory and compares size, color
 * fields and expanded samples with the source. write produces the file bytes, makeImage stores
 * them and passes the path to the factory, and expand collects the decoded samples of a
 * BitmapImage. The last tests cover malformed input, which must raise ImageFormatException, and
 * the spot color tables of SpotColorList.
 */
package com.ixrivia.graphics;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import junit.framework.TestCase;

/**
 * Images read through ImageFactory.makeImage from files written by javax.imageio.
 */
public class ImagesTest extends TestCase {

    /**
     * Built on the first setUp and reused by every later test of the class.
     */
    private static ImageFactory factory;
    private File dir;

    protected void setUp() throws Exception {
        if (factory == null) {
            ErrorHandler eh = new DefaultErrorHandler();
            URLCache cache = new URLCache(eh);
            factory = new ImageFactory(new FontCatalog(cache, eh), cache, eh);
        }
        // Each test gets a fresh directory, which tearDown empties and removes.
        dir = Files.createTempDirectory("images").toFile();
    }

    protected void tearDown() {
        // Only plain files are written into the directory, so deleting one level empties it and
        // lets the directory itself be deleted.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    private Image makeImage(byte[] data, String name, String type) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        // The factory reads the file back by its path, with the MIME type chosen by the caller.
        return factory.makeImage(new URLSpec(f.getPath()), type);
    }

    /**
     * Writes the image in the format with the given compression, or the writer's default.
     */
    private static byte[] write(BufferedImage img, String format, String compression, boolean interlace) throws Exception {
        // Takes the first writer registered for the format; next() throws NoSuchElementException
        // if there is none.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (compression != null) {
            // Explicit mode must be set before setCompressionType accepts a type; with a null
            // compression the writer's default stays.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compression);
        }
        if (interlace)
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
        writer.setOutput(out);
        // No stream or image metadata is passed, so the writer fills in its own defaults.
        writer.write(null, new IIOImage(img, null, null), param);
        out.close();
        return bytes.toByteArray();
    }

    private static BufferedImage rgbImage(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, (x * 60) << 16 | (y * 80) << 8 | (x + y) * 20);
        return img;
    }

    private static byte[] rgbSamples(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                // ByteArrayOutputStream.write keeps only the low 8 bits, so each shift yields one
                // channel, in R, G, B order.
                out.write(rgb >> 16);
                out.write(rgb >> 8);
                out.write(rgb);
            }
        return out.toByteArray();
    }

    private static byte[] expand(BitmapImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The decoded samples are written into the buffer and returned as one array.
        img.expandData(out);
        return out.toByteArray();
    }

    public void testPNG() throws Exception {
        BufferedImage src = rgbImage(3, 2);
        BitmapImage png = (BitmapImage) makeImage(write(src, "png", null, false), "a.png", "image/png");
        assertEquals(3, png.pxWidth);
        assertEquals(2, png.pxHeight);
        assertEquals(1, png.colorSpace);
        assertEquals(8, png.bitsPerComponent);
        // no resolution given: 120 dpi
        assertEquals(1.8, png.width, 1e-9);
        // The decoded samples must equal the source's R, G, B bytes, row by row.
        assertTrue(Arrays.equals(rgbSamples(src), expand(png)));
    }

    /** An IOCA image whose descriptor field D3 A6 FB follows a D3 byte (a field length of 0x00D3). */
    public void testIOCAAfterD3() throws Exception {
        byte[] ioca = { 0x5A, 0, (byte) 0xD3, (byte) 0xD3, (byte) 0xA6, (byte) 0xFB, 0, 0, 0, 0, 0x0B, (byte) 0xB8, 0x0B, (byte) 0xB8, 0, 100, 0, 50 };
        BitmapImage image = (BitmapImage) makeImage(ioca, "a.ioca", "application/vnd.ibm.modcap");
        // Width and resolution come from the descriptor field, so they are right only if the D3
        // byte before that field is not taken as its start.
        assertEquals(100, image.pxWidth);
        assertEquals(300, image.horzResolution, 1e-9);
    }

    public void testPNGAlphaWithGamma() throws Exception {
        BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, 0x80FF0000);
        src.setRGB(1, 0, 0x4000FF00);
        byte[] png = write(src, "png", null, false);
        // a gAMA chunk of 1.0 after IHDR, which needs correction on output
        byte[] gama = { 0, 0, 0, 4, 'g', 'A', 'M', 'A', 0, 1, (byte) 0x86, (byte) 0xA0 };
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data, bytes 4 to 11, not the length field.
        crc.update(gama, 4, 8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The first 33 bytes are the 8-byte PNG signature plus the 25-byte IHDR chunk (4 length, 4
        // type, 13 data, 4 CRC), so gAMA goes right after IHDR.
        data.write(png, 0, 33);
        data.write(gama);
        data.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        data.write(png, 33, png.length - 33);
        PNGImage image = (PNGImage) makeImage(data.toByteArray(), "alpha.png", "image/png");
        ByteArrayOutputStream alpha = new ByteArrayOutputStream();
        image.expandData(alpha, null, true);
        // The alpha bytes are the source's alpha values 0x80 and 0x40, unchanged by the gamma
        // chunk.
        assertTrue(Arrays.equals(new byte[] { (byte) 0x80, 0x40 }, alpha.toByteArray()));
    }

    public void testInterlacedGIF() throws Exception {
        byte[] palette = { 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255 };
        // A 2-bit palette of black, red, green and blue; the array palette holds the same colors
        // as R, G, B triples for the check further down.
        IndexColorModel icm = new IndexColorModel(2, 4, new byte[] { 0, -1, 0, 0 }, new byte[] { 0, 0, -1, 0 }, new byte[] { 0, 0, 0, -1 });
        BufferedImage src = new BufferedImage(5, 11, BufferedImage.TYPE_BYTE_INDEXED, icm);
        for (int y = 0; y < 11; y++)
            for (int x = 0; x < 5; x++)
                src.getRaster().setSample(x, y, 0, (x + 2 * y) % 4);
        // Interlaced GIF rows are stored in four passes, and 11 rows reach all of them: rows 0 and
        // 8, then 4, then 2, 6 and 10, then the odd rows.
        BitmapImage gif = (BitmapImage) makeImage(write(src, "gif", null, true), "a.gif", "image/gif");
        assertEquals(5, gif.pxWidth);
        assertEquals(11, gif.pxHeight);
        assertEquals(6, gif.colorSpace);
        assertEquals(8, gif.bitsPerComponent);
        // Decoded GIF data can't be copied as stored, so it has to be expanded.
        assertFalse(gif.canCopyData);
        // one palette index per pixel, rows back in display order
        byte[] pixels = expand(gif);
        assertEquals(55, pixels.length);
        for (int i = 0; i < 55; i++) {
            // Recomputes the source index from the flat position i: column i % 5, row i / 5.
            int index = (i % 5 + 2 * (i / 5)) % 4;
            for (int c = 0; c < 3; c++)
                assertEquals(palette[3 * index + c], gif.colorTable[3 * pixels[i] + c]);
        }
    }

    public void testJPEG() throws Exception {
        // This image is checked as file bytes only, not sample by sample.
        byte[] data = write(rgbImage(16, 8), "jpeg", null, false);
        BitmapImage jpeg = (BitmapImage) makeImage(data, "a.jpg", "image/jpeg");
        assertEquals(16, jpeg.pxWidth);
        assertEquals(8, jpeg.pxHeight);
        assertEquals(1, jpeg.colorSpace);
        assertEquals(8, jpeg.bitsPerComponent);
        assertEquals(3, jpeg.compressionMethod);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copyData must return the JPEG file byte for byte, as the comparison with the written
        // data requires.
        jpeg.copyData(out);
        assertTrue(Arrays.equals(data, out.toByteArray()));

        BufferedImage gray = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
        // A gray JPEG gives colorSpace 4, where the RGB one gave 1.
        assertEquals(4, ((BitmapImage) makeImage(write(gray, "jpeg", null, false), "g.jpg", "image/jpeg")).colorSpace);
    }

    public void testEPSWithTIFFPreview() throws Exception {
        BufferedImage src = rgbImage(4, 3);
        byte[] tiff = write(src, "tiff", "LZW", false);
        byte[] ps = "%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 40 30\n%%EndComments\nshowpage\n".getBytes("ISO-8859-1");
        ByteArrayOutputStream eps = new ByteArrayOutputStream();
        // These are the fields of the binary EPS header as 32-bit words: the magic number, the
        // PostScript offset and length, a zero-length metafile section, then the TIFF offset and
        // length. Seven words make 28 bytes, and the two bytes after them bring the header to 30.
        // The PostScript therefore starts at 30 and the TIFF at 30 + ps.length.
        long[] header = { 0xC6D3D0C5L, 30, ps.length, 0, 0, 30 + ps.length, tiff.length };
        for (int i = 0; i < header.length; i++)
            for (int b = 0; b < 4; b++)
                eps.write((int) (header[i] >> (8 * b)));
        // Two 0xFF bytes fill the checksum field.
        eps.write(0xFF);
        eps.write(0xFF);
        eps.write(ps);
        eps.write(tiff);

        EPSImage image = (EPSImage) makeImage(eps.toByteArray(), "a.eps", "application/postscript");
        // Width comes from the bounding box 0 0 40 30, not from the preview's pixels.
        assertEquals(40.0, image.width, 1e-9);
        assertTrue(image.hasBitmapPreview);
        BitmapImage preview = image.getBitmapPreview();
        assertEquals(4, preview.pxWidth);
        assertEquals(3, preview.pxHeight);
        assertEquals(1, preview.colorSpace);
        // scaled to the bounding box
        assertEquals(30.0, preview.height, 1e-9);
        // 3 px stretched over 30 pt is 30/72 inch, so 3 / (30/72) = 7.2 dpi.
        assertEquals(7.2, preview.vertResolution, 1e-9);
        // LZW is lossless, so the preview's samples must equal the source's.
        assertTrue(Arrays.equals(rgbSamples(src), expand(preview)));
    }

    public void testEPSBoundingBoxAtEnd() throws Exception {
        String ps = "%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: (atend)\n%%EndComments\nshowpage\n"
            + "%%Trailer\n%%BoundingBox: 10 20 50 80\n%%EOF\n";
        EPSImage image = (EPSImage) makeImage(ps.getBytes("ISO-8859-1"), "end.eps", "application/postscript");
        // The (atend) box is taken from the trailer: 50 − 10 = 40 wide and 80 − 20 = 60 high.
        assertEquals(40.0, image.width, 1e-9);
        assertEquals(60.0, image.height, 1e-9);
    }

    public void testPackBitsGrayTIFF() throws Exception {
        BufferedImage src = new BufferedImage(20, 300, BufferedImage.TYPE_BYTE_GRAY);
        byte[] samples = new byte[6000];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (i % 20 < 10 ? 200 : i / 37);
        // setDataElements with a byte array fills the whole 20×300 gray raster in row order.
        src.getRaster().setDataElements(0, 0, 20, 300, samples);
        BitmapImage tiff = (BitmapImage) makeImage(write(src, "tiff", "PackBits", false), "g.tif", "image/tiff");
        assertEquals(4, tiff.colorSpace);
        // PackBits is lossless, so the expanded samples equal the raster bytes.
        assertTrue(Arrays.equals(samples, expand(tiff)));
    }

    public void testMalformedImages() throws Exception {
        byte[] text = "not an image at all".getBytes("US-ASCII");
        String[][] cases = { { "x.png", "image/png" }, { "x.gif", "image/gif" }, { "x.tif", "image/tiff" }, { "x.eps", "application/postscript" } };
        for (int i = 0; i < cases.length; i++) {
            // Each case writes the same text under a different name and MIME type. Each must be
            // refused with ImageFormatException, and the fail message names the type that was
            // accepted.
            try {
                makeImage(text, cases[i][0], cases[i][1]);
                fail(cases[i][1] + " accepted");
            } catch (ImageFormatException e) {
            }
        }
        // a JPEG cut short in its markers
        byte[] jpeg = write(rgbImage(16, 8), "jpeg", null, false);
        try {
            // Forty bytes keep the start of the JPEG but cut it off inside its header markers.
            makeImage(Arrays.copyOf(jpeg, 40), "cut.jpg", "image/jpeg");
            fail("truncated JPEG accepted");
        } catch (ImageFormatException e) {
            // The exception records the MIME type it was raised for.
            assertEquals("image/jpeg", e.mimetype);
        }
    }

    public void testSpotColorTable() throws Exception {
        String table = "# name;c;m;y;k\nPantone 123   C;0;24;94;0\nCustom *;10;20;30;40\n";
        SpotColorList list = new SpotColorList(new ByteArrayInputStream(table.getBytes("US-ASCII")));
        // Lookup ignores case and the repeated spaces in the table's name, and CMYK percentages
        // become fractions: 24 becomes 0.24.
        assertTrue(Arrays.equals(new double[] { 0, 0.24, 0.94, 0 }, list.getCMYK("PANTONE 123 C")));
        // A name ending in " *" matches names that start with the part before the star, but the
        // bare "custom" finds nothing.
        assertTrue(Arrays.equals(new double[] { 0.1, 0.2, 0.3, 0.4 }, list.getCMYK("custom anything")));
        assertNull(list.getCMYK("custom"));

        // In this format the fields are separated by spaces and the last four are CMYK; here
        // yellow is 51, read as 0.51.
        list.readColorListNewFormat(new ByteArrayInputStream("PANTONE 100 PC 0 0 51 0\n".getBytes("US-ASCII")));
        // The entry read as "PANTONE 100 PC" is also found under a U suffix, and under the number
        // with C and without the word pantone.
        assertEquals(0.51, list.getCMYK("pantone 100 U")[2], 1e-9);
        assertEquals(0.51, list.getCMYK("100 C")[2], 1e-9);

        try {
            list.readColorList(new ByteArrayInputStream("Bad;10;x\n".getBytes("US-ASCII")));
            fail("bad CMYK accepted");
        } catch (SpotColorFileFormatError e) {
            // Error messages start with the number of the bad line.
            assertTrue(e.getMessage().startsWith("[Line 1]"));
        }
    }
}
