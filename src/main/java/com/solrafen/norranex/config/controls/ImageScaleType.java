/*
 * Turns one control's JSON object into the ImageView.ScaleType that Scalable controls hold; the
 * private constructor leaves the class as a holder for the static parser alone.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads how an image control scales its picture from the control's "imageScaleType" key:
 * "aspectFit" keeps the whole picture, "aspectFill" fills the frame and crops, "center" keeps the
 * picture's size; anything else, or no key, stretches it to the frame.
 */
public final class ImageScaleType {

    private ImageScaleType() {
    }

    public static ImageView.ScaleType parseFromJson(JsonObject ctrlObj) {
        JsonElement scaleTypeJson = ctrlObj.get("imageScaleType");
        // A missing key, for which get returns null, and an explicit JSON null both become "",
        // which falls to the default case; matching is case-sensitive, so "AspectFit" also gives
        // FIT_XY.
        String scaleType = scaleTypeJson != null && !scaleTypeJson.isJsonNull() ? scaleTypeJson.getAsString() : "";
        switch (scaleType) {
            case "aspectFit":
                return ImageView.ScaleType.FIT_CENTER;
            case "aspectFill":
                return ImageView.ScaleType.CENTER_CROP;
            case "center":
                return ImageView.ScaleType.CENTER;
            default:
                return ImageView.ScaleType.FIT_XY;
        }
    }
}
