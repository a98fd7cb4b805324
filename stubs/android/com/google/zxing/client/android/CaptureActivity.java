package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.history.HistoryManager;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;

/**
 * Stand-in for the ZXing Barcode Scanner's CaptureActivity (the camera scan screen of the
 * Barcode Scanner client), which no registry serves. The camera is a device this stand-in does not
 * drive: the scan's text comes from the launching Intent instead, in the extra {@code SCAN_RESULT}
 * (the format in {@code SCAN_RESULT_FORMAT}, else the first of {@code SCAN_FORMATS}, else QR_CODE).
 * Once resumed, the activity decodes it as if the camera had read it: {@link #handleDecode} gets
 * the Result and a camera frame. The plain screen then returns {@code SCAN_RESULT} and
 * {@code SCAN_RESULT_FORMAT} to its caller with RESULT_OK, as the scanner's SCAN action does.
 * The history, viewfinder and beep manager are the parts the app's subclass calls.
 */
public class CaptureActivity extends Activity {

    private static final int FRAME_SIZE = 240;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private HistoryManager historyManager;
    private ViewfinderView viewfinderView;
    private BeepManager beepManager;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        viewfinderView = new ViewfinderView(this);
        setContentView(viewfinderView);
        historyManager = new HistoryManager(this);
        beepManager = new BeepManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Decoded after onResume returns, as a camera frame arrives later, so that subclasses
        // finish their own onResume first.
        handler.post(this::decodeScanFromIntent);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        beepManager.close();
        historyManager.close();
        super.onDestroy();
    }

    private void decodeScanFromIntent() {
        Intent intent = getIntent();
        String text = intent.getStringExtra("SCAN_RESULT");
        if (text == null || isFinishing()) {
            return;
        }
        // Taken once: a later resume does not scan the same text again.
        intent.removeExtra("SCAN_RESULT");
        Result rawResult = new Result(text, null, null, scannedFormat(intent));
        Bitmap frame = Bitmap.createBitmap(FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        handleDecode(rawResult, frame, 1f);
    }

    private static BarcodeFormat scannedFormat(Intent intent) {
        String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
        if (format == null) {
            String formats = intent.getStringExtra("SCAN_FORMATS");
            format = formats == null || formats.isEmpty() ? null : formats.split(",")[0];
        }
        return format == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(format.trim());
    }

    /**
     * A barcode has been read. {@code barcode} is the camera frame it was read from (null when the
     * result does not come from the camera); {@code scaleFactor} maps the result points onto it.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
        if (barcode != null) {
            historyManager.addHistoryItem(rawResult, resultHandler);
            beepManager.playBeepSoundAndVibrate();
            drawResultPoints(barcode, scaleFactor, rawResult);
            viewfinderView.drawResultBitmap(barcode);
        }
        // Only these two extras go back, with no wait: ZXing's screen also returns extras such as
        // the raw bytes, and it can show the result for a while first.
        Intent intent = new Intent(getIntent().getAction());
        intent.putExtra("SCAN_RESULT", rawResult.toString());
        intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Marks the points where the barcode was found on the frame it was read from.
     */
    protected void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points == null || points.length == 0 || !barcode.isMutable()) {
            return;
        }
        // A dot for each point here; ZXing's scanner draws a line when there are two points.
        Canvas canvas = new Canvas(barcode);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        for (ResultPoint point : points) {
            if (point != null) {
                canvas.drawCircle(scaleFactor * point.getX(), scaleFactor * point.getY(), 4f * scaleFactor, paint);
            }
        }
    }

    /**
     * Shows the live preview again after {@code delayMS}, ready for the next code.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        // Only the result image is cleared; ZXing's restarts the camera preview and decoding.
        handler.postDelayed(() -> viewfinderView.drawResultBitmap(null), delayMS);
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public BeepManager getBeepManager() {
        return beepManager;
    }
}
