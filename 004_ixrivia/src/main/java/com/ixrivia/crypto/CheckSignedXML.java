/*
 * Verifies a signature embedded in an XML document. load parses the document through a
 * Canonicalizer, hashes the canonical body with MD5, decodes and checksum-tests the signature
 * text, parses it as a PGPSignature and folds its extra bytes into the hash. checkSignature then
 * tests that signature against an RSA key, so load must run first; each load clears the state of
 * the previous one. check and main chain these steps together.
 */
package com.ixrivia.crypto;

import com.ixrivia.sax.Canonicalizer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final
class CheckSignedXML
{
    private PGPSignature signature = null;
    private byte[] pgpHash = null;

    public
    void load(InputSource src, XMLReader parser)
	throws IOException, SAXException
    {
	signature = null;
	pgpHash = null;

	Canonicalizer canon = new Canonicalizer();
	parser.setContentHandler(canon);
	parser.parse(src);

	MD5 md = new MD5();
	md.update(canon.body);

	// When the document has no signature, both fields stay null and checkSignature returns false.
	if ( canon.signature == null ) return;

	String s = canon.signature.trim();
	if ( s.length() < 5 ) throw new IOException("Invalid or corrupt signature");
	// The text must end with '=' followed by four base64 characters, for example "...AbCd=XyZw".
	// The part before the '=' is the signature data.
	if ( s.charAt(s.length() - 5) != '=' )
	    throw new IOException("Signature incorrectly structured - no checksum");

	byte[] binsum = base64decode(s.substring(s.length() - 4));
	// Four base64 characters decode to three bytes, which are joined big-endian into a 24-bit sum
	// and compared with PGPCRC over the decoded signature data.
	int sum = ((binsum[0] & 0xff) << 16) | ((binsum[1] & 0xff) << 8) | (binsum[2] & 0xff);
	byte[] buffer = base64decode(s.substring(0, s.length() - 5));
	if ( sum != PGPCRC.checksum(buffer) ) throw new IOException("Incorrect signature checksum"); //$NON-NLS-1$

	signature = new PGPSignature(new DataInputStream(new ByteArrayInputStream(buffer)));
	// The canonical body goes into the digest before the signature's extra bytes, and digest() is
	// called only after both.
	signature.addExtasToHash(md);
	pgpHash = md.digest();
    }

    public byte[] base64decode(String data) throws IOException {
        InputStream in = new Base64InputStream(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int n = 0;
            while ((n=in.read(buf))!=-1) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
            out.close();
        }
    }

    public boolean checkSignature(RSAPublicKey publickey)
    {
        if ( signature == null ) return false;
        return signature.check(publickey, pgpHash);
    }

    public static
    boolean check(InputSource src, XMLReader parser, String keystring)
	throws IOException, SAXException
    {
	// The key string holds two hexadecimal numbers split at the first colon, passed in that order
	// to RSAPublicKey.
	int sep = keystring.indexOf(':');
	RSAPublicKey key =
	    new RSAPublicKey(new BigInteger(keystring.substring(0, sep), 16),
			     new BigInteger(keystring.substring(sep + 1), 16));
	CheckSignedXML check = new CheckSignedXML();
	check.load(src, parser);
	return check.checkSignature(key);
    }

    public static void main(String [] args)
	throws Exception
    {
        if (args.length != 2) {
            System.err.println("Usage: java com.ixrivia.crypto.CheckSignedXML <XML file> <public key>\n");
            System.exit(1);
        }

	boolean ok = check(new InputSource(args[0]),
			   XMLReaderFactory.createXMLReader(),
			   args[1]);

	System.out.println(ok ? "PASSED" : "FAILED"); //$NON-NLS-1$
    }
}
