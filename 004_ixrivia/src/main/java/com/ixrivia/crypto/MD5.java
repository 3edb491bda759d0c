package com.ixrivia.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digest. digest() finishes the hash and starts a new one.
 */
public final
class MD5
{
    private final MessageDigest md;

    public MD5()
    {
	try {
	    md = MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e) {
	    throw new CryptoException("MD5 is not available: " + e.getMessage());
	}
    }

    public void update(byte[] data)
    {
	md.update(data);
    }

    public byte[] digest()
    {
	return md.digest();
    }

    public byte[] digest(byte[] data)
    {
	return md.digest(data);
    }
}
