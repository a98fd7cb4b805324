/*
 * Turns a scanner result bundle into a barcode PNG in the app's codes storage and copies the
 * decoded text, image path and QR flag into an SCodeValue. encodeFromAsync wraps that work in an
 * AsyncTask. The task shows a progress dialog on the UI thread, encodes in the background, then
 * hands the same SCodeValue to the handler.
 */
package com.solrafen.norranex.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.scanner.BarCodeResult;
import com.solrafen.norranex.scanner.ScannerResultEncoder;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCodeValue;

import java.io.File;
import java.io.IOException;

public class EncodeCodeHelper {
    private static String TAG = "com.solrafen.norranex.asynctask.EncodeCodeHelper";

    private EncodeCodeHelper() {}

    /**
     * The file is named after the current time in milliseconds plus ".png". If storage cannot
     * supply a file, this returns null without encoding.
     */
    public static BarCodeResult encodeFrom(Bundle b, int barDimension, int barHeight) throws IOException {
        File cacheBarCodeFile = InternalStorageProvider.getInstance().getAppStorage()
                .codes()
                .newFile(System.currentTimeMillis() + ".png");

        if (cacheBarCodeFile == null) {
            return null;
        }

        String barPath = cacheBarCodeFile.getPath();

        return ScannerResultEncoder.encoder().encode(b, barDimension, barHeight, barPath);
    }

    /**
     * Leaves sCodeValue unchanged when encoding yields nothing, gives no bitmap path, or the value
     * is null. Only a full result marks the value as not empty.
     */
    private static void encodeFrom(final SCodeValue sCodeValue, Intent data, int barDimension, int barHeight)
            throws IOException {

        BarCodeResult scanResult = encodeFrom(data.getExtras(), barDimension, barHeight);

        if (scanResult == null || scanResult.getBitmapPath() == null || sCodeValue == null) {
            return;
        }

        sCodeValue.setEmpty(false);
        sCodeValue.setTextValue(scanResult.getCodeData());
        sCodeValue.setPath(scanResult.getBitmapPath());
        sCodeValue.setQrCode(scanResult.isQrCode());
    }

    /**
     * Returns an unstarted task, so the caller must execute it. The handler receives sCodeValue
     * even after an IOException or empty result, so it should check isEmpty rather than assume
     * encoding worked.
     */
    public static AsyncTask<Void, Void, String> encodeFromAsync(final Context context,
                                                                final AsyncHandler<SCodeValue> handler,
                                                                final SCodeValue sCodeValue,
                                                                final Intent data,
                                                                final int barDimension,
                                                                final int barHeight) {
        return new AsyncTask<Void, Void, String>() {
            ProgressDialog dialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                try {
                    // A failure to show the dialog, for example with a context that cannot host
                    // one, is logged and leaves dialog null, which onPostExecute checks.
                    dialog = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
                } catch (Exception ex) {
                    Log.w(TAG, ex.getMessage());
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    encodeFrom(sCodeValue, data, barDimension, barHeight);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The result string is always null; the outcome is carried by the mutated
                // sCodeValue.
                return null;
            }

            @Override
            protected void onPostExecute(String downloadData) {
                super.onPostExecute(downloadData);

                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }

                if (handler == null) {
                    return;
                }

                handler.onSuccess(sCodeValue);
            }
        };
    }
}
