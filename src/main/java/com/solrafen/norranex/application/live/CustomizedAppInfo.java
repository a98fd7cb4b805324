/*
 * Gson sets customizedApp from the "customizedApp" JSON field, so getCustomizedApp returns null
 * whenever the response leaves it out.
 */
package com.solrafen.norranex.application.live;

import com.google.gson.annotations.SerializedName;
import com.solrafen.norranex.application.AppInfo;

/**
 * App info of a customizable app; customizedApp is absent when the user has no customized copy.
 */
public class CustomizedAppInfo extends AppInfo {

    @SerializedName("customizedApp")
    private CustomizedApp customizedApp;

    public CustomizedApp getCustomizedApp() {
        return customizedApp;
    }
}
