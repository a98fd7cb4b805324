package com.solrafen.norranex.scanner;

/**
 * Factory for the decoder that turns scan data into barcode image files.
 */
public class ScannerResultDecoder {

    /**
     * method construc an encoder obbject
     * @return BarCodeDecoder
     */
    public static BarCodeDecoder encoder() {
        return new BarCodeDecoderImpl();
    }
}
