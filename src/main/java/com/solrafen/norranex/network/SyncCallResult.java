/*
 * Carries the result of a blocking request in public fields that the caller fills; getStringResult
 * turns an error into an IOException.
 */
package com.solrafen.norranex.network;

import com.solrafen.norranex.network.exceptions.NorranexClientException;

import java.io.IOException;

/**
 * Outcome of a blocking request: the response body, or the error code, message and exception.
 */
public class SyncCallResult {

    public String validResponse;
    public int errorCode;
    public String errorMessage;
    public NorranexClientException exception;

    public boolean hasError() {
        // An error is judged only by exception: an errorCode set with no exception still counts as
        // a success.
        return exception != null;
    }

    /**
     * Returns the response body; an error result is thrown as an IOException wrapping its
     * exception.
     */
    public static String getStringResult(SyncCallResult result) throws IOException {
        if (result.hasError()) {
            // errorMessage becomes the IOException message and exception its cause, so the
            // original stack trace is kept.
            throw new IOException(result.errorMessage, result.exception);
        }
        return result.validResponse;
    }
}
