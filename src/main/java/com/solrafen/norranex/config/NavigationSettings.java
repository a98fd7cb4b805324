/*
 * Holds the app's navigation layout settings, read from an optional "navigationSettings" JSON
 * object.
 */
package com.solrafen.norranex.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class NavigationSettings implements Serializable {
    /**
     * Allowed values of navigationType.
     */
    public static final int BOTTOM_TAB = 0;
    public static final int SIDE_NAVIGATION = 1;

    private static final long serialVersionUID = -6725358004157405847L;

    private int navigationType;
    private boolean showUserInfo;
    private String headerImageUrl;

    /**
     * Without the key, the result is a bottom tab bar with no user info and no header image.
     * Otherwise Gson maps the nested object onto the fields by name. Keys missing inside it keep
     * Java defaults (0 = BOTTOM_TAB, false, null), which match the fallback. A present key whose
     * value is not an object makes getAsJsonObject throw.
     */
    public static NavigationSettings fromJson(JsonObject json, Gson gson) {
        if (!json.has("navigationSettings")) {
            return makeDefaultNavigationSettings();
        }
        return gson.fromJson(json.get("navigationSettings").getAsJsonObject(), NavigationSettings.class);
    }

    private static NavigationSettings makeDefaultNavigationSettings() {
        NavigationSettings defaultSetting = new NavigationSettings();
        defaultSetting.setNavigationType(BOTTOM_TAB);
        defaultSetting.setShowUserInfo(false);
        defaultSetting.setHeaderImageUrl(null);
        return defaultSetting;
    }


    public void setNavigationType(int navigationType) {
        this.navigationType = navigationType;
    }

    public void setShowUserInfo(boolean showUserInfo) {
        this.showUserInfo = showUserInfo;
    }

    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    public int getNavigationType() {
        return navigationType;
    }

    /**
     * Exposes the showUserInfo flag.
     */
    public boolean isShowSideNavigationUserInfo() {
        return showUserInfo;
    }

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

}
