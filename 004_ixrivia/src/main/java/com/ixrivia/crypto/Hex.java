/*
 * Renders byte arrays as uppercase hexadecimal text, high digit first.
 */
package com.ixrivia.crypto;

public final
class Hex
{
    private static final String DIGITS = "0123456789ABCDEF";

    /**
     * Two hex digits per byte, e.g. {1, -2} gives "01FE".
     */
    public static String toString(byte[] data)
    {
	StringBuffer sb = new StringBuffer(data.length * 2);
	// Masking with 0xf drops sign extension, so byte -2 gives F then E.
	for (int i = 0; i < data.length; i++)
	    sb.append(DIGITS.charAt((data[i] >> 4) & 0xf)).append(DIGITS.charAt(data[i] & 0xf));
	return sb.toString();
    }
}
