package com.ixrivia.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements encrypted output stream on top of given OutputStream.
 * This implementation allows for explicit extra layer of encryption
 * by argument key
 */
public class RC4OutputStream extends FilterOutputStream {
    /**
     * The cipher doubles as the open flag: close sets it to null, and every write, flush and close
     * throws "stream closed" after that.
     */
    private RC4 cipher=null;

    /**
     * Constructor. Construct RC4OutputStream from OutputStream and encryption key
     *
     * @param os OutputStream object
     * @param key encryption key
     */
    public RC4OutputStream(OutputStream os,byte[] key) {
        super(os);

        cipher=new RC4(key);
    }

    public synchronized void write(byte[] in, int offset,int length) throws IOException {
        if (cipher==null)
            throw new IOException("stream closed");
        if (length<=0)
            return;
        // Output goes into a separate buffer, not back into the caller's array, and then reaches
        // the underlying stream one byte at a time.
        byte[] buf=new byte[length];
        cipher.crypt(in,offset,length,buf,0);
        for (int i=0;i<length;i++)
            out.write(buf[i]);
    }

    public synchronized void write(int b) throws IOException {
        byte[] ba={(byte)b};
        // A single byte takes the array path, so it gets the same closed check and the same
        // cipher.
        write(ba,0,1);
    }

    public synchronized void flush() throws IOException {
        if (cipher==null)
            throw new IOException("stream closed");
        super.flush();
    }

    public synchronized void close() throws IOException {
        if (cipher==null)
            throw new IOException("stream closed");
        // The flush and close run before the cipher is cleared. A second close throws instead of
        // being ignored.
        super.flush();
        super.close();
        cipher=null;
    }

}
