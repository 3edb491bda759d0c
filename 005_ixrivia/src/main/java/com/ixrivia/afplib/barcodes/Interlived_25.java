/*
 * Builds an interleaved 2 of 5 barcode. It sets the fields that the base barcode class reads, and
 * encodes the code padded to an even byte length.
 */
package com.ixrivia.afplib.barcodes;

import com.ixrivia.afplib.ConfigManager;
import com.ixrivia.afplib.XBarcode;

import java.io.IOException;

/**
 * 2 of 5 Interleaved.
 */

public class Interlived_25 extends XBarcode {

    public Interlived_25(BarcodeParams barcodeParams, ConfigManager configManager) throws IOException {
        super(barcodeParams, configManager);

        // A code of 50 or more characters passes size 50 to the encoder; a shorter one passes its
        // own length.
        if (barcode.getCode().length() < 50) {
            encBarcode = encodeBarcode(barcode.getCode(), barcode.getCode().length());
        } else {
            encBarcode = encodeBarcode(barcode.getCode(), 50);
        }
        heightMultipler = 2;
        typeModifier = 1;
        widthToNarrowDefault = 65535; // -1
        nameBarcode = "Interlived 2 5";
    }

    protected byte[] encodeBarcode(String code, int size) throws IOException {
        byte[] encBarcode = super.encodeBarcode(code, size);

        boolean encCodeLengthIsOdd = (encBarcode.length % 2) == 1; // an odd-length code gets a leading 0xF0 to make its length even
        if (encCodeLengthIsOdd) {
            byte[] newEncCode = new byte[encBarcode.length + 1];
            // For example, five encoded bytes become six: the originals move to positions 1 to 5
            // and 0xF0 takes position 0.
            System.arraycopy(encBarcode, 0, newEncCode, 1, encBarcode.length);
            newEncCode[0] = (byte)0xF0;
            return newEncCode;
        }
        return encBarcode;
    }

}
