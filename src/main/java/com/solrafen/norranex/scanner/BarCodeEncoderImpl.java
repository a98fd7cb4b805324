/*
 * Turns scan data back into a barcode image. The Bundle overload pulls out the data and format
 * name and calls the String overload. That overload builds the result, parses the format name, and
 * lets the private Encoder draw ZXing's bit matrix into a PNG at the given path. The result is
 * returned even when no file is written, with a null bitmap path. A ZXing WriterException becomes
 * an IOException, and file errors propagate.
 */
package com.solrafen.norranex.scanner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

class BarCodeEncoderImpl implements BarCodeEncoder {

  public BarCodeEncoderImpl() {

  }


  public BarCodeResult encode(Bundle data,
                              int dWidth,
                              int dHeight,
                              String encodedBitmapPath) throws IOException {
    BarCodeResult result = null;
    // A null bundle gives a null result instead of an exception.
    if (data != null) {
      String codeData = data.getString("SCAN_RESULT");
      String codeFormat = data.getString("SCAN_RESULT_FORMAT");
      result = encode(codeFormat, codeData, dWidth, dHeight, encodedBitmapPath);
    }
    return result;
  }

  public BarCodeResult encode(String barCodeFormat,
                                  String barCodeData,
                                  int dWidth,
                                  int dHeight,
                                  String encodedBitmapPath) throws IOException {
    // Compares against the enum's name, so "QR_CODE" marks the result as QR, while any other name,
    // or null, gives false.
    boolean isQR = BarcodeFormat.QR_CODE.toString().equals(barCodeFormat);
    // The result is made before encoding, so it carries the data and QR flag even when no image
    // comes out.
    BarCodeResultImpl result = new BarCodeResultImpl(isQR, barCodeData);
    // valueOf throws IllegalArgumentException for a null or unknown format name before any
    // encoding starts.
    Encoder encoder = new Encoder(BarcodeFormat.valueOf(barCodeFormat), barCodeData, dWidth, dHeight);
    try {
      result.setBitmapPath(encoder.encode(encodedBitmapPath));
    } catch (WriterException e) {
      // WriterException is passed on as IOException so callers handle a single checked type.
      throw new IOException(e.getMessage(), e.getCause());
    }
    return result;

  }

  /**
   * Only setBitmapPath changes it, and only from within this class; the QR flag and data are fixed
   * at construction.
   */
  private static class BarCodeResultImpl implements BarCodeResult {


    private final boolean isQrCode;
    private final String codeData;

    BarCodeResultImpl(boolean isQrCode, String codeData) {
      this.isQrCode = isQrCode;
      this.codeData = codeData;
    }

    private String bitmapPath = null;

    @Override
    public boolean isQrCode() {
      return isQrCode;
    }

    @Override
    public String getBitmapPath() {
      return bitmapPath;
    }

    void setBitmapPath(String bitmapPath) {
      this.bitmapPath = bitmapPath;
    }

    @Override
    public String getCodeData() {
      return codeData;
    }
  }

  /**
   * Holds one encoding job, namely the format, the data and the requested size; encode draws that
   * job and writes the file.
   */
  private static class Encoder {

    private final BarcodeFormat format;
    private final String data;
    private final int width;
    private final int height;

    private static final String TAG = Encoder.class.getSimpleName();

    Encoder(BarcodeFormat format, String data, int width, int height) {
      this.format = format;
      this.data = data;
      this.width = width;
      this.height = height;
    }

    /**
     * Returns the path written, or null when the data is null or ZXing rejects the format or
     * content with IllegalArgumentException.
     */
    String encode(String filePath) throws WriterException, FileNotFoundException {
      FileOutputStream fileOutputStream = null;
      // Null data yields no file, and the result then has a null bitmap path.
      if (data == null) {
        return null;
      }

      Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
      // UTF-8 lets data that is not ASCII be encoded.
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

      BitMatrix result;
      try {
        result = new MultiFormatWriter().encode(data, format, width, height, hints);
      } catch (IllegalArgumentException iae) {
        // Unsupported format
        return null;
      }
      // The writer may return a matrix of a size other than the one requested, so the bitmap uses
      // the matrix dimensions.
      int width = result.getWidth();
      int height = result.getHeight();
      // One int per module, stored row by row at index y times width plus x; in a matrix 100 wide,
      // point (3, 2) sits at index 203.
      int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
        int offset = y * width;
        for (int x = 0; x < width; x++) {
          // Set bits become opaque black and clear bits opaque white.
          pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
        }
      }
      // ARGB_8888 takes 4 bytes per pixel, so a 500 by 500 code needs about 1,000,000 bytes.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      try {
        fileOutputStream = new FileOutputStream(filePath);
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        // The bitmap is recycled only after a successful compress; if the stream fails to open,
        // the exception goes up without recycling.
        bitmap.recycle();
      } finally {
        // The stream is closed on every path, and a failure to close is only logged, so the method
        // still returns the path.
        if (fileOutputStream != null) {
          try {
            fileOutputStream.close();
          } catch (IOException e) {
            Log.e(TAG, e.getMessage());
          }
        }
      }
      // The same path that was passed in, now holding the PNG.
      return filePath;
    }


  }
}
