/*
 * Gson maps the JSON strings "color" and "image" to these constants; any other string reads as
 * null.
 */
package com.solrafen.norranex.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * What fills a label background: a plain color or an image.
 */
public enum BackgroundType {
    @SerializedName("color")
    COLOR,
    @SerializedName("image")
    IMAGE
}
