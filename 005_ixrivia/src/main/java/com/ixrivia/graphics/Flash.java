package com.ixrivia.graphics;

import com.ixrivia.util.SeekableInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A utility class for getting parameters of Flash files.
 */

public class Flash extends Media {

  long NBITSLENGTH = 5;
  private boolean isCompressed = false; // CWS is compressed, FWS is not
  // raw file size field from the header
  private byte[] fileSize = new byte[4];
  private byte version;

  public Flash() {
    mimetype = "application/x-shockwave-flash";
  }

  public void parse() throws IOException, ImageFormatException {
    canCopyData = true;

    // The header is never compressed:
    // Bytes: signature (3), version (1), file size (4).
    SeekableInput in = openSeekableImageStream();
    try {
      byte[] sig = new byte[3];
      in.readFully(sig);
      if (sig[0] == (byte) 'F' && sig[1] == (byte) 'W' && sig[2] == (byte) 'S') {
        isCompressed = false;
      } else if (sig[0] == (byte) 'C' && sig[1] == (byte) 'W' && sig[2] == (byte) 'S') {
        isCompressed = true;
      } else {
        throw new ImageFormatException("Invalid SWF signature in file '" + toDisplayString() + "'");
      }
      version = in.readByte();
      in.readFully(fileSize);
    } finally {
      in.close();
    }

    InputStream ist = openImageStream();
    try {
      // First skip signature, version and file size (8 bytes).
      ist.skip(8);

      if (isCompressed)
        ist = new InflaterInputStream(ist);

      // The frame size is stored as [nbits xmin xmax ymin ymax],
      // where nbits is the first 5 bits of the stream and gives the
      // bit length of each of the following fields (in twips).
      // Each readBits call returns the bits still buffered from the last
      // byte read, which are passed on to the next call.
      long[] xxxBits = readBits(ist, NBITSLENGTH, 0, 0);
      long nbits = xxxBits[0];
      long[] xminBits = readBits(ist, nbits, xxxBits[1], xxxBits[2]);
      long xmin = correctSign(xminBits[0], nbits);
      long[] xmaxBits = readBits(ist, nbits, xminBits[1], xminBits[2]);
      long xmax = correctSign(xmaxBits[0], nbits);
      long[] yminBits = readBits(ist, nbits, xmaxBits[1], xmaxBits[2]);
      long ymin = correctSign(yminBits[0], nbits);
      long[] ymaxBits = readBits(ist, nbits, yminBits[1], yminBits[2]);
      long ymax = correctSign(ymaxBits[0], nbits);
      pxWidth = Math.abs(xmax - xmin) / 20;
      pxHeight = Math.abs(ymax - ymin) / 20;
    } catch (EOFException e) {
      throw new ImageFormatException("Premature end of file or corrupt data in FLASH media " + toDisplayString(), mimetype);
    } finally {
      ist.close();
    }
    setDimensions();
  }

  //   This function returns 3 values:
  //   - [res] -- long containing up to [bitcount] bits to be read.
  //   - [newbitcount]: unused bits left buffered in variable [newbits] 
  //   - [newbits]: buffered unused bits from most recent byte read

  long[] readBits(InputStream is, long bitcount,
                  long bitcount1, long bits1) throws IOException {
    long res;

    // Get what we need from buffer.     
    if (bitcount <= bitcount1) {
      res = bits1 >> (int) (bitcount1 - bitcount); // take the leading [bitcount] bits
      bitcount1 = bitcount1 - bitcount; // shrink the bitcount
      bits1 = bits1 & ((1 << (int) bitcount1) - 1); // store unused bits
    } else {
      // Get the whole contents of buffer  
      res = bits1;
      // How many whole bytes we need
      long bytecount = (bitcount - bitcount1) / 8;
      // Read the integral number of bytes
      for (int i = 0; i < bytecount; i++) {
        int b = is.read();
        if (b < 0)
          throw new EOFException();
        res = res << 8 | b;
      }
      // Number of bits of the next byte that remain unused
      bitcount1 = (8 - (bitcount - bitcount1) % 8) % 8;
      if (bitcount1 > 0) {
        // take the remaining bits from the next byte, buffer the rest
        int b = is.read();
        if (b < 0) throw new EOFException();
        bits1 = b & ((1 << (int) bitcount1) - 1);
        res = (res << (8 - bitcount1)) | (b >> bitcount1);
      } else {
        bits1 = 0;
      }
    }
    return new long[] {res, bitcount1, bits1};
  }

  // Interprets the low [nbits] bits of [a] as a two's complement value:
  // if the top bit is 0, the value is returned as it is, otherwise it is
  // converted to the corresponding negative number.
  long correctSign(long a, long nbits) {
    if ((a >> (int) (nbits - 1)) == 0)
      return a;
    else
      return -(((~a) & ((1 << (int) (nbits - 1)) - 1)) + 1);
  }

  public void copyData(OutputStream out, ObjectRecordCoordinator coord)
      throws IOException, ImageFormatException {
    InputStream ist = openImageStream();
    try {
      byte[] copybuf = new byte[coord != null ? coord.getRecordLength() : 8192];
      int count;
      while ((count = ist.read(copybuf)) != -1) {
        if (coord != null) coord.beginRecord(out, count);
        out.write(copybuf, 0, count);
        if (coord != null) coord.endRecord(out, count);
      }
    } finally {
      ist.close();
    }
  }
}
