package com.ixrivia.util;

import java.io.File;
import java.net.URL;

import junit.framework.TestCase;

/**
 * File names through file: URLs, as links and the temporary directory setting carry them.
 */
public class URLUtilTest extends TestCase {

    public void testFileNames() throws Exception {
        File f = new File("dir with space/na\u00efve+plus.pdf").getAbsoluteFile();
        URL url = URLUtil.toURL(f);
        assertEquals("file", url.getProtocol());
        assertEquals(-1, url.toString().indexOf(' '));
        assertEquals(f, URLUtil.toFile(url));
        assertEquals(f, URLUtil.toFile(new URLSpec(url.toString())));
        // a URL written by hand, not a valid URI
        assertEquals(new File("/tmp/a b.pdf"), URLUtil.toFile(new URL("file:/tmp/a b.pdf")));
        // '+' is no space in a path; %XX escapes are UTF-8
        assertEquals("na\u00efve+plus.pdf#p 2", URLUtil.urlDecode("na%C3%AFve+plus.pdf#p%202"));
        assertEquals("50%", URLUtil.urlDecode("50%"));
        assertEquals("a%20b%C3%AF.swf", URLUtil.urlEncode("a b\u00ef.swf"));
    }
}
