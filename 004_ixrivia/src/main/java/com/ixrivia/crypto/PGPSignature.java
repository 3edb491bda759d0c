/*
 * Parses a signature packet from a DataInput and checks it against an RSA public key and a 16-byte
 * hash. The constructor reads a header, requires packet type 2 and calls read, which fills the
 * fields that check and addExtasToHash use later.
 */
package com.ixrivia.crypto;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;

public final
class PGPSignature
{
    public PGPSignature(DataInput dis) throws IOException
    {
    	int len, type;
		try {
			PGPHeader pgp = new PGPHeader(dis);
			len = pgp.len;
			type = pgp.type;
		} catch (EOFException eof) {
			throw new EOFException("no signature");
		}
			if (type !=  SIGNATURE_TYPE) throw new CryptoException("Packet is not a signature. Unknown packet type (" + type + ")");
			read(dis, len);
    }

    public void read(DataInput dis, int len) throws IOException
    {
	dis.readByte(); // version
	int extralen = dis.readByte() & 0xff;
	// The byte after the version gives the size of the extra data, which must be 5 or 7.
	if (extralen != 5 && extralen != 7 )
	    throw new CryptoException("The length of the extra data field is incorrect.");

	extra = new byte[extralen];
	dis.readFully(extra);

	keyId = new byte[8];
	dis.readFully(keyId);

	pkeAlgorithm = (int)dis.readByte();

	hashAlgorithm = (int)dis.readByte();

	hashId = new byte[2];
	dis.readFully(hashId);

	number = readMPI(dis);
    }

    public static BigInteger readMPI(DataInput dis) throws IOException
    {
	// The 16-bit length counts bits and is rounded up to whole bytes, so 1023 bits read 128 bytes.
	// The magnitude is taken as unsigned.
	int bitlen = dis.readShort() & 0xffff;
	int bytelen = (bitlen + 7) / 8;

	byte[] buffer = new byte[bytelen];
	dis.readFully(buffer);

	return new BigInteger(1, buffer);
    }

    public boolean check(RSAPublicKey key, byte[] filehash) {
		// The first two hash bytes must equal the stored hashId. The key id is compared only when
		// both ids have the same length.
		if (filehash[0] != hashId[0] || filehash[1] != hashId[1])  return false;

		byte[] id = key.id();
		int len = id.length;
		if ( len == keyId.length ) {
			for ( int i = 0; i < len; ++i )
				if ( id[i] != keyId[i] ) return false;
		}

		BigInteger amp0 = key.encrypt(number);
		BigInteger bob0 = bigIntFromHash(key, filehash);

		return amp0.equals(bob0);
   }

    public void addExtasToHash(MD5 md)
    {
		md.update(extra);
    }

    private BigInteger number;
    private byte[] extra;

    private byte[] keyId;
    private int pkeAlgorithm = 1;
    private int hashAlgorithm = 1;
    private byte[] hashId;

    private static final int SIGNATURE_TYPE = 2;

    private static final byte[] PADDING =
	{
		0, 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16
	};

    public static
    BigInteger bigIntFromHash(RSAPublicKey key, byte[] hash)
    {
		if ( hash.length != 16 )
			throw new Error("The code for hashes of lengths other than 16 is not in place yet.");

		int byteLength = key.bitLength() / 8;
		// For a 1024-bit key there are 128 bytes and fillLength is 93. Bytes 2 to 92 are 0xff,
		// PADDING fills 93 to 111 and the hash fills 112 to 127. The leading zero byte keeps the
		// BigInteger positive.
		int fillLength = byteLength - (19 + hash.length);

		byte[] buffer = new byte[byteLength];
		buffer[0] = (byte)0;
		buffer[1] = (byte)0x01;
		for ( int i = 2; i < fillLength; ++i ) buffer[i] = (byte)0xff;
		System.arraycopy(PADDING, 0, buffer, fillLength, 19);
		System.arraycopy(hash, 0, buffer, fillLength + 19, hash.length);

		return new BigInteger(buffer);
    }
}
