/*
 * Gson reads "value" as a Boolean and getData inverts it, so the answer is whether sign-in is
 * still needed.
 */
package com.solrafen.norranex.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of "verifyOAuth": {"result": {"value": "True"}} when the user's sign-in to the data
 * source is valid, "False" when it is not (the form's own check reads the same value).
 */
public class VerifyOAuthResponse {
    @SerializedName("result")
    private ValueWrapper result;

    /**
     * True when the user has to sign in to the data source; null when the reply holds no value.
     */
    public Boolean getData() {
        // For example, a value of true gives false and false gives true; no "result" or no "value"
        // gives null.
        return result != null && result.value != null ? !result.value : null;
    }

    private static class ValueWrapper {
        @SerializedName("value")
        Boolean value;
    }
}
