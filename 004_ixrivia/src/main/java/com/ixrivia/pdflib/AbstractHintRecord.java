/*
 * Packs values into a byte stream bit by bit, high bit first, for subclasses that build hint
 * records. writeBits fills lastbyte from its high end, with freeBits counting the low bits still
 * empty, and writes it to bitsS once it is full; flush pads the last byte with zero bits. The
 * int2*Bytes helpers give big-endian byte arrays.
 */
package com.ixrivia.pdflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class AbstractHintRecord
{
    ByteArrayOutputStream bitsS;
    byte lastbyte;
    int freeBits = 8;

    /**
     * Writes the low bits of value, most significant first. With freeBits 3, writing 22 (10110) in
     * 5 bits goes like this: the loop moves 101 into the free bits and emits the byte, and the
     * xor-ed mask clears those bits, leaving 10. That remainder then lands in the top two bits of
     * a fresh byte (0x80), leaving freeBits at 6.
     */
    void writeBits(int value, int bits)
    {
        while(freeBits<bits)
        {
            int mask = -1 << (bits-freeBits);
            lastbyte |= (value & mask) >> (bits-freeBits);
            bits -= freeBits;
            bitsS.write(lastbyte);
            freeBits = 8;
            lastbyte = 0;
            mask ^= 4294967295l;
            value &= mask;
        }
        if(bits>0)
        {
            lastbyte |= (value<<(freeBits-bits))&0xFF;
            freeBits-=bits;
        }
    }

    /**
     * Writes the partly filled byte, if any, so the next value starts on a byte boundary.
     */
    void flush()
    {
        if(freeBits<8)
        {
            bitsS.write(lastbyte);
            lastbyte = 0;
            freeBits = 8;
        }
    }

    abstract byte[] getBytes()
    throws IOException;

    byte[] int2TwoBytes(int i)
    {
        byte b[] = new byte[2];
        b[0]=(byte)((i>>8)&0xff);
        b[1]=(byte)(i&0xff);
        return b;
    }

    byte[] int2FourBytes(int i)
    {
        byte b[] = new byte[4];
        b[0]=(byte)((i>>24)&0xff);
        b[1]=(byte)((i>>16)&0xff);
        b[2]=(byte)((i>>8)&0xff);
        b[3]=(byte)(i&0xff);
        return b;
    }

    byte[] long2FourBytes(long i)
    {
        byte b[] = new byte[4];
        b[0]=(byte)((i>>24)&0xff);
        b[1]=(byte)((i>>16)&0xff);
        b[2]=(byte)((i>>8)&0xff);
        b[3]=(byte)(i&0xff);
        return b;
    }

    /**
     * Bits needed for the values 0 to i, that is ceil(log2 (i+1)): 7 gives 3, 8 gives 4, 0 gives 0.
     */
    int bits4number(int i)
    {
        double d = Math.log(i+1)/Math.log(2);
        if(d==Math.round(d))
        {
            return (int)d;
        }
        else
        {
            return (int)(d+1);
        }
    }
}
