package com.ixrivia.util;

import java.io.EOFException;

import junit.framework.TestCase;

/**
 * In-memory seekable input read as a file is, and a view of it from an offset (a CFF table inside
 * an OpenType font).
 */
public class SeekableInputTest extends TestCase {

    public void testByteArrayAndOffsetView() throws Exception {
        byte[] data = "HEADline one\r\nline two\rthree\n\u0001\u0002\u0003\u0004end".getBytes("ISO-8859-1");
        SeekableInput in = new SeekableByteArrayInputStream(data);
        SeekableInput view = new SeekableInputOffsetFilter(in, 4);
        assertEquals(0, view.getFilePointer());
        assertEquals(data.length - 4, view.length());
        assertEquals("line one", view.readLine());
        assertEquals("line two", view.readLine());
        assertEquals("three", view.readLine());
        assertEquals(0x01020304, view.readInt());
        view.seek(0);
        assertEquals('l', view.readUnsignedByte());
        assertEquals(5, in.getFilePointer());
        in.seek(data.length - 3);
        assertEquals("end", in.readLine());
        assertNull(in.readLine());
        assertEquals(-1, in.read());
        try {
            in.seek(data.length - 1);
            in.readFully(new byte[2]);
            fail("reading past the end");
        } catch (EOFException e) {
        }
    }
}
