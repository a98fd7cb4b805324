/*
 * Reads route-tracking display settings from a JSON object. Flags become true only for the integer
 * 1, and an absent key leaves its field unchanged, which is false or 0 on a fresh instance.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

public class TrackingSettings {
    private boolean enableRoutes;
    private long refreshRate;
    private boolean differentColor;

    public void fromJson(JsonObject ctrlObj) {
        if (ctrlObj.has("enableRoutes")) {
            this.enableRoutes = ctrlObj.get("enableRoutes").getAsInt() == 1;
        }
        if (ctrlObj.has("refreshRate")) {
            this.refreshRate = ctrlObj.get("refreshRate").getAsLong();
        }
        if (ctrlObj.has("differentColor")) {
            this.differentColor = ctrlObj.get("differentColor").getAsInt() == 1;
        }
    }

    public boolean isEnableRoutes() {
        return enableRoutes;
    }

    public long getRefreshRate() {
        return refreshRate;
    }

    public boolean isDifferentColors() {
        return differentColor;
    }
}
