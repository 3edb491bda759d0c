package com.ixrivia.afplib;

import com.ixrivia.graphics.Image;

/**
 * An image as uncompressed 8-bit gray, one byte per pixel in rows, as XJpgImage makes it.
 */
public class XGreyScaleImage extends XJpgImage {

    public XGreyScaleImage(Image image) {
        super(image);
    }

    public short getIOCAEncodingCode() {
        return 0x03; // no compression
    }
}
