/*
 * Encodes bytes in the PostScript RunLengthDecode format: a length byte 0 to 127 is followed by
 * that count plus one literal bytes, a length byte 129 to 255 by one byte repeated 257 minus that
 * count times, and 128 ends the data. A literal run collects in buffer until two equal bytes
 * arrive, then a repeat run is counted until a different byte comes. EOD must be called to flush
 * the last run and write the end marker.
 */
package com.ixrivia.pslib;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RunLength_Encode extends FilterOutputStream {
    byte buffer[] = new byte[128];

    boolean sameSequence = false;

    int length = 0;

    byte lastByte = 0;

    public RunLength_Encode(OutputStream os) {
        super(os);
    }

    public void write(int b) throws IOException {
        if (length == 0)
            buffer[0] = (byte) b;
        else if (sameSequence) {
            if (lastByte != (byte) b) {
                flushBuffer(length);
                buffer[0] = (byte) b;
                sameSequence = false;
            }
        }
        else { // !sameSequence
            if (lastByte == (byte) b) {
                // The first copy of the repeated byte is already counted, so only the bytes before
                // it go out as a literal run; flushBuffer leaves length at 1 and must run before
                // sameSequence is set. For example, A A A B emits 254 A, then 0 B at EOD.
                flushBuffer(length - 1);
                sameSequence = true;
            }
            else {
                buffer[length] = (byte) b;
            }
        }
        // increment position
        lastByte = (byte) b;
        // Runs are capped at 128 bytes, the most one length byte can describe.
        if (++length >= 128)
            flushBuffer(length);
    }

    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte b[], int start, int len) throws IOException {
        for (int i = start; i < start + len; i++)
            write(b[i]);
    }

    public void EOD() throws IOException {
        flushBuffer(length);
        super.write(128); // End Of Data
    }

    private void flushBuffer(int bufsize) throws IOException {
        if (bufsize == 0)
            return;
        if (!sameSequence) {
            super.write(bufsize - 1);
            for (int i = 0; i < bufsize; i++)
                super.write(buffer[i]);
        }
        else {
            super.write(257 - bufsize);
            super.write(lastByte);
        }
        length -= bufsize;
    }

}
