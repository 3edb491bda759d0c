/*
 * Implements the RC4 stream cipher: the constructor schedules the key into a 256-entry
 * permutation, and crypt XORs data with the keystream. x, y and sBox persist between calls, so
 * successive crypt calls continue one stream. The same operation both encrypts and decrypts when
 * it starts from a fresh instance under the same key.
 */
package com.ixrivia.crypto;

import junit.framework.Assert;
import junit.framework.TestCase;

public final
class RC4
{
    public RC4(byte[] userkey) {
	makeKey(userkey);
    }


    public void crypt(byte[] in, int inpos, int inlen,
		      byte[] out, int outpos)
    {
	rc4(in, inpos, inlen, out, outpos);
    }

    public byte[] crypt(byte[] in) {
	byte[] out = new byte[in.length];
	rc4(in, 0, in.length, out, 0);
	return out;
    }

    private void rc4(byte[] in, int inpos, int inlen,
		     byte[] out, int outpos)
    {
	int x = this.x, y = this.y, tmp, tmp2;
	final int[] sb = this.sBox;

	// For each byte, x advances, sb[x] is added into y, the two entries are swapped, and sb[(sb[x]
	// + sb[y]) mod 256] becomes the keystream byte.
	while ( inlen-- > 0 ) {
	    x++;
	    x &= 0xff;

	    y += sb[x];
	    y &= 0xff;

	    tmp = sb[x]; sb[x] = sb[y]; sb[y] = tmp;

	    tmp2 = sb[x] + sb[y];
	    tmp2 &= 0xff;

	    out[outpos++] = (byte)(in[inpos++] ^ sb[tmp2]);
	}

	this.x = x;
	this.y = y;
    }

    private void makeKey(byte[] userkey)
	throws CryptoException
    {
	userkey = (byte[])userkey.clone();

	if ( userkey == null ) throw new CryptoException("Null user key");

	int pos, n, k;
	n = userkey.length;

	if ( n == 0 ) throw new CryptoException("Invalid user key length");

	y = 0;
	x = 0;

	final int[] sb = this.sBox;
	for ( int i = 0; i < 256; i++ ) sb[i] = i;

	pos = k = 0;


	for ( int i = 0; i < 256; i++ )
	{
	    k += (userkey[pos] & 0xff) + sb[i];
	    k &= 0xff;

	    n = sb[i];
	    sb[i] = sb[k];
	    sb[k] = n;

	    // Key bytes are reused cyclically, so a 7-byte key supplies positions 0 to 6 over and over
	    // across the 256 steps.
	    pos = ++pos % userkey.length;
	}
    }

    private final int[] sBox = new int[256];
    private int x;
    private int y;

    public static final class Test extends TestCase {
	public void testRC4() {
	    // Makes sure that decrypting with a fresh cipher under
	    // the same key returns the original message.

	    RC4 rc4 = new RC4("testkey".getBytes());

	    byte[] message = "test message".getBytes();
	    byte[] rc4message = rc4.crypt(message);
	    byte[] decrypted_message = new RC4("testkey".getBytes()).crypt(rc4message);

	    int length = message.length;
	    for ( int i = 0; i < length; ++i )
		Assert.assertEquals(decrypted_message[i],
				    message[i]);
	}
    }
}
