package com.ixrivia.crypto;

/**
 * Bad key or bad data met by the cryptographic classes.
 */
public class CryptoException extends RuntimeException
{
    public CryptoException(String message)
    {
	super(message);
    }
}
