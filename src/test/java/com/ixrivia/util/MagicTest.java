package com.ixrivia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * MIME types of files by their content, with the extension as the hint and the last resort.
 */
public class MagicTest extends TestCase {

    private File dir;

    protected void setUp() throws IOException {
        dir = File.createTempFile("magic", "");
        dir.delete();
        dir.mkdir();
        Magic.init();
    }

    protected void tearDown() {
        File[] files = dir.listFiles();
        for (int i = 0; i != files.length; i++)
            files[i].delete();
        dir.delete();
    }

    private String mime(String name, byte[] content) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        SeekableInput in = new SeekableFileInputStream(f);
        try {
            return Magic.MIME(f.getPath(), in);
        } finally {
            in.close();
        }
    }

    public void testContentDecides() throws Exception {
        byte[] png = {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
        assertEquals("image/png", mime("picture.PNG", png));
        // a wrong extension loses to the content
        assertEquals("image/png", mime("picture.gif", png));
        assertEquals("image/gif", mime("noextension", "GIF89a\1\0\1\0".getBytes("ISO-8859-1")));
        assertEquals("application/pdf", mime("doc.bin", "%PDF-1.4\n".getBytes("ISO-8859-1")));
        // a nested match refines its parent: an ISO media file branded M4A is audio
        assertEquals("audio/mp4", mime("sound.bin", "\0\0\0\34ftypM4A \0\0\0\0".getBytes("ISO-8859-1")));
        assertEquals("video/mp4", mime("v.bin", "\0\0\0\34ftypisom\0\0\0\0".getBytes("ISO-8859-1")));
    }

    public void testExtensionIsTheLastResort() throws Exception {
        // an SVG file that starts with an XML declaration matches no content check
        assertEquals("image/svg+xml", mime("drawing.svg", "<?xml version=\"1.0\"?><svg/>".getBytes("ISO-8859-1")));
        // a file shorter than a check's bytes just fails that check
        assertEquals("image/jpeg", mime("tiny.jpg", new byte[] {(byte)0xFF}));
        try {
            mime("notes.txt", "plain text".getBytes("ISO-8859-1"));
            fail("no type for plain text");
        } catch (Magic.UnknownMIMETypeException e) {
            assertTrue(e.path.endsWith("notes.txt"));
        }
    }
}
