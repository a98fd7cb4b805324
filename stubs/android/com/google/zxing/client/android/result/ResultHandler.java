package com.google.zxing.client.android.result;

import com.google.zxing.client.result.ParsedResult;

/**
 * Stand-in for the ZXing Barcode Scanner's result.ResultHandler, which no registry serves: what a
 * read code is taken to be (URL, contact, text...), as ZXing core's
 * {@link com.google.zxing.client.result.ResultParser} parses it.
 */
public class ResultHandler {

    private final ParsedResult result;

    ResultHandler(ParsedResult result) {
        this.result = result;
    }

    public ParsedResult getResult() {
        return result;
    }
}
