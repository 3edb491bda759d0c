package com.ixrivia.pslib;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes bytes as pairs of hexadecimal digits, as PostScript reads them inside a hex string
 * (<...>). A newline follows every 32 bytes, which is 64 digits per line. Neither the brackets
 * nor an end-of-data mark are written, and the underlying stream is never closed.
 */
public class ASCIIHEX_Encode extends FilterOutputStream {
    static final int BYTES_PER_LINE = 32;

    private static final byte[] DIGITS = "0123456789abcdef".getBytes();

    int count = 0;

    public ASCIIHEX_Encode(OutputStream os) {
        super(os);
    }

    public void write(int b) throws IOException {
        out.write(DIGITS[(b >> 4) & 0x0F]);
        out.write(DIGITS[b & 0x0F]);
        if (++count % BYTES_PER_LINE == 0)
            out.write('\n');
    }

    public void write(byte b[], int start, int len) throws IOException {
        for (int i = start; i < start + len; i++)
            write(b[i]);
    }

    public void close() throws IOException {
        flush();
    }
}
