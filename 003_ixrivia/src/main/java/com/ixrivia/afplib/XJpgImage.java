/*
 * Produces one 8-bit gray sample per pixel, row by row, from the decoded raster.
 */
package com.ixrivia.afplib;

import com.ixrivia.graphics.Image;

import java.io.IOException;
import java.net.MalformedURLException;

public class XJpgImage extends XImage {

    protected XJpgImage(Image image) {
        super(image);
    }

    public void loadImage() throws MalformedURLException, IOException {

        // A processor reused from the document cache already has its raster, so loading is
        // skipped.
        if (raster != null) return;
        super.loadImage();

        data = new byte[pixelSize.x * pixelSize.y];
        for (int y = minY; y < minY + pixelSize.y; y ++) {
            for (int x = minX; x < minX + pixelSize.x; x++) {
                int row = y - minY;
                int col = x - minX;
                int weight = grayWeight(raster, y, x);
                // The index is row-major: in an image 3 pixels wide, pixel (2, 1) lands at 1 * 3 +
                // 2 = 5.
                data[row * pixelSize.x + col] = (byte) (weight & 0xFF);
            }
        }
    }

    public short getIOCAEncodingCode() {
        return 131;
    }

    public short getIDESize() {
        return 8;
    }

}
