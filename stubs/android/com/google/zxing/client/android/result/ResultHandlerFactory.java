package com.google.zxing.client.android.result;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.result.ResultParser;

/**
 * Stand-in for the ZXing Barcode Scanner's result.ResultHandlerFactory, which no registry serves:
 * makes the handler of a read code from ZXing core's parse of it.
 */
public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    public static ResultHandler makeResultHandler(CaptureActivity activity, Result rawResult) {
        // One class for all types; ZXing's picks a handler for each type.
        return new ResultHandler(ResultParser.parseResult(rawResult));
    }
}
