package com.solrafen.norranex.scanner;

/**
 * A scanned code and the image of it that the app made: the code's data, whether it is a QR code,
 * and the path of the image file (null when no image could be made).
 */
public interface BarCodeResult {
    boolean isQrCode();

    String getBitmapPath();

    String getCodeData();
}
