/*
 * encoder() returns a new BarCodeEncoderImpl on every call; that class is package-private, so code
 * outside this package reaches it only through here.
 */
package com.solrafen.norranex.scanner;

/**
 * Factory for the encoder that turns scan data into barcode image files.
 */
public class ScannerResultEncoder {

    /**
     * method construc an encoder obbject
     * @return BarCodeEncoder
     */
    public static BarCodeEncoder encoder() {
        return new BarCodeEncoderImpl();
    }
}
