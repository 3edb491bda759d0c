package com.ixrivia.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import junit.framework.TestCase;

/**
 * GIF image data decoded as GIFImage does: the sub-block contents of an image written by the JDK
 * come out as the image's pixel indices.
 */
public class LZWDecoderStreamTest extends TestCase {

    public void testGifImageData() throws Exception {
        // Noise over 256 colours fills the code table, so codes reach 12 bits and the writer clears
        // the table.
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_BYTE_INDEXED);
        byte[] pixels = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
        new Random(7).nextBytes(pixels);
        Arrays.fill(pixels, 0, 2000, (byte)5);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);   // rows in order, not interlaced
        ImageOutputStream ios = ImageIO.createImageOutputStream(file);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(img, null, null), param);
        ios.close();
        byte[] gif = file.toByteArray();

        // skip the header, the global colour table and any extension to the image descriptor
        int p = 13 + ((gif[10] & 0x80) != 0 ? 3 << ((gif[10] & 7) + 1) : 0);
        while (gif[p] == 0x21) {
            p += 2;
            while (gif[p] != 0)
                p += (gif[p] & 0xFF) + 1;
            p++;
        }
        assertEquals(0x2C, gif[p]);
        int flags = gif[p + 9] & 0xFF;
        p += 10 + ((flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LZWDecoderStream lzw = new LZWDecoderStream(out, gif[p++], true, false, -1);
        for (int len; (len = gif[p] & 0xFF) != 0; p += len + 1)
            lzw.write(gif, p + 1, len);
        lzw.flush();
        assertTrue(Arrays.equals(pixels, out.toByteArray()));
    }
}
