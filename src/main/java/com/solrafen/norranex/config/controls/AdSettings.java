/*
 * Reads banner ad settings from a JSON object and returns null when no usable ad unit id is
 * present.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class AdSettings {
    private boolean showFixedBannerAd;
    private String fixedPosition;
    private String adUnitId;

    public static AdSettings parse(JsonObject object) {
        AdSettings adSettings = new AdSettings();

        JsonElement showFixedBannerAdElement = object.get("showFixedBannerAd");
        JsonElement fixedPositionElement = object.get("fixedPosition");
        JsonElement adUnitIdElement = object.get("adUnitId");

        // All three keys must be present or none is read, and showFixedBannerAd is true only for
        // the string 1.
        if (showFixedBannerAdElement != null && fixedPositionElement != null && adUnitIdElement != null) {
            adSettings.showFixedBannerAd = "1".equals(showFixedBannerAdElement.getAsString());
            adSettings.fixedPosition = fixedPositionElement.getAsString();
            adSettings.adUnitId = adUnitIdElement.getAsString();
        }

        // A missing key, or an ad unit id that is empty or whitespace, gives null, so callers must
        // check for null before use.
        if (StringUtils.isBlank(adSettings.adUnitId)) {
            adSettings = null;
        }
        return adSettings;
    }

    public boolean isShowFixedBannerAd() {
        return showFixedBannerAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getFixedPosition() {
        return fixedPosition;
    }
}
