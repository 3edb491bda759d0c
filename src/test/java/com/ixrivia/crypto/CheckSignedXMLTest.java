/*
 * Signs a licence body with an RSA key made per test, then checks it with CheckSignedXML, which
 * verifies the signature using the public key given as hex modulus, a colon, and hex exponent.
 * signature builds an armoured signature packet over the canonical body plus a few extra bytes, in
 * the same form the check reads. Each test varies one thing against a valid signature: a changed
 * body, a missing signature, or a broken armour checksum.
 */
package com.ixrivia.crypto;

import com.ixrivia.sax.CarbonCopyParser;
import com.ixrivia.sax.Canonicalizer;
import com.ixrivia.sax.XMLReaderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import junit.framework.TestCase;

/**
 * The licence check as the configuration runs it: the signature of the canonical body is checked
 * against a public key, given as the command line takes it, while a copy of the events is kept.
 * The key pair is made here; the configuration's key is not used.
 */
public class CheckSignedXMLTest extends TestCase {

    private RSAPrivateCrtKey key;

    protected void setUp() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit pair is made before each test.
        gen.initialize(1024);
        key = (RSAPrivateCrtKey)gen.generateKeyPair().getPrivate();
    }

    private static final String BODY = "<owner>Someone</owner><expires>2031-01-01</expires>";

    private static String licence(String body, String signature) {
        return "<?xml version=\"1.0\"?><license>" + body
            + (signature == null ? "" : "<signature>" + signature + "</signature>") + "</license>";
    }

    /** An armoured signature packet of the given licence body, signed with the test key. */
    private String signature(String body) throws Exception {
        // These bytes are hashed after the body and also stored in the packet, preceded by their
        // length, so that a checker can hash the same bytes.
        byte[] extra = {1, 0x5f, 0, 0, 0};
        Canonicalizer canon = new Canonicalizer();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(canon);
        reader.parse(new InputSource(new StringReader(licence(body, null))));
        MD5 md = new MD5();
        // The project's MD5 computes the digest only for its first two bytes, which the packet
        // carries next to the signature.
        md.update(canon.body);
        md.update(extra);
        byte[] hash = md.digest();
        Signature rsa = Signature.getInstance("MD5withRSA");
        rsa.initSign(key);
        // The JDK signer hashes the same body and extra bytes, so both digests cover identical
        // input.
        rsa.update(canon.body);
        rsa.update(extra);
        BigInteger value = new BigInteger(1, rsa.sign());
        byte[] number = value.toByteArray();
        // toByteArray may prepend a sign byte. For a 1024-bit value it returns 129 bytes, while
        // bytes is 128, so writing the last bytes bytes drops the sign byte.
        int bytes = (value.bitLength() + 7) / 8;

        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(3);                            // version
        p.write(extra.length);
        p.write(extra);
        p.write(new RSAPublicKey(key.getModulus(), key.getPublicExponent()).id());
        p.write(1);                            // RSA
        p.write(1);                            // MD5
        p.write(hash, 0, 2);
        // The bit count is written as two bytes, high byte first. write keeps only the low 8 bits
        // of each value.
        p.write(value.bitLength() >> 8);
        p.write(value.bitLength());
        p.write(number, number.length - bytes, bytes);
        byte[] packet = p.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x88);                       // old format, type 2 (signature), 1 length byte
        // The length is written as a single byte, so the packet must stay below 256 bytes.
        out.write(packet.length);
        out.write(packet);
        byte[] all = out.toByteArray();
        // The checksum covers the whole packet including its header. Its three bytes are
        // base64-encoded after an equals sign on the line after the packet.
        int crc = PGPCRC.checksum(all);
        byte[] sum = {(byte)(crc >> 16), (byte)(crc >> 8), (byte)crc};
        return Base64.getEncoder().encodeToString(all) + "\n=" + Base64.getEncoder().encodeToString(sum);
    }

    private boolean check(String xml, CarbonCopyParser parser) throws Exception {
        return CheckSignedXML.check(new InputSource(new StringReader(xml)), parser,
            key.getModulus().toString(16) + ":" + key.getPublicExponent().toString(16));
    }

    public void testChangedBodyFails() throws Exception {
        String signature = signature(BODY);
        // The same parser is used for both checks. After the second check its carbon copy
        // therefore holds the changed document.
        CarbonCopyParser parser = new CarbonCopyParser(XMLReaderFactory.createXMLReader());
        assertTrue(check(licence(BODY, signature), parser));
        String changed = BODY.replace("2031", "2099");
        assertFalse(check(licence(changed, signature), parser));
        // the copy that the configuration then reads is the document that was checked
        Canonicalizer replayed = new Canonicalizer();
        parser.getCC().setContentHandler(replayed);
        // Replaying the recorded events into a new Canonicalizer shows what the parser saw. Here
        // that is the body with 2099.
        parser.getCC().play();
        assertTrue(new String(replayed.body, "US-ASCII").indexOf("2099") != -1);
    }

    public void testUnsignedFails() throws Exception {
        assertFalse(check(licence(BODY, null), new CarbonCopyParser(XMLReaderFactory.createXMLReader())));
    }

    public void testCorruptSignatureIsAnError() throws Exception {
        String signature = signature(BODY);
        // Swapping the last character guarantees that the checksum text changes, since A becomes B
        // and anything else becomes A.
        String wrongSum = signature.substring(0, signature.length() - 1)
            + (signature.endsWith("A") ? "B" : "A");
        try {
            check(licence(BODY, wrongSum), new CarbonCopyParser(XMLReaderFactory.createXMLReader()));
            fail("a wrong checksum must be reported");
        } catch (IOException e) {
            // A broken armour checksum raises an IOException rather than a false result.
            assertEquals("Incorrect signature checksum", e.getMessage());
        }
    }
}
