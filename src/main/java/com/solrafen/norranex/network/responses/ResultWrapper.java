/*
 * Reads only the "message" key of a reply; getMessage returns null when that key is absent.
 */
package com.solrafen.norranex.network.responses;

import com.google.gson.annotations.SerializedName;

public class ResultWrapper {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
