/*
 * Gson parses the "removeUser" reply into a private wrapper; getData returns its "value" text, or
 * null when "result" or "value" is missing.
 */
package com.solrafen.norranex.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of "removeUser": {"result": {"value": ...}}, the value "Success" once the account is deleted.
 */
public class UserRemoveResponse {
    @SerializedName("result")
    private ValueWrapper result;

    public String getData() {
        return result != null ? result.value : null;
    }

    private static class ValueWrapper {
        @SerializedName("value")
        String value;
    }
}
