package com.ixrivia.fonts;

/**
 * This class deals with encryption and decryption of the encrypted
 * part of Type1 fonts.
 */
public class Type1Encryption {
    private static final int c1 = 52845; // encryption/decryption constants
    private static final int c2 = 22719;
    
    /**
     * Encrypts a fragment of Type1 font
     *
     * @param key  The key for the algorithm
     * @param data  array of bytes to encrypt
     */
    
    public static void encrypt(int key, byte[] data) {
        byte cipher;
        int index;
        
        // Works in place. The key advances with each cipher byte, which is why decrypt feeds its
        // input byte into the key.
        for (int i = 0; i < data.length; i++) {
            index = (data[i] < 0)?(256 + data[i]):data[i];
            cipher = (byte) (index ^ (key >> 8));
            key = (((cipher < 0)?(256+cipher):cipher) + key) * c1
                + c2;
            data[i] = cipher;
        }
    }
    
    /**
     * Decrypts a fragment of Type1 font
     *
     * @param k  The key for the algorithm
     * @param data  array of bytes to decrypt
     * @return decrypted buffer
     */

    public static byte[] decrypt(final int k, byte[] data) {
        // Leaves data untouched. Only bits 8 to 15 of the key reach the output, and int overflow
        // in the update never changes them.
        int key = k;
        byte[] result = new byte[data.length];
            
        for (int i = 0; i < data.length; i++) {
            int cipher = ((data[i] < 0)?(256 + data[i]):data[i]);
            byte plain = (byte) (cipher  ^ (key >> 8));
            key = (cipher + key) * c1 + c2;
            result[i] = plain;
        }
        
        return result;
    }
}
