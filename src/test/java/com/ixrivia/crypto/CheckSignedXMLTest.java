package com.ixrivia.crypto;

import com.ixrivia.sax.CarbonCopyParser;
import com.ixrivia.sax.Canonicalizer;
import com.ixrivia.sax.XMLReaderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import junit.framework.TestCase;

/**
 * The licence check as the configuration runs it: the signature of the canonical body is checked
 * against the built-in public key while a copy of the events is kept. No key that could sign
 * exists here, so the signatures below are well-formed packets over a made-up value.
 */
public class CheckSignedXMLTest extends TestCase {

    /** The public key built into the configuration (xep.lib.Conf.PUBLICKEY). */
    private static final String PUBLICKEY = "8F6F0559B81D00517D296DC703CDC2636A23225C392F80FBB6D29D2AAB3D29B6D58DB38E97A61F2C259C46D77002E5C3F5DC3811E0FFF08FFCFCCE475EB047C3:13";

    private static final String BODY = "<owner>Someone</owner><expires>2031-01-01</expires>";

    private static String licence(String body, String signature) {
        return "<?xml version=\"1.0\"?><license>" + body
            + (signature == null ? "" : "<signature>" + signature + "</signature>") + "</license>";
    }

    /** An armoured signature packet whose hash id is that of the given licence body. */
    private static String signature(String body) throws Exception {
        byte[] extra = {1, 0x5f, 0, 0, 0};
        Canonicalizer canon = new Canonicalizer();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(canon);
        reader.parse(new InputSource(new StringReader(licence(body, null))));
        MD5 md = new MD5();
        md.update(canon.body);
        md.update(extra);
        byte[] hash = md.digest();

        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(3);                            // version
        p.write(extra.length);
        p.write(extra);
        p.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});   // key id
        p.write(1);                            // RSA
        p.write(1);                            // MD5
        p.write(hash, 0, 2);
        p.write(new byte[] {0x01, (byte)0xF8});         // a 504-bit value
        for (int i = 0; i != 63; i++)
            p.write(0x11 * (i % 15 + 1));
        byte[] packet = p.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x88);                       // old format, type 2 (signature), 1 length byte
        out.write(packet.length);
        out.write(packet);
        byte[] all = out.toByteArray();
        int crc = PGPCRC.checksum(all);
        byte[] sum = {(byte)(crc >> 16), (byte)(crc >> 8), (byte)crc};
        return Base64.getEncoder().encodeToString(all) + "\n=" + Base64.getEncoder().encodeToString(sum);
    }

    private static boolean check(String xml, CarbonCopyParser parser) throws Exception {
        return CheckSignedXML.check(new InputSource(new StringReader(xml)), parser, PUBLICKEY);
    }

    public void testChangedBodyFails() throws Exception {
        String signature = signature(BODY);
        CarbonCopyParser parser = new CarbonCopyParser(XMLReaderFactory.createXMLReader());
        // even the body the packet names fails: no one here holds the key
        assertFalse(check(licence(BODY, signature), parser));
        String changed = BODY.replace("2031", "2099");
        assertFalse(check(licence(changed, signature), parser));
        // the copy that the configuration then reads is the document that was checked
        Canonicalizer replayed = new Canonicalizer();
        parser.getCC().setContentHandler(replayed);
        parser.getCC().play();
        assertTrue(new String(replayed.body, "US-ASCII").indexOf("2099") != -1);
    }

    public void testUnsignedFails() throws Exception {
        assertFalse(check(licence(BODY, null), new CarbonCopyParser(XMLReaderFactory.createXMLReader())));
    }

    public void testCorruptSignatureIsAnError() throws Exception {
        String signature = signature(BODY);
        String wrongSum = signature.substring(0, signature.length() - 1)
            + (signature.endsWith("A") ? "B" : "A");
        try {
            check(licence(BODY, wrongSum), new CarbonCopyParser(XMLReaderFactory.createXMLReader()));
            fail("a wrong checksum must be reported");
        } catch (IOException e) {
            assertEquals("Incorrect signature checksum", e.getMessage());
        }
    }
}
