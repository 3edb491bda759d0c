/*
 * Copies an image's stream unchanged into IOCA image data, without re-encoding it. The constructor
 * looks up the compression data type for the image's MIME type in the page config's dataTypes
 * table. loadImage must run before getIDESize, because bitsPerPixel stays 0 until then.
 * writeImageData then reads the stream in chunks of up to 32000 bytes and writes each chunk as its
 * own IPD structured field.
 */
package com.ixrivia.afplib;

import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.xep.lib.Conf;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class XNativeImage extends XImage {

    short bitsPerPixel = 0;
    Conf.DataType dataType = null;

    protected XNativeImage(XGraphic xgraphic){
        super(xgraphic.image);
        dataType = (Conf.DataType)xgraphic.page.getConfig().dataTypes.get(xgraphic.image.mimetype);
    }

    public void loadImage() throws MalformedURLException,IOException{
        BitmapImage im = (BitmapImage)image;
        pixelSize = new Point2D(im.pxWidth, im.pxHeight);
        // Bits per pixel is the number of components times 8. For example, colorSpace 2 gives 4 *
        // 8 = 32, and colorSpace 4 gives 8.
        bitsPerPixel = (short) (getRows(im.colorSpace)*8);
        resolution = new Point2D(im.horzResolution, im.vertResolution);
    }

    @Override
    public void writeExtras(AFP my_afp)throws IOException,AFPInternalException{
        my_afp.writeIocaLSDF(151,1);
        my_afp.writeByte(0);
    }

    @Override
    public int getExtrasSize(){
        return 3;
    }

    // number of components per pixel for the given color space
    static short getRows(short colorSpace) {
        int bpp;
        switch (colorSpace) {
            // The default label sits with case 1, so any colour space that is not listed is
            // treated as 3 components.
            default:
            case 1:
                bpp = 3;
                break;
            case 2:
                bpp = 4;
                break;
            case 4:
                bpp = 1;
                break;
            case 3:
                bpp = 4;
                break;
        }
        return (short)bpp;
    }

    @Override
    public void writeImageData(AFP my_afp)
        throws IOException {
        int len;
        byte buff[] = new byte[32000];
        InputStream in = image.openImageStream();
        try {
            while ((len = in.read(buff)) != -1) {
                // Each read makes one field sized from that read's length, so a last partial chunk
                // gives a shorter field.
                my_afp.writeModcaSF("IPD", len+12);
                my_afp.writeIocaESDF(65170, len);
                my_afp.writeBytes(buff,0,len);
                my_afp.flush();
            }
        }
        finally {
            // The stream is closed even when a write throws.
            in.close();
        }
    }

    @Override
    public short getIOCAEncodingCode(){
        // The code comes from the data type chosen in the constructor by MIME type.
        return (short)dataType.getCompressionCode();
    }

    //ide stands for image data encoding, the size of a pixel in bits
    @Override
    public short getIDESize(){
        return bitsPerPixel;
    }
}
