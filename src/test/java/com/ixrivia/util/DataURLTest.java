package com.ixrivia.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Data embedded as a base64 data: URL (as the area-tree writer and the preprocessor embed
 * images) reads back as the same bytes, whatever the length left over from the last group.
 */
public class DataURLTest extends TestCase {

    public void testBase64RoundTrip() throws Exception {
        for (int n = 0; n != 4; n++) {
            byte[] data = new byte[300 + n];
            for (int i = 0; i != data.length; i++)
                data[i] = (byte)(i * 37 + 11);
            StringWriter url = new StringWriter();
            url.write("data:image/gif;base64,");
            Base64OutputStream b64 = new Base64OutputStream(url);
            b64.write(data, 0, 100);
            b64.write(data, 100, data.length - 100);
            b64.close();
            url.write("");
            String s = url.toString();
            assertEquals(0, (s.length() - "data:image/gif;base64,".length()) % 4);

            DataURL d = new DataURL(s);
            assertEquals("image/gif", d.getContentType());
            InputStream in = d.openStream();
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1; )
                back.write(c);
            assertTrue("length " + data.length, Arrays.equals(data, back.toByteArray()));
        }
    }
}
