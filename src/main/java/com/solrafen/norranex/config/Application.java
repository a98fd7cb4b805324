/*
 * Gson model of the application's metadata. The two flags read the JSON keys trial and
 * prodVersionAvailable, and absent keys keep the field defaults.
 */
package com.solrafen.norranex.config;

import com.google.gson.annotations.SerializedName;

public class Application {
    private String name = "";
    private String status = "";
    private String icon = "";
    private String appleAppId = "";
    private String version = "";
    private String userType = "";
    @SerializedName("trial")
    private boolean isTrial = false;
    @SerializedName("prodVersionAvailable")
    private boolean hasProductionVersion = false;

}
