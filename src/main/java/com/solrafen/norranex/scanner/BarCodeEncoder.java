/*
 * BarCodeEncoderImpl implements this and ScannerResultEncoder hands it out; the bundle keys it
 * reads are SCAN_RESULT and SCAN_RESULT_FORMAT.
 */
package com.solrafen.norranex.scanner;

import android.os.Bundle;

import java.io.IOException;

public interface BarCodeEncoder {

  /**
   * Renders code data into an image file of the given size saved at
   * encodedBitmapPath.
   */
  BarCodeResult encode(Bundle data,
                       int dWidth,
                       int dHeight,
                       String encodedBitmapPath) throws IOException;
}
