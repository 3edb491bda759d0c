/*
 * Parses a key string of two hexadecimal numbers split at the first colon. It then runs
 * CheckSigned's load on the stream, followed by checkSignature with that key.
 */
package com.ixrivia.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public
class License
{
    public static
    boolean check(InputStream license, String keystring)
	throws IOException
    {
	int sep = keystring.indexOf(':');
	RSAPublicKey key =
	    new RSAPublicKey(new BigInteger(keystring.substring(0, sep), 16),
			     new BigInteger(keystring.substring(sep + 1), 16));
	CheckSigned check = new CheckSigned();
	check.load(license);
	return check.checkSignature(key);
    }
}
