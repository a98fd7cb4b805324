/*
 * Wraps a billing response code and its message; success is judged from the code alone, and the
 * message appears only in toString.
 */
package com.solrafen.norranex.iap;

import com.android.billingclient.api.BillingClient;

/**
 * The outcome of a billing call: the billing response code (or a helper code from -1001 down) and
 * its message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Only the OK code counts; every other code, the negative helper codes included, is a failure.
     */
    public boolean isSuccess() {
        return response == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + PurchaseHelper.getResponseDesc(response) + " (" + message + ")";
    }
}
