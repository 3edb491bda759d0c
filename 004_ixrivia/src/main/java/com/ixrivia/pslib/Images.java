/*
 * Collects the images a PostScript document uses, gives each a distinct id and writes them out in
 * the order they were first added. addImg looks an image up by its platform object in imgIndex, so
 * adding the same object again returns the earlier Image. Otherwise it builds an id, either "$"
 * plus the shared counter or one that makeUniqueId derives from the source URL. It then records
 * the new Image in imgArray, imgIndex and imgIdTable. write emits every Image from imgArray and
 * reports format errors through the document's error handler, so one bad image does not stop the
 * rest.
 */
package com.ixrivia.pslib;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontConfigurationException;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.util.Array;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

public class Images {
    /**
     * URL-derived ids longer than this are cut to exactly this many characters by makeUniqueId.
     */
    final static int MAX_ID_LENGTH = 80;
    /**
     * Both ways of making a "$n" id increment this one counter, so no "$n" prefix is handed out
     * twice by one Images.
     */
    private int counter = 0;
    private final Hashtable /*< Image.platformImg, Image >*/ imgIndex =
        new Hashtable();
    private final Hashtable /*< String, Object >*/ imgIdTable = new Hashtable();

    private final Array /* Image */ imgArray = new Array();

    /** returns Image object with generated label for the given image */
    Image addImg(com.ixrivia.graphics.Image img)
        throws ImageFormatException, IOException
    {
        Image psimg = (Image) imgIndex.get(img);
        if (psimg != null)
            return psimg;
        // scheme 3 marks an image loaded from a file
        boolean isInstream = img.source.scheme != 3;
        // Now guarantee that we have id unique
        // Image names in PS patterns must be in PS_CHARSET, which even is not
        // full subset of URL's.  Derive unique a image name from this URL
        String id =
            isInstream
            ? "$" + (++counter)
            : makeUniqueId(img.source);
        psimg = new Image(img, id);
        // Appending at the current length keeps insertion order, which is the order write emits
        // images in.
        imgArray.put(imgArray.length(), psimg);
        imgIndex.put(img, psimg);
        // Registering the id here lets later makeUniqueId calls see it as taken.
        imgIdTable.put(psimg.id, psimg);
        return psimg;
    }

    private String makeUniqueId(URLSpec url) {
        final String PS_CHARSET =
          "0123456789_-.abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // generate id out of url, replacing each run of not allowed chars
        // with ':', but take last MAX_ID_LENGTH chars, and add
        // '~' at the beginning.  PS charset has no : so putting colon in such
        // place is a symbol that string was mangled. Finally check it for
        // uniqueness
        boolean sep = true; // If the first iteration is without path separator
        StringBuffer sb = new StringBuffer();
        String urlstring = url.toString();
        // Starting after the first ':' drops the URL scheme; with no ':' indexOf gives -1 and the
        // scan starts at index 0.
        for (int i = urlstring.indexOf(':') + 1; i < urlstring.length(); i++) {
            char ch = urlstring.charAt(i);
            if (PS_CHARSET.indexOf(ch) != -1) {
                // sep starts true, so the id always begins with ':' and each run of disallowed
                // chars becomes one ':'; "file:/a/b.png" scans "/a/b.png" and yields ":a:b.png".
                if (sep)
                    sb.append(':');
                sb.append(ch);
                sep = false;
            } else {
                sep = true;
            }
        }
        // A URL with no allowed characters after the scheme falls back to a counter id.
        if (sb.length() == 0)
            return "$" + (++counter);

        String s = sb.toString();
        if (s.length() > MAX_ID_LENGTH)
            s = ":~" + s.substring(s.length()+2-MAX_ID_LENGTH);
        // On a clash the id gets a fresh "$n" prefix before the mangled string.
        if (imgIdTable.containsKey(s))
            return "$" + (++counter) + s;
        imgIdTable.put(s, s);
        return s;
    }

    int getSize() { return imgArray.length(); }

    void write(PSOutputStream out) throws IOException {
        // When nothing was added, not even the leading blank lines are printed.
        if (imgIndex.size() > 0) {
            out.println("\n");
            for (int i=0; i < imgArray.length(); ++i) {
                Image img = (Image) imgArray.get(i);
                try {
                    img.write(out);
                } catch (ImageFormatException  ex) {
                    // The failure goes to the document's handler and the loop moves on to the next
                    // image.
                    out.doc.errorHandler.exception("", ex);
                }
            }
        }
    }

    public static class Test extends TestCase {
        ErrorHandler errorHandler = new DefaultErrorHandler();
        URLCache urlcache = new URLCache();
        FontCatalog fontCatalog;
        ImageFactory imageFactory;

        /**
         * Any failure building the font catalog or image factory fails the test before test_addImg
         * runs.
         */
        public void setUp() {
            try {
                fontCatalog = new FontCatalog(urlcache, errorHandler);
                imageFactory = new ImageFactory(fontCatalog, urlcache, errorHandler);
            } catch (IOException e) {
                fail("Cann't create fontCatalog or imageFactory: " + e);
            } catch (FontConfigurationException e) {
                fail("Cannot create font catalog: " + e);
            }
        }

        public void test_addImg() throws IOException, ImageFormatException, UnregisteredMIMETypeException {
            Images imgs = new Images();
            PSDocument doc = new PSDocument(new ByteArrayOutputStream(), new File(User.getProperty("user.dir")), imageFactory, fontCatalog, errorHandler);

            String test1 = User.getProperty("user.dir") + File.separator + "test_png.png";
            String resourceName = "com/ixrivia/pslib/TEST_DATA/test_png.png";
            resourceToFile(resourceName, test1);

            com.ixrivia.graphics.Image img = doc.imageFactory.makeImage(new URLSpec("resource:" + resourceName), "image/png");
            imgs.addImg(img);
            assertTrue(imgs.getSize() == 1);

            // The same object is found in imgIndex, so the count must stay at 1.
            imgs.addImg(img);
            assertTrue(imgs.getSize() == 1);


            String test2 = User.getProperty("user.dir") + File.separator + "test_gif.gif";
            resourceName = "com/ixrivia/pslib/TEST_DATA/test_gif.gif";
            resourceToFile(resourceName, test2);

            img = doc.imageFactory.makeImage(new URLSpec("resource:" + resourceName), "image/gif");
            imgs.addImg(img);
            assertTrue(imgs.getSize() == 2);

            imgs.addImg(img);
            assertTrue(imgs.getSize() == 2);
            doc.out.close();

            new File(test1).delete();
            new File(test2).delete();

        }

        private void resourceToFile(String resource, String target) throws IOException {
            InputStream is = ClassLoader.getSystemResourceAsStream(resource);
            try {
                FileOutputStream fos = new FileOutputStream(target);
                try {
                    byte[] buf = new byte[1024];
                    int read;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((read = is.read(buf, 0, 1024)) >= 0) {
                        fos.write(buf, 0, read);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                is.close();
            }
        }
    }
}
