/*
 * Extends the ZXing capture screen with a bulk mode, in which each live scan is stored in history,
 * broadcast locally, and followed by a preview restart so scanning continues. Bulk mode comes from
 * the launching intent in onResume or from saved state in onCreate. Back in bulk mode, or any
 * decode outside it, ends the session: a finish broadcast is sent and every history entry is
 * returned to the caller as a BulkDecodeResult.
 */
package com.solrafen.norranex.scanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdvancedCaptureActivity extends CaptureActivity {

    private boolean bulkMode;
    private boolean historyCleared;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A recreated instance keeps its history: marking it already cleared stops onResume from
        // wiping scans made before the recreation.
        if (icicle != null) {
            bulkMode = icicle.getBoolean("KEY_BULK_MODE", false);
            historyCleared = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Outside bulk mode, Back falls through to the normal CaptureActivity handling.
            if (bulkMode) {
                finishBulkScan();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishBulkScan() {
        // Listeners for this action learn the session is over before the results are handed back.
        Intent finishIntent = new Intent("QuiteSubmitService_FINISH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
        Intent intent = new Intent();
        // The cast picks the Serializable putExtra overload; the list built below is an ArrayList.
        intent.putExtra("KEY_BULK_RESULTS", (Serializable) buildResultsFromHistory(getHistoryManager().buildHistoryItems()));
        // The result code is RESULT_CANCELED even when scans are present, so the KEY_BULK_RESULTS
        // extra is what carries them.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private List<BulkDecodeResult> buildResultsFromHistory(List<HistoryItem> buildHistoryItems) {
        List<BulkDecodeResult> results = new ArrayList<>();
        for (HistoryItem historyItem : buildHistoryItems) {
            BulkDecodeResult result = bulkResultFromRawResult(historyItem.getResult());
            results.add(result);
        }
        return results;
    }

    private BulkDecodeResult bulkResultFromRawResult(Result result) {
        BulkDecodeResult bulkResult = new BulkDecodeResult();
        bulkResult.result = result.toString();
        bulkResult.resultFormat = result.getBarcodeFormat().toString();
        return bulkResult;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent.hasExtra("KEY_BULK_MODE")) {
            bulkMode = intent.getBooleanExtra("KEY_BULK_MODE", false);
            // History is cleared once per instance, on the first resume, so pausing and resuming
            // mid-session keeps earlier scans.
            if (!historyCleared) {
                getHistoryManager().clearHistory();
                historyCleared = true;
            }
            // Runs after super.onResume and writes SAVE_HISTORY true into the launching intent for
            // later reads of getIntent.
            intent.putExtra("SAVE_HISTORY", true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("KEY_BULK_MODE", bulkMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
        boolean fromLiveScan = barcode != null;
        if (fromLiveScan) {
            // Then not from history, so beep/vibrate and we have an image to draw on
            getViewfinderView().drawResultBitmap(barcode);
            itemScanned(rawResult, resultHandler);
            getBeepManager().playBeepSoundAndVibrate();
            drawResultPoints(barcode, scaleFactor, rawResult);
            // In bulk mode the camera resumes after 2000 ms so the next code can be scanned.
            restartPreviewAfterDelay(2000L);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_bulk_mode_scanned) + " (" + rawResult.getText() + ")", Toast.LENGTH_SHORT).show();
        }
        // Outside bulk mode any decode ends the session at once; a decode with a null barcode adds
        // nothing to history first.
        if (!bulkMode) {
            finishBulkScan();
        }
    }

    private void itemScanned(Result rawResult, ResultHandler resultHandler) {
        // The history entry is what finishBulkScan later returns, while the broadcast reports the
        // scan right away.
        getHistoryManager().addHistoryItem(rawResult, resultHandler);
        Intent setValueIntent = new Intent("QuiteSubmitService_SET_VALUE");
        setValueIntent.putExtra("RESULT", rawResult.toString());
        setValueIntent.putExtra("RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(setValueIntent);
    }

    @Override
    public File getDatabasePath(String name) {
        // Every database name gets the prefix, so "x" becomes "bulk_scan_x" and this activity's
        // history lives in files apart from those under the plain name.
        return super.getDatabasePath("bulk_scan_" + name);
    }

    /**
     * Holds the decoded result's toString and format name; it is Serializable so a list of them
     * can travel in an intent extra.
     */
    public static class BulkDecodeResult implements Serializable {
        private static final long serialVersionUID = 86547651378654L;

        public String result;
        public String resultFormat;
    }
}
