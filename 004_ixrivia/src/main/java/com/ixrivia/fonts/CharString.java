/*
 * Holds one glyph's charstring, decrypted for type 1 and used as given otherwise, and reads its
 * trailing operator. composeGlyphs accepts only a type 1 string ending in the two-byte operator 12
 * 6, or any other type ending in byte 14. decodeCharString then parses the operand encoding and
 * returns the last two operand slots when exactly one operator ends the string.
 */
package com.ixrivia.fonts;

public class CharString {
    /**
     * The key passed to Type1Encryption.decrypt for type 1 charstrings.
     */
    private static final int rCharString_default = 4330;

    byte[] encodedChar;
    byte[] decodedChar;

    String firstDelimiter;
    String secondDelimiter;

    byte type;

    CharString(byte encChar[], String firstDelimiter, String secondDelimiter) {
        init(encChar, firstDelimiter, secondDelimiter, (byte) 1);
    }

    CharString(byte encChar[], String firstDelimiter, String secondDelimiter, byte type) {
        init(encChar, firstDelimiter, secondDelimiter, type);
    }

    void init(byte encChar[], String firstDelimiter, String secondDelimiter, byte type) {
        encodedChar = encChar;
        this.firstDelimiter = firstDelimiter;
        this.secondDelimiter = secondDelimiter;
        this.type = type;
        // Type 1 strings are decrypted once here; any other type is stored as given, so
        // decodedChar refers to the same array as encChar.
        if (this.type == 1) {
            decodeChar();
        } else {
            this.decodedChar = encChar;
        }
    }

    private void decodeChar() {
        decodedChar = Type1Encryption.decrypt(rCharString_default, encodedChar);
    }

    public int[] composeGlyphs() {
        if (type == 1) {
            if (decodedChar.length < 2) {
                return null;
            }
            // The last two bytes must be the escape byte 12 followed by 6.
            if (!(decodedChar[decodedChar.length - 2] == 12 && decodedChar[decodedChar.length - 1] == 6)) {
                return null;
            }
            return decodeCharString();
        }
        if (decodedChar.length > 0 && decodedChar[decodedChar.length - 1] == 14) {
            return decodeCharString();
        }
        return null;
    }

    public int[] decodeCharString() {
        int command = 0;
        // Operands go to operands[0] and [1] in turn, and every operator resets the slot to 0.
        // For example, operands 1 2 3 4 5 before the last operator leave [5, 4], while 1 2 3 4
        // leave [3, 4].
        int arr[] = new int[decodedChar.length];
        int operands[] = new int[2];
        for (int j = 0; j < decodedChar.length; j++) {
            arr[j] = (decodedChar[j] & 255);
        }
        // Operand bytes decode as follows: 32 to 246 give the byte minus 139, so 139 is 0. 247 to
        // 250 plus one more byte give (b0-247)*256+b1+108, so 247,0 is 108. 251 to 254 give the
        // negative form, so 251,0 is -108. 255 is followed by a four-byte big-endian integer.
        for (int i = 0, j = 0; i < arr.length;) {
            if (arr[i] >= 32 && arr[i] <= 246) {
                operands[j++] = arr[i++] - 139;
                command = 0;
            } else if (arr[i] >= 247 && arr[i] <= 250) {
                if (i + 1 >= arr.length) return null;
                operands[j++] = (arr[i++] - 247) * 256 + arr[i++] + 108;
                command = 0;
            } else if (arr[i] >= 251 && arr[i] <= 254) {
                if (i + 1 >= arr.length) return null;
                operands[j++] = -((arr[i++] - 251) * 256) - arr[i++] - 108;
                command = 0;
            } else if (arr[i] == 255) {
                if (i + 4 >= arr.length) return null;
                operands[j++] = arr[i + 1] * 16777216 + arr[i + 2] * 65536 + arr[i + 3] * 256 + arr[i + 4];
                i += 5;
                command = 0;
            } else if (arr[i] < 32) {
                if (arr[i] == 12) i++;
                i++;
                j = 0;
                command++;
            }
            if (j == 2) j = 0;
        }
        // command is 1 only when the string ends in exactly one operator after its last operand; a
        // truncated operand has already returned null.
        if (command == 1) {
            return operands;
        } else {
            return null;
        }
    }
}
