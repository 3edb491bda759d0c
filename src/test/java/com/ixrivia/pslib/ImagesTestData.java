package com.ixrivia.pslib;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import junit.extensions.TestSetup;
import junit.framework.Test;

/**
 * Makes the images that Images.Test reads as resources (TEST_DATA/test_png.png and
 * test_gif.gif, absent from the repository) on the test class path, and removes them afterwards.
 */
public class ImagesTestData extends TestSetup {
    private File dir;

    public ImagesTestData(Test test) {
        super(test);
    }

    protected void setUp() throws Exception {
        dir = new File(new File(ImagesTestData.class.getResource("/").toURI()), "com/ixrivia/pslib/TEST_DATA");
        dir.mkdirs();
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 2, 0xFF8000);
        ImageIO.write(image, "png", new File(dir, "test_png.png"));
        ImageIO.write(image, "gif", new File(dir, "test_gif.gif"));
    }

    protected void tearDown() {
        new File(dir, "test_png.png").delete();
        new File(dir, "test_gif.gif").delete();
        dir.delete();
    }
}
