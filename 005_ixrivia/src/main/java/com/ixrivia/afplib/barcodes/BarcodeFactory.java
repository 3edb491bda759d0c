/*
 * Chooses the barcode class for a type string and builds it from the shared parameters and
 * configuration.
 */
package com.ixrivia.afplib.barcodes;

import com.ixrivia.afplib.ConfigManager;
import com.ixrivia.afplib.XBarcode;

import java.io.IOException;

/**
 * Create barcode.
 */

public class BarcodeFactory {

    /**
     * Types must match exactly and case-sensitively, so upc-a matches nothing. Any type not listed
     * returns null, so callers must check for it. An IOException from a constructor passes
     * straight through to the caller.
     */
    public static XBarcode getBarcode(BarcodeParams barcodeParams, ConfigManager configManager) throws IOException {
        if (barcodeParams.getBarcode().getType().equals("UPC-A")) {
            return new Upc_a(barcodeParams, configManager);
        } else if (barcodeParams.getBarcode().getType().equals("code39")) {
            return new Code_39(barcodeParams, configManager);
        } else if (barcodeParams.getBarcode().getType().equals("i2of5")) {
            return new Interlived_25(barcodeParams, configManager);
        } else if (barcodeParams.getBarcode().getType().equals("code128")) {
            return new Code_128(barcodeParams, configManager);
        } else if (barcodeParams.getBarcode().getType().equals("codabar")) {
            return new Codebar(barcodeParams, configManager);
        } else if (barcodeParams.getBarcode().getType().equals("EAN-13")) {
            return new Ean_13(barcodeParams, configManager);
        } else if (barcodeParams.getBarcode().getType().equals("EAN-8")) {
            return new Ean_8(barcodeParams, configManager);
        } else if (barcodeParams.getBarcode().getType().equals("au_post")) {
            return new FourState_AU(barcodeParams, configManager);
        }
        return null;
    }
}
