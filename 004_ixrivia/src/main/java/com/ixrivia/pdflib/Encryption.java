/*
 * Derives RC4 keys for the standard security handler with MD5. The constructor order matters.
 * generateP fills the permission bytes and generateID makes the file ID. generateOU then computes
 * ovalue, and after it uvalue through genKeyStd, which reads ubuf, ovalue, pvalue and ID. basickey
 * is derived last. generateCurrentKey mixes the object number into basickey to give currentkey.
 * encryptArray, encryptStr and getCipherOutputStream all encrypt with currentkey.
 */
package com.ixrivia.pdflib;

import com.ixrivia.crypto.Hex;
import com.ixrivia.crypto.MD5;
import com.ixrivia.crypto.RC4;
import com.ixrivia.crypto.RC4OutputStream;

import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

class Encryption {

    /** Password padding string of the standard security handler. */
    static byte[] ps = {
        0x28, (byte)0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte)0x8A, 0x41,
        0x64, 0x00, 0x4E, 0x56, (byte)0xFF, (byte)0xFA, 0x01, 0x08,
        0x2E, 0x2E, 0x00, (byte)0xB6, (byte)0xD0, 0x68, 0x3E, (byte)0x80,
        0x2F, 0x0C, (byte)0xA9, (byte)0xFE, 0x64, 0x53, 0x69, 0x7A
    };

    byte[] obuf = new byte[32];
    byte[] ubuf = new byte[32];
    byte[] ovalue = new byte[32];
    byte[] uvalue = new byte[32];
    byte[] basickey = new byte[32];
    byte[] currentkey = new byte[16];

    /**
     * Default permissions are -64, with pvalue holding the same number as little-endian bytes;
     * generateP overwrites both.
     */
    int pnumber = 0xffffffc0;
    byte[] pvalue = {(byte)0xc0, (byte)0xff, (byte)0xff, (byte)0xff};

    byte[] ID = null;

    public Encryption(String upwd, String opwd, int flags, String fname) {
        generateP(flags);

        ID = generateID(fname);
        generateOU(opwd, upwd);
        basickey = genKeyStd(ubuf);
    }

    /**
     * Stores the flags as four little-endian bytes: -44 (0xffffffd4) becomes d4 ff ff ff.
     */
    void generateP(int f) {
        pnumber = f;
        pvalue[0] = (byte)(f & 0xff);
        pvalue[1] = (byte)((f>>8) & 0xff);
        pvalue[2] = (byte)((f>>16) & 0xff);
        pvalue[3] = (byte)((f>>24) & 0xff);
    }

    /**
     * Always returns 32 bytes: the low byte of each of the first min(length, 32) characters, then
     * the start of ps to fill the rest. For example, "abc" gives its 3 bytes followed by the first
     * 29 bytes of ps.
     */
    byte[] prepareStr(String s) {
        byte[] buf = new byte[32];
        int len = s.length();
        int addlen = 0;
        if (len < 32)
            addlen = 32 - len;
        else
            len = 32;
        for (int i = 0; i < len; i++)
            buf[i] = (byte)s.charAt(i);
        System.arraycopy(ps, 0, buf, len, 32 - len);
        return buf;
    }

    // generation of Owner and User values
    void generateOU(String opwd, String upwd) {
        // The owner key is the first 16 bytes of an MD5 digest of the padded owner password,
        // rehashed 50 times; it encrypts the padded user password through encrypt20 to give
        // ovalue.
        obuf = prepareStr(opwd);
        MD5 md5 = new MD5();
        byte[] rez = new byte[32];
        byte[] key = new byte[16];
        rez = md5.digest(obuf);
        for (int i = 0; i < 50; i++)
            rez = md5.digest(rez);
        System.arraycopy(rez, 0, key, 0, 16);
        ubuf = prepareStr(upwd);
        ovalue = encrypt20(key, ubuf);
        generateU();
    }

    void generateU() {
        // Hashes ps followed by the file ID and encrypts the digest. Only 16 bytes are copied, so
        // the last 16 bytes of uvalue stay zero.
        byte[] key = genKeyStd(ubuf);
        MD5 md5 = new MD5();
        md5.update(ps);
        System.arraycopy(encrypt20(key, md5.digest(ID)), 0, uvalue, 0, 16);
    }

    byte[] genKeyStd(byte[] value) {

        // The hash input is ubuf, ovalue, pvalue and ID back to back: 32+32+4+16 = 84 bytes for a
        // 16-byte ID.
        byte[] buf = new byte[ubuf.length + ovalue.length + pvalue.length + ID.length];
        System.arraycopy(ubuf, 0, buf, 0, ubuf.length);
        System.arraycopy(ovalue, 0, buf, ubuf.length, ovalue.length);
        System.arraycopy(pvalue, 0, buf, ubuf.length + ovalue.length, pvalue.length);
        System.arraycopy(ID, 0, buf, ubuf.length + ovalue.length + pvalue.length, ID.length);

        MD5 md5 = new MD5();
        byte[] rez = md5.digest(buf);
        for (int i = 0; i < 50; i++)
            rez = md5.digest(rez);
        byte[] key = new byte[16];
        System.arraycopy(rez, 0, key, 0, 16);
        return key;
    }

    void generateCurrentKey(int obj_id) {// Исходная процедура генерирования ключа для текущего объекта
        // The key is basickey, then the three low bytes of the object number, then two zero bytes.
        // Object 300 (0x12C) appends 2c 01 00 00 00 before hashing.
        byte[] key = new byte[21];
        System.arraycopy(basickey, 0, key, 0, 16);
        byte[] tmp = new byte[4];
        key[16] = (byte)(obj_id & 0xff);
        key[17] = (byte)((obj_id>>8) & 0xff);
        key[18] = (byte)((obj_id>>16) & 0xff);
        key[19] = 0;
        key[20] = 0;
        MD5 md5 = new MD5();
        System.arraycopy(md5.digest(key), 0, currentkey, 0, 16);
    }

    OutputStream getCipherOutputStream(OutputStream out) {
        try {
            // Failures while creating the cipher stream are rethrown as unchecked PDFException.
            return new RC4OutputStream(out, currentkey);
        } catch (Exception e) {
            throw new PDFException(e);
        }
    }

    byte[] encrypt(byte[] key, byte[] data) {
        byte[] rez = null;
        try {
            RC4 rc4 = new RC4(key);
            rez = rc4.crypt(data);
        } catch (Exception e) {
            throw new PDFException(e);
        }
        return rez;
    }

    /** RC4 with the key, then 19 more times with each key byte XOR the round number. */
    byte[] encrypt20(byte[] key, byte[] data) {
        // Round i XORs every key byte with i, so round 1 flips the lowest bit; 20 RC4 passes in
        // all.
        byte[] rez = encrypt(key, data);
        byte[] k = new byte[key.length];
        for (int i = 1; i <= 19; i++) {
            for (int j = 0; j < key.length; j++)
                k[j] = (byte)(key[j] ^ i);
            rez = encrypt(k, rez);
        }
        return rez;
    }

    byte[] encryptArray(byte[] data) {
        return encrypt(currentkey, data);
    }

    /**
     * Each character keeps only its low 8 bits before encryption.
     */
    byte[] encryptStr(String s) {
        int strlen = s.length();
        byte[] tmpStr = new byte[strlen];
        for (int i=0; i<strlen; i++) {
            tmpStr[i] = (byte)s.charAt(i);
        }
        return encrypt(currentkey, tmpStr);
    }

    public static void main(String[] args) {
    }

    public static byte[] generateID(String filename) {
        MD5 md5 = new MD5();
        // The ID hashes the current time text, the name and a random float, so each call gives a
        // different ID. Characters are cut to their low byte.
        String vss = new Date().toString() + filename + new Random().nextFloat();
        int len = vss.length();

        byte[] buf = new byte[len];
        for (int i=0; i<len; i++) {
            buf[i] = (byte)vss.charAt(i);
        }

        return md5.digest(buf);
    }

    public String IDtoStr() {
        return Hex.toString(ID);
    }

    static void print_array(String s, byte[] a) {
        System.out.println("--- " + s + " ---");
        System.out.println(Hex.toString(a));
    }

}
