package com.ixrivia.util;

import cryptix.math.BigInteger;
import cryptix.pgp.ArmouredMessage;
import cryptix.pgp.DecryptException;
import cryptix.pgp.Passphrase;
import cryptix.pgp.SecretKeyRing;
import cryptix.provider.Cryptix;
import cryptix.security.rsa.PublicKey;
import cryptix.security.rsa.SecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.Security;
import java.util.Enumeration;

public class License {

    /**
       Check if the specified <code>InputStream</code> contains a
       validly signed license.
    * @param s The stream containing unverified signed license
    * @param key The public key, as two numbers separated by a colon
    * @return <code>true</code> if the license is valid,
       <code>false</code> if it isn't
    */
    public static boolean check(InputStream s, String key) throws IOException {

	// The key must contain a colon; without one, substring(0, -1) throws
	// StringIndexOutOfBoundsException.
	int colon = key.indexOf(':');

	// build the public key
	PublicKey k = new PublicKey(new BigInteger(key.substring(0, colon)),
				    new BigInteger(key.substring(colon + 1)));

	// verify the ciphertext
	CheckSigned cs = new CheckSigned();
	cs.load(s);
	return cs.checkSignature(k);
    }

    public static void sign(InputStream is, OutputStream os,
			    String identity, String secring, String passphrase)
	throws IOException, DecryptException, PGPException {

	// read the whole input text
	final Reader r = new InputStreamReader(is);
	// Reads the input to its end in 1024-char chunks, decoding with the platform default charset.
	final char[] cbuf = new char[1024];
	final StringBuffer sb = new StringBuffer();
	int n;
	while ((n = r.read(cbuf)) != -1) sb.append(cbuf, 0, n);

	// Get secret key associated with my id
	final SecretKey k = new SecretKeyRing(secring).getKey(identity, new Passphrase(passphrase));

	// A null key is turned into a PGPException naming the identity and the key ring.
	if (k == null) throw
			   new PGPException(new StringBuffer().append("cannot retrieve a secret key for '").append(identity).append("' from secret key ring '").append(secring).append("'").toString());

	// Sign and armour the message (Out)
	final ArmouredMessage am = new ArmouredMessage(new String(sb), k, null);

	// write the signed message to the output stream
	final Writer w = new OutputStreamWriter(os);
	w.write(am.ciphertext());
	// Flushed but not closed, so the caller's stream, such as System.out, stays open.
	w.flush();
    }

    public static void main(String[] argv) {

	// parse the command line
	Args args = new Args(argv);
	// The single positional argument is the passphrase. Any other count exits with status 1.
	if (args.arguments.length() != 1) {
	    System.err.println("call: java com.ixrivia.util.License [-Dsecring=<path to secring.pgp>] [-Daddress=<signer's address>] passphrase]\n");
	    System.exit(1);
	}

	// These defaults are replaced by the address and secring options. Unknown options are reported
	// and skipped.
	String address = "RenderX";
	String secring = "secring.pgp";
	for (Enumeration o = args.options.keys(); o.hasMoreElements(); ) {
	    String name = (String)o.nextElement();
	    if (name.equals("address")) {
		address = (String)args.options.get("address");
	    } else if (name.equals("secring")) {
		secring = (String)args.options.get("secring");
	    } else {
		System.err.println(new StringBuffer().append("illegal option '").append(name).append("', skipping").toString());
	    }
	}

	// make sure cryptix is in use
	if (Security.getProvider("Cryptix") == null) {
	    // Added only when absent, so the provider is not registered twice.
	    Security.addProvider(new Cryptix());
	}

	// sign the license from the standard input, print it to
	// the standard output
	try {
	    sign(System.in, System.out,
		 address, secring,
		 (String)args.arguments.car());
	} catch (Exception e) {
	    System.err.println(new StringBuffer().append("error signing the license: ").append(e.getMessage()).toString());
	    System.exit(2);
	}
    }
}
