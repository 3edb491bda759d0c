package com.ixrivia.crypto;

import java.io.DataInput;
import java.io.IOException;

/**
 * The header of an OpenPGP packet in the old format: a tag byte with bit 7
 * set, the packet type in bits 5-2 and the size of the length field (1, 2 or
 * 4 bytes, big-endian) in bits 1-0.
 */
public final
class PGPHeader
{
    public int type;
    public int len;

    public PGPHeader(DataInput dis) throws IOException
    {
	int ctb = dis.readUnsignedByte();
	if ((ctb & 0xc0) != 0x80)
	    throw new IOException("Not an old-format PGP packet header (" + ctb + ")");
	type = (ctb >> 2) & 0xf;
	switch (ctb & 3) {
	case 0:
	    len = dis.readUnsignedByte();
	    break;
	case 1:
	    len = dis.readUnsignedShort();
	    break;
	case 2:
	    len = dis.readInt();
	    break;
	default:
	    throw new IOException("PGP packet of indeterminate length");
	}
    }
}
