/*
 * Gson fills version from the JSON field "version", and it stays 0 when that field is absent.
 */
package com.solrafen.norranex.application.configloader;

import com.google.gson.annotations.SerializedName;

/**
 * The development or the production copy of a customized app.
 */
public class AppVariant {

    @SerializedName("version")
    private long version;

    public long getVersion() {
        return version;
    }
}
