package com.google.zxing.client.android.history;

import com.google.zxing.Result;

/**
 * Stand-in for the ZXing Barcode Scanner's history.HistoryItem, which no registry serves: one code
 * read earlier, as the scan history keeps it.
 */
public final class HistoryItem {

    private final Result result;

    HistoryItem(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
