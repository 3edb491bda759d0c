/*
 * Signs an XML license by inserting a digital signature into it. sign loads the signer's secret
 * key from a PGP secret key ring, then parses the source with SigningFilter, which is built on a
 * Canonicalizer and the caller's handler. When the root element closes, the canonical bytes are
 * MD5-hashed, signed, and emitted as a signature element before the root's end tag. main takes the
 * passphrase and options from the command line and signs standard input to standard output.
 */
package com.ixrivia.util;

import com.ixrivia.sax.Canonicalizer;
import com.ixrivia.sax.Fork;
import com.ixrivia.sax.Serializer;
import com.ixrivia.sax.XMLReaderFactory;

import cryptix.pgp.CRC;
import cryptix.pgp.DecryptException;
import cryptix.pgp.PacketFactory;
import cryptix.pgp.Passphrase;
import cryptix.pgp.SecretKeyRing;
import cryptix.pgp.Signature;
import cryptix.provider.Cryptix;
import cryptix.security.MD5;
import cryptix.security.MessageDigest;
import cryptix.security.rsa.SecretKey;

import java.io.IOException;
import java.io.StringWriter;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class XMLLicense {

  private static class SigningFilter extends Fork {

    /**
     * Element nesting depth, so reaching 0 after the decrement in endElement means the root
     * element is closing.
     */
    int level = 0;

    final SecretKey secretKey;

    SigningFilter(ContentHandler parent, SecretKey key) {
      super(new Canonicalizer(), parent);
      secretKey = key;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      level += 1;
      super.startElement(uri, localName, qName, atts);
    }

    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
      level -= 1;
      // The signature is emitted before super.endElement forwards the root's end tag, so it lands
      // inside the root element rather than after it.
      if (level == 0) {
        h1.endElement(uri, localName, qName);
        h1.endDocument();
        Canonicalizer canon = (Canonicalizer)h1;
        String sigText = null;
        try {
          sigText = makeSignature(canon.body);
        }
        catch (IOException ioe) {
          throw new SAXException(ioe);
        }
        String sigLocalName = "signature";
        String sigQName = null;
        if (qName != null) {
          // The prefix is whatever precedes localName in qName: for "lic:license" with local name
          // "license" it is "lic:", giving "lic:signature"; an unprefixed root gives plain
          // "signature".
          String prefix = qName.substring(0, qName.length() - localName.length());
          sigQName = prefix + sigLocalName;
        }
        h2.startElement(uri, sigLocalName, sigQName, new AttributesImpl());
        h2.characters(sigText.toCharArray(), 0, sigText.length());
        h2.endElement(uri, sigLocalName, sigQName);
        h1 = null;
      }
      super.endElement(uri, localName, qName);
    }

    /**
     * Hashes the canonical bytes with MD5, signs the digest with the secret key and serializes it
     * as a PGP packet; the result is the base64 packet, "=", then the base64 of a 3-byte checksum.
     */
    private String makeSignature(byte[] buf) throws IOException {
      MD5 md = new MD5();
      ((MessageDigest)md).add(buf);
      Signature sig = new Signature(secretKey, md);
      byte[] sigbuf = PacketFactory.save(sig);
      byte[] checksum = new byte[3];
      int csum = CRC.checksum(sigbuf);
      // The 24-bit CRC is split big-endian, e.g. 0x123456 becomes bytes 0x12, 0x34, 0x56.
      checksum[0] = (byte)(csum >>> 16);
      checksum[1] = (byte)(csum >>> 8);
      checksum[2] = (byte)csum;
      return base64encode(sigbuf) + "=" + base64encode(checksum);
    }

    private final static String base64encode(byte[] buf) throws IOException {
      StringWriter sw = new StringWriter();
      Base64OutputStream base64 = new Base64OutputStream(sw);
      base64.write(buf);
      base64.close();
      return sw.toString();
    }
  }

  /**
   * Perform a license signature operation. The operation parses a raw (unsigned) XML license from <code>src</code>, inserts into it a <code>signature</code> element with a digital signature, and passes the resulting XML license to the <code>signed</code> content handler. <code>address</code>
   * is used to find the signer's secret key in the secring; <code>passphrase</code> is used to decrypt the secret key from the secring.
   * @throws IOException
   * @throws SAXException
   * @throws DecryptException
   * @throws PGPException
   */

  public static void sign(InputSource src, XMLReader reader, ContentHandler signed, String address, String secring, String passphrase) throws IOException, SAXException, DecryptException, PGPException {

    // A null key means the address was not found or the passphrase gave no key; it becomes a
    // PGPException before any parsing starts.
    SecretKeyRing secretKeyRing = new SecretKeyRing(secring);
    SecretKey key = secretKeyRing.getKey(address, new Passphrase(passphrase));
    if (key == null)
      throw new PGPException("cannot retrieve a secret key for '" + address + "' from secret key ring '" + secring + "'");
    // The whole signing happens as a side effect of parsing, and signed receives the document with
    // the signature inserted.
    reader.setContentHandler(new SigningFilter(signed, key));
    reader.parse(src);
  }

  public static void main(String[] argv) {
    Args args = new Args(argv);
    // Exactly one positional argument, the passphrase, is required; anything else prints usage and
    // exits with status 1.
    if (args.arguments.length() != 1) {
      System.err.println("call: java com.ixrivia.util.License [-Dsecring=<path to secring.pgp>] [-Daddress=<signer's address>] passphrase\n");
      System.exit(1);
    }
    String address = "RenderX";
    String secring = "secring.pgp";
    String passphrase = (String)args.arguments.car();
    // The address and secring options override the defaults above; other options are reported and
    // ignored.
    for (Enumeration e = args.options.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      if (key.equals("address")) {
        address = (String)args.options.get("address");
      }
      else if (key.equals("secring")) {
        secring = (String)args.options.get("secring");
      }
      else {
        System.err.println("illegal option '" + key + "', skipping");
      }
    }
    // The Cryptix provider is added only when it is not already registered.
    Provider provider = Security.getProvider("Cryptix");
    if (provider == null)
      Security.addProvider(new Cryptix());
    try {
      sign(new InputSource(System.in), XMLReaderFactory.createXMLReader(), new Serializer(System.out), address, secring, passphrase);
    }
    catch (Exception ex) {
      System.err.println("error signing the license: " + ex.getMessage());
      System.exit(2);
    }
  }

}
