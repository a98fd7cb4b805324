/*
 * Builds the Intent that starts a barcode scan. Fluent setters choose the accepted formats, camera
 * and history flag, and build turns them into extras on an explicit intent for CaptureActivity, or
 * for AdvancedCaptureActivity in batch mode. The format field holds a reference to one of the
 * shared static sets, which is not copied.
 */
package com.solrafen.norranex.scanner;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

import java.util.EnumSet;

public class ScannerIntentBuilder {
    /**
     * -1 means no camera was requested, so build adds no SCAN_CAMERA_ID extra.
     */
    private int cameraId = -1;
    private String scanMode = "";
    private boolean saveHistory = false;
    private boolean batchScanning = false;
    /**
     * Defaults to every supported format; static initialisation, including the block adding QR,
     * finishes before any instance exists.
     */
    private EnumSet<BarcodeFormat> formats = ALL_FORMATS;
    private Context context;
    private static final EnumSet<BarcodeFormat> SUPPORTED_BAR_CODES = EnumSet.of(
            BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_128,
            BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13,
            BarcodeFormat.ITF,
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_EAN_EXTENSION);
    private static final EnumSet<BarcodeFormat> QR_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
    /**
     * Starts as a copy of the bar-code set; the static block below then adds QR_CODE, leaving the
     * two source sets unchanged.
     */
    private static final EnumSet<BarcodeFormat> ALL_FORMATS = EnumSet.copyOf(SUPPORTED_BAR_CODES);


    static {
        ALL_FORMATS.addAll(QR_FORMATS);
    }


    public ScannerIntentBuilder(Context context) {
        this.context = context;
    }

    /**
     * Returns the index, as a string, of the first camera whose facing is front, or null when
     * there is none.
     */
    private static String findFrontFacingCameraJB(Context context) {
        int cameraNumber = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraNumber; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return String.valueOf(i);
            }
        }
        return null;
    }

    public ScannerIntentBuilder qrMode() {
        formats = QR_FORMATS;
        return this;
    }

    public ScannerIntentBuilder barMode() {
        formats = SUPPORTED_BAR_CODES;
        return this;
    }

    public ScannerIntentBuilder useFrontCamera() {
        // Stores the facing constant, not a camera index; getCameraId later turns it into a real
        // index.
        cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        return this;
    }


    public ScannerIntentBuilder saveHistory() {
        saveHistory = true;
        return this;
    }

    public Intent build() {
        Class<?> clazz = getActivityClass();
        Intent intent = new Intent(context, clazz);
        if (batchScanning) {
            intent.putExtra("KEY_BULK_MODE", true);
        }
        // Formats are joined by name in enum order, e.g. qrMode gives "QR_CODE" and barMode a
        // comma-separated list of eight names.
        intent.putExtra("SCAN_FORMATS", TextUtils.join(",", formats));
        if ( cameraId != -1 ) {
            intent.putExtra("SCAN_CAMERA_ID", getCameraId());
        }
        intent.setAction("com.google.zxing.client.android.SCAN");
        // SAVE_HISTORY is always sent, false unless saveHistory was called.
        intent.putExtra("SAVE_HISTORY", saveHistory);
        return intent;
    }

    private Class<?> getActivityClass() {
        return batchScanning ? AdvancedCaptureActivity.class : CaptureActivity.class;
    }

    /**
     * Maps the CAMERA_FACING_FRONT request to the index of the front camera if one exists,
     * otherwise camera 0.
     */
    private int getCameraId() {
        // Falls back to 0 when no front camera exists or when cameraId holds anything other than
        // the front-facing constant.
        int cameraId = 0;
        if ( this.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            String frontId = findFrontFacingCameraJB(context);
            if (frontId != null) {
                cameraId = Integer.parseInt(frontId);
            }
        }
        return cameraId;
    }
}
